/*
 * Immutable holder for a list of selected Field objects and a selection flag; the list is kept as
 * passed, not copied.
 */
package com.solrabex.zenratro.events;

import com.solrabex.zenratro.restApi.models.boysController.Field;

import java.util.List;

public class SelectableListSelectEvent {
    public final List<Field> selectedField;
    public final boolean isSelected;

    public SelectableListSelectEvent(List<Field> selectedField, boolean isSelected) {
        this.selectedField = selectedField;
        this.isSelected = isSelected;
    }
}
