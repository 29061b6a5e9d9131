/*
 * Wraps one viewer file URL string, read by Gson from the ViewerFileUrl key.
 */
package com.solrabex.zenratro.restApi.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class GetFileUrlResult {
    @Expose
    @SerializedName("ViewerFileUrl")
    public String viewerFileUrl;
    public GetFileUrlResult(){

    }
}
