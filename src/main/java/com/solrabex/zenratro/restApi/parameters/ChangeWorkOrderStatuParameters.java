/*
 * Request body asking for the work order given by WorkOrderId to move to a Statu value, with an
 * optional location.
 */
package com.solrabex.zenratro.restApi.parameters;

import com.solrabex.zenratro.restApi.models.boysController.BoysControllerBase;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ChangeWorkOrderStatuParameters extends BoysControllerBase {
    /**
     * Typed as Object, so Gson writes it according to its runtime class and any value shape can be
     * sent.
     */
    @Expose
    @SerializedName("Location")
    public Object location;

    @Expose
    @SerializedName("Statu")
    public Integer statu;

    @Expose
    @SerializedName("WorkOrderId")
    public Integer workOrderId;
}
