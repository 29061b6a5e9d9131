/*
 * Server name and address pair that Gson maps from the JSON keys ServerName and ServerAdress.
 */
package com.solrabex.zenratro.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ScanServerDetail {

    @Expose
    @SerializedName("ServerName")
    public String serverName;
    @Expose
    @SerializedName("ServerAdress")
    public String serverAddress;

    public ScanServerDetail(){

    }
}
