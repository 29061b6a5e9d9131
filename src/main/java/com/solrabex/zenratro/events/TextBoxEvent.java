/*
 * Reports a text change: the new text, its position and its control id, all final, plus a run
 * condition that a receiver can reassign.
 */
package com.solrabex.zenratro.events;

import app.enums.RunCondition;

public class TextBoxEvent {
    public final String changedText;
    public final int changedTextPosition;
    public final String changedTextControlId;
    public RunCondition eventRunType;

    public TextBoxEvent(String changedText, int changedTextPosition, String changedTextControlId, RunCondition eventRunType) {
        this.changedText = changedText;
        this.changedTextPosition = changedTextPosition;
        this.changedTextControlId = changedTextControlId;
        this.eventRunType = eventRunType;
    }
}
