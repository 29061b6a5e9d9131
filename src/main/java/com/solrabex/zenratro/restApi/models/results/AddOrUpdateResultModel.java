/*
 * Gson model for the result of an add or update call: a ReferanceNumber, a message, a status and a
 * logout flag.
 */
package com.solrabex.zenratro.restApi.models.results;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AddOrUpdateResultModel {
    @Expose
    @SerializedName("ReferanceNumber")
    public String referanceNumber;

    @Expose
    @SerializedName("Message")
    public String message;

    @Expose
    @SerializedName("Status")
    public Boolean status;

    /**
     * The JSON key is Logout even though the field is named isLogout. The value is false when the
     * key is absent.
     */
    @Expose
    @SerializedName("Logout")
    public boolean isLogout = false;
}
