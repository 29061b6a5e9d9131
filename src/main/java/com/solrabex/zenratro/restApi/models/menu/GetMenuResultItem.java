/*
 * Gson model for one menu entry. It holds text, icon and URL, numeric ids for the item, its
 * section and its type, and two display flags with defaults.
 */
package com.solrabex.zenratro.restApi.models.menu;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class GetMenuResultItem {
    @Expose
    @SerializedName("Description")
    public String description;

    @Expose
    @SerializedName("Header")
    public String header;

    @Expose
    @SerializedName("Icon")
    public String icon;

    /**
     * Starts as true, so a response without IsShowDashboard reads as true. Being primitive, a JSON
     * null also leaves it true.
     */
    @Expose
    @SerializedName("IsShowDashboard")
    public boolean isShowDashboard = true;

    /**
     * Stays false unless the response sets LocationTracking.
     */
    @Expose
    @SerializedName("LocationTracking")
    public boolean locationTracking = false;

    @Expose
    @SerializedName("Id")
    public Integer id;

    @Expose
    @SerializedName("SectionHeader")
    public String sectionHeader;

    @Expose
    @SerializedName("SectionId")
    public Integer sectionId;

    @Expose
    @SerializedName("Type")
    public Integer type;

    @Expose
    @SerializedName("Url")
    public String url;
}
