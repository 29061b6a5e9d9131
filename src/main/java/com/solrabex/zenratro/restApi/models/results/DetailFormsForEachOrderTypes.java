/*
 * Gson model that links one work order type to the list of Tab objects forming its detail form.
 * The type is given by id, code and description. OfflineDetailForm holds a list of these.
 */
package com.solrabex.zenratro.restApi.models.results;

import com.solrabex.zenratro.restApi.models.boysController.Tab;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class DetailFormsForEachOrderTypes {
    /**
     * This field has no initializer, so it is null rather than empty when DetailFormTemplate is
     * missing.
     */
    @Expose
    @SerializedName("DetailFormTemplate")
    public List<Tab> detailFormTemplate;

    @Expose
    @SerializedName("WorkOrderTypeCode")
    public String workOrderTypeCode;

    @Expose
    @SerializedName("WorkOrderTypeDescription")
    public String workOrderTypeDescription;

    @Expose
    @SerializedName("WorkOrderTypeId")
    public Integer workOrderTypeId;
}
