/*
 * Describes one rule comparing a first control with a second, using numeric condition and value
 * type codes and a warning message. The nested Condition field makes the type recursive, so rules
 * chain to any depth and end where the nested condition is null.
 */
package com.solrabex.zenratro.restApi.models.boysController;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Condition {
    @SerializedName(value = "FirstControlId")
    @Expose
    public String firstControlId;
    @SerializedName(value = "ConditionType")
    @Expose
    public Integer conditionType;
    @SerializedName(value = "ValueType")
    @Expose
    public Integer valueType;
    @SerializedName(value = "SecondControlId")
    @Expose
    public String secondControlId;
    @SerializedName(value = "WarningMessage")
    @Expose
    public String warningMessage;
    @SerializedName(value = "Condition")
    @Expose
    public Condition condition;
}
