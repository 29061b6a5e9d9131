/*
 * Request body identifying one record by PageName and an int RecordId, plus the BoysControllerBase
 * fields. RecordId is sent as 0 when not set.
 */
package com.solrabex.zenratro.restApi.parameters;

import com.solrabex.zenratro.restApi.models.boysController.BoysControllerBase;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class RecordLockStatusParameters extends BoysControllerBase {

    @Expose
    @SerializedName("PageName")
    public String pageName;

    @Expose
    @SerializedName("RecordId")
    public int recordId;
}
