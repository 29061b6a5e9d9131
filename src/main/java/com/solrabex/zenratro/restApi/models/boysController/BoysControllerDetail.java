/*
 * Adds only an Id to the inherited token and instance name, so a payload built from it carries
 * just those three values.
 */
package com.solrabex.zenratro.restApi.models.boysController;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class BoysControllerDetail extends BoysControllerBase {
    public BoysControllerDetail() {
    }

    @SerializedName(value = "Id")
    @Expose
    public Integer id;
}
