/*
 * Gson model that adds Message and Status to whatever it inherits from StatusInfoItem.
 */
package com.solrabex.zenratro.restApi.models.results;

import com.solrabex.zenratro.restApi.models.StatusInfoItem;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ChangeWorkOrderStateResult extends StatusInfoItem {
    @Expose
    @SerializedName("Message")
    public String message;

    /**
     * This is a Boolean wrapper, so it is null when the key is absent and unboxing it would throw.
     */
    @Expose
    @SerializedName("Status")
    public Boolean status;
}
