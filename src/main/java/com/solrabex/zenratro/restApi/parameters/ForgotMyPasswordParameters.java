/*
 * Request body for a password reset: culture, instance, company, user code and an int SendingType.
 */
package com.solrabex.zenratro.restApi.parameters;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ForgotMyPasswordParameters {
    @Expose
    @SerializedName("Culture")
    public String culture;

    /**
     * This field and sendingType are primitives, so they are sent as 0 when left unset rather than
     * being omitted.
     */
    @Expose
    @SerializedName("CompanyId")
    public int companyId;

    @Expose
    @SerializedName("UserCode")
    public String userCode;

    @Expose
    @SerializedName("SendingType")
    public int sendingType;

    @Expose
    @SerializedName("InstanceName")
    public String instanceName;
}
