/*
 * Holds the URL of a prepared form, mapped by Gson from the PreparedFormUrl key.
 */
package com.solrabex.zenratro.restApi.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PrintServiceResult {
    @Expose
    @SerializedName("PreparedFormUrl")
    public String preparedFormUrl;

    public PrintServiceResult(){

    }
}
