/*
 * Gson model for the password-reset reply: a message and a nullable Boolean status.
 */
package com.solrabex.zenratro.restApi.models.results;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ForgotMyPasswordResult {
    @Expose
    @SerializedName("Message")
    public String message;

    @Expose
    @SerializedName("Status")
    public Boolean status;
}
