/*
 * Describes one coded record with an id, name, code type, code, description and a string risk id.
 * id and codeType are primitives, so a missing key reads as 0 and cannot be told apart from a real
 * 0.
 */
package com.solrabex.zenratro.restApi.models.boysController;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Details {
    @SerializedName(value = "Id")
    @Expose
    public int id;
    @SerializedName(value = "Name")
    @Expose
    public String name;
    @SerializedName(value = "CodeType")
    @Expose
    public int codeType;
    @SerializedName(value = "Code")
    @Expose
    public String code;
    @SerializedName(value = "Description")
    @Expose
    public String description;
    @SerializedName(value = "MaintenanceRiskId")
    @Expose
    public String maintenanceRiskId;
}
