/*
 * Latitude/longitude pair that Gson fills from the lat and lon keys.
 */
package com.solrabex.zenratro.models;

import com.google.gson.annotations.SerializedName;

public class GeoLocation
{
    @SerializedName("lat")
    public double lat;

    @SerializedName("lon")
    public double lon;
}
