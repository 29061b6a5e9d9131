/*
 * Holds a document path, token and instance name, each mapped by Gson to a capitalised JSON key.
 */
package com.solrabex.zenratro.restApi.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class FileUrl {

    @Expose
    @SerializedName("DocumentPath")
    public String documentPath;
    @Expose
    @SerializedName("Token")
    public String token;
    @Expose
    @SerializedName("InstanceName")
    public String instanceName;
    public FileUrl() {

    }
}
