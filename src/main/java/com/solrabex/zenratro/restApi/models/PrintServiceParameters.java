/*
 * Print parameters that add a record id and form value to the fields inherited from
 * BoysControllerBase.
 */
package com.solrabex.zenratro.restApi.models;

import com.solrabex.zenratro.restApi.models.boysController.BoysControllerBase;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PrintServiceParameters extends BoysControllerBase {
    /**
     * Zero until set, so an unset record id is written as 0 instead of being left out.
     */
    @Expose
    @SerializedName("RecordId")
    public int recordId = 0;
    @Expose
    @SerializedName("FormValue")
    public String formValue;

    public PrintServiceParameters(){
        super();
    }
}
