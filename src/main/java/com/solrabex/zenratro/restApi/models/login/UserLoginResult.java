/*
 * Gson model for a login reply, carrying the user's code and name, a version string, a session
 * token and an offline-mode flag.
 */
package com.solrabex.zenratro.restApi.models.login;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class UserLoginResult {
    @Expose
    @SerializedName("LoginUserCode")
    public String loginUserCode;

    @Expose
    @SerializedName("LoginUserName")
    public String loginUserName;

    /**
     * Gson builds the object through the no-argument constructor, so a missing key keeps false.
     * Because this is a Boolean wrapper, an explicit JSON null still sets it to null.
     */
    @Expose
    @SerializedName("OfflineModeAuthorization")
    public Boolean offlineModeAuthorization  = false;

    @Expose
    @SerializedName("Version")
    public String version;

    @Expose
    @SerializedName("Token")
    public String token;
}
