/*
 * Gson model that maps the single JSON key InstanceName onto one string field.
 */
package com.solrabex.zenratro.restApi.models.login;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class InstanceName {
    @Expose
    @SerializedName("InstanceName")
    public String instanceName;
}
