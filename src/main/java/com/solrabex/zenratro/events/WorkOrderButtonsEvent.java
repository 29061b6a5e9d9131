/*
 * Immutable holder for a date string, a time string and a boolean type, all set in the constructor
 * and not parsed.
 */
package com.solrabex.zenratro.events;

public class WorkOrderButtonsEvent {
    public final String date;
    public final String time;
    public final boolean type;
    public WorkOrderButtonsEvent(String date,String time,boolean type) {
        this.date = date;
        this.time = time;
        this.type = type;
    }
}
