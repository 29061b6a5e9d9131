/*
 * Gson model grouping an AddButtonServicePath, one DetailFormsForEachOrderTypes per work order
 * type, and an EmptyListTemplate of Tab objects.
 */
package com.solrabex.zenratro.restApi.models.results;

import com.solrabex.zenratro.restApi.models.boysController.Tab;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class OfflineDetailForm {
    @Expose
    @SerializedName("AddButtonServicePath")
    public String addButtonServicePath;

    /**
     * The JSON key is DetailForms, not the field name.
     */
    @Expose
    @SerializedName("DetailForms")
    public List<DetailFormsForEachOrderTypes> detailFormsForEachOrderTypes;

    @Expose
    @SerializedName("EmptyListTemplate")
    public List<Tab> emptyListTemplate;
}
