/*
 * Gson model that ties one error text to the ControlId it refers to; ErrorResultModel collects
 * these.
 */
package com.solrabex.zenratro.restApi.models.results;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ErrorMessage {
    @Expose
    @SerializedName("ControlId")
    public String controlId;

    @Expose
    @SerializedName("ErrorMessage")
    public String errorMessage;
}
