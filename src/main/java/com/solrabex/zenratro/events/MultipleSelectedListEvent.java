/*
 * Carries the selected Field list, a count of all selectable items and an add-or-remove flag; only
 * the list reference is final, so the count and the flag can be changed later.
 */
package com.solrabex.zenratro.events;

import com.solrabex.zenratro.restApi.models.boysController.Field;

import java.util.List;

public class MultipleSelectedListEvent {
    public final List<Field> selectedField;
    public int allSelectableCount;
    public boolean isRemoveOrAdd;

    public MultipleSelectedListEvent(List<Field> selectedField, int allSelectableCount, boolean isRemoveOrAdd) {
        this.selectedField = selectedField;
        this.allSelectableCount = allSelectableCount;
        this.isRemoveOrAdd = isRemoveOrAdd;
    }
}
