/*
 * Request body asking about one device, identified by the DeviceId string, on top of the
 * BoysControllerBase fields.
 */
package com.solrabex.zenratro.restApi.parameters;

import com.solrabex.zenratro.restApi.models.boysController.BoysControllerBase;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class GetUserDeviceStatusParameters extends BoysControllerBase {
    @Expose
    @SerializedName("DeviceId")
    public String deviceId;
}
