/*
 * Gson model holding a PK string and an int Status, which reads 0 when the key is missing.
 */
package com.solrabex.zenratro.restApi.models.results;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class LicanceServerResult {
    @Expose
    @SerializedName("PK")
    public String pk;

    @Expose
    @SerializedName("Status")
    public int status;
}
