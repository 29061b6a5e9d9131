/*
 * Gson model for an error reply: a code, a short and a detailed message, and a list of
 * ErrorMessage entries.
 */
package com.solrabex.zenratro.restApi.models.results;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class ErrorResultModel {
    @Expose
    @SerializedName("ErrorCode")
    public Integer errorCode;

    @Expose
    @SerializedName("ErrorDetailMessage")
    public String errorDetailMessage;

    @Expose
    @SerializedName("ErrorMessage")
    public String errorMessage;

    /**
     * Starts empty, so a reply without Errors can be looped over directly. An explicit JSON null
     * replaces the list with null.
     */
    @Expose
    @SerializedName("Errors")
    public List<ErrorMessage> errors = new ArrayList<>();
}
