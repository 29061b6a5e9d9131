/*
 * Immutable pair of a changed Field and its position, both fixed at construction for whoever
 * receives the event.
 */
package com.solrabex.zenratro.events;

import com.solrabex.zenratro.restApi.models.boysController.Field;

public class CriteriaOperatorChangeEvent {
    public final Field changedField;
    public final int changedPosition;

    public CriteriaOperatorChangeEvent(Field changedField, int changedPosition) {
        this.changedField = changedField;
        this.changedPosition = changedPosition;
    }
}
