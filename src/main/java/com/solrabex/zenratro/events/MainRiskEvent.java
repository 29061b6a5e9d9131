/*
 * Wraps a list of Field objects; the reference is final, but the list is stored as passed, not
 * copied.
 */
package com.solrabex.zenratro.events;

import com.solrabex.zenratro.restApi.models.boysController.Field;

import java.util.List;

public class MainRiskEvent {
    public final List<Field> fieldList;

    public MainRiskEvent(List<Field> fieldList) {
        this.fieldList = fieldList;
    }
}
