/*
 * Carries a barcode string, fixed at construction, and a run condition that can be reassigned
 * later.
 */
package com.solrabex.zenratro.events;

import app.enums.RunCondition;

public class TextboxBarcodeEvent {
    public RunCondition eventRunType;
    public final String barcode;
    public TextboxBarcodeEvent(String barcode,RunCondition eventRunType) {
        this.eventRunType = eventRunType;
        this.barcode = barcode;
    }
}
