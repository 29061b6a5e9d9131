/*
 * Carries a scanned barcode string and a list position, both final, plus a run condition that can
 * be reassigned after construction.
 */
package com.solrabex.zenratro.events;

import app.enums.RunCondition;

public class BarcodeEvent {
    public final String barcode;
    public final int position;
    public RunCondition eventRunType;

    public BarcodeEvent(String barcode, int position, RunCondition eventRunType) {
        this.barcode = barcode;
        this.position = position;
        this.eventRunType = eventRunType;
    }
}
