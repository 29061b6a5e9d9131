/*
 * Immutable holder for a target row position, a tab position and a control id, all set once in the
 * constructor and never changed.
 */
package com.solrabex.zenratro.events;

public class ComboBoxBarcodeEvent {
    public final int comeToRowPosition;
    public final int comeToTabPosition;
    public final String comeToControlId;

    public ComboBoxBarcodeEvent(int comeToRowPosition, int comeToTabPosition, String comeToControlId) {
        this.comeToRowPosition = comeToRowPosition;
        this.comeToTabPosition = comeToTabPosition;
        this.comeToControlId = comeToControlId;
    }
}
