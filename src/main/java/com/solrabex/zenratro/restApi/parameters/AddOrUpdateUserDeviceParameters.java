/*
 * Request body naming a device by DeviceId, with a DeviceType and a Status, on top of what
 * BoysControllerBase supplies.
 */
package com.solrabex.zenratro.restApi.parameters;

import com.solrabex.zenratro.restApi.models.boysController.BoysControllerBase;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AddOrUpdateUserDeviceParameters extends BoysControllerBase {
    @Expose
    @SerializedName("DeviceId")
    public String deviceId;

    /**
     * These are Integer wrappers, so when left null they are omitted under Gson's default null
     * handling.
     */
    @Expose
    @SerializedName("DeviceType")
    public Integer deviceType;

    @Expose
    @SerializedName("Status")
    public Integer status;
}
