/*
 * Wraps a single Field under a final reference, set once at construction.
 */
package com.solrabex.zenratro.events;

import com.solrabex.zenratro.restApi.models.boysController.Field;

public class SearchBoxEvent {
    public final Field searchField;

    public SearchBoxEvent(Field searchField) {
        this.searchField = searchField;
    }
}
