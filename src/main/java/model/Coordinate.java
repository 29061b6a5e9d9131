package model;

import com.google.gson.annotations.SerializedName;

/**
 * One point of a record's "Coordinates" field, e.g. {"Latitude": "41.0082", "Longitude": "28.9784"}.
 * Both values stay text: the map checks that they are numbers before it parses them.
 */
public class Coordinate {

    @SerializedName("Latitude")
    private String latitude;

    @SerializedName("Longitude")
    private String longitude;

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }
}
