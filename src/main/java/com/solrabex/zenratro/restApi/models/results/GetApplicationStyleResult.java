/*
 * Gson model carrying application branding: a name, a URL and three colours. All are kept as plain
 * strings, so their format is whatever the server sends.
 */
package com.solrabex.zenratro.restApi.models.results;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class GetApplicationStyleResult {
    @Expose
    @SerializedName("ApplicationName")
    public String applicationName;

    @Expose
    @SerializedName("ApplicationUrl")
    public String applicationUrl;

    @Expose
    @SerializedName("ColorPrimary")
    public String colorPrimary;

    @Expose
    @SerializedName("ColorPrimaryDark")
    public String colorPrimaryDark;

    @Expose
    @SerializedName("OfflineModeBackgroundColor")
    public String offlineModeBackgroundColor;
}
