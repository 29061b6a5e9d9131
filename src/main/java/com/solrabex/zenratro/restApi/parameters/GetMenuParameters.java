/*
 * Request body selecting menu entries by a Module string and an Integer Type, alongside the
 * BoysControllerBase fields. A null Type is dropped under Gson's defaults.
 */
package com.solrabex.zenratro.restApi.parameters;

import com.solrabex.zenratro.restApi.models.boysController.BoysControllerBase;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class GetMenuParameters extends BoysControllerBase {
    @Expose
    @SerializedName("Module")
    public String module;
    
    @Expose
    @SerializedName("Type")
    public Integer type;
}
