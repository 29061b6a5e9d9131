/*
 * Carries a field name and its new value, plus two Boolean flags for new and existing rows that
 * default to false.
 */
package com.solrabex.zenratro.events;

public class OtherTabChangeDataEvent {
    public final String fieldName;
    public final String newValue;
    public Boolean changeNewRow = false;
    public Boolean changeExistingRow = false;

    public OtherTabChangeDataEvent(String fieldName, String newValue) {
        this.fieldName = fieldName;
        this.newValue = newValue;
    }

    /**
     * The two-argument constructor leaves both flags false; this one sets them, taking
     * changeExistingRow before changeNewRow, the reverse of the order the fields are declared in.
     */
    public OtherTabChangeDataEvent(String fieldName, String newValue, Boolean changeExistingRow, Boolean changeNewRow) {
        this.fieldName = fieldName;
        this.newValue = newValue;
        this.changeExistingRow = changeExistingRow;
        this.changeNewRow = changeNewRow;
    }
}
