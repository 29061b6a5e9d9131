/*
 * Immutable pair of a filter value string and an Event, both assigned once in the constructor.
 */
package com.solrabex.zenratro.events;

import com.solrabex.zenratro.restApi.models.boysController.Event;

public class OtherTabFilterDataEvent {
    public final String filterDataValue;
    public final Event filterEvent;

    public OtherTabFilterDataEvent(String filterDataValue, Event filterEvent) {
        this.filterDataValue = filterDataValue;
        this.filterEvent = filterEvent;
    }
}
