/*
 * Request body for a login: culture, instance, an optional CompanyId, user id and password, a
 * device token and an authentication type.
 */
package com.solrabex.zenratro.restApi.parameters;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class UserLoginParameters {
    @Expose
    @SerializedName("Culture")
    public String culture;

    @Expose
    @SerializedName("CompanyId")
    public Integer companyId;

    @Expose
    @SerializedName("InstanceName")
    public String instanceName;

    @Expose
    @SerializedName("UserId")
    public String userId;

    @Expose
    @SerializedName("Password")
    public String password;

    @Expose
    @SerializedName("DeviceToken")
    public String deviceToken;

    /**
     * Because it is a primitive int, it is always written, as 0 if never assigned. Null wrapper
     * fields such as companyId are left out under Gson's default settings.
     */
    @Expose
    @SerializedName("AuthenticationType")
    public int authenticationType;
}
