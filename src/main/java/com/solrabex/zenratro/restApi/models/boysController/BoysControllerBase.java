/*
 * Holds the token and instance name inherited by BoysController and BoysControllerDetail; Gson
 * includes superclass fields, so both keys sit beside each subclass's own keys.
 */
package com.solrabex.zenratro.restApi.models.boysController;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class BoysControllerBase {
    @SerializedName(value = "Token")
    @Expose
    public String token;
    @SerializedName(value = "InstanceName")
    @Expose
    public String instanceName;
}
