/*
 * Request body naming one process by ProcessId on top of the BoysControllerBase fields. If
 * ProcessId is left null, its key is dropped under Gson's defaults.
 */
package com.solrabex.zenratro.restApi.parameters;

import com.solrabex.zenratro.restApi.models.boysController.BoysControllerBase;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class GetProcessHistoryListParameters extends BoysControllerBase {
    @Expose
    @SerializedName("ProcessId")
    public Integer processId;
}
