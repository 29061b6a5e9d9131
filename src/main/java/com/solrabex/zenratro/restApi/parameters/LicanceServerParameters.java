/*
 * Request body carrying an OSType, a MobileType and an ApiServerAddress. Both type codes are ints
 * and go out as 0 if unset.
 */
package com.solrabex.zenratro.restApi.parameters;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class LicanceServerParameters {
    @Expose
    @SerializedName("OSType")
    public int oSType;

    @Expose
    @SerializedName("MobileType")
    public int mobileType;

    @Expose
    @SerializedName("ApiServerAddress")
    public String apiServerAddress;

}
