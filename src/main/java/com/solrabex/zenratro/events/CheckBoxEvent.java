/*
 * Reports a checkbox change: the boolean status, the position and control id where it changed, all
 * fixed at construction, plus a run condition that a receiver can reassign.
 */
package com.solrabex.zenratro.events;

import app.enums.RunCondition;

public class CheckBoxEvent {
    public final boolean checkBoxStatu;
    public final int changedPosition;
    public final String changedControlId;
    public RunCondition eventRunType;

    public CheckBoxEvent(boolean checkBoxStatu, int changedPosition, String changedControlId, RunCondition eventRunType) {
        this.checkBoxStatu = checkBoxStatu;
        this.changedPosition = changedPosition;
        this.changedControlId = changedControlId;
        this.eventRunType = eventRunType;
    }
}
