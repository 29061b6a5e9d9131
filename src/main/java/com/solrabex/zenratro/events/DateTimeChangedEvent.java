/*
 * Carries a changed Field and a run condition; the Field reference is final, while eventRunType
 * may be reassigned after construction.
 */
package com.solrabex.zenratro.events;

import com.solrabex.zenratro.restApi.models.boysController.Field;

import app.enums.RunCondition;

public class DateTimeChangedEvent {
    public final Field changedData;
    public RunCondition eventRunType;
    public DateTimeChangedEvent(Field changedData,RunCondition eventRunType) {
        this.changedData = changedData;
        this.eventRunType = eventRunType;
    }
}
