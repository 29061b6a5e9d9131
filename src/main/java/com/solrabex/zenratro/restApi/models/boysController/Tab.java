/*
 * Describes one tab of a screen: id, index, name and text, an Attribute, its areas, criteria and
 * operators, and template and service-path settings. It also holds offline record count, locked
 * record ids and extra parameters. Most lists and defaults start non-null, so a tab read from a
 * sparse payload can be walked without null checks; alreadyLockedRecords is the exception.
 */
package com.solrabex.zenratro.restApi.models.boysController;

import com.solrabex.zenratro.models.InfoDetailButtonParameter;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class Tab {
    @SerializedName(value = "Id")
    @Expose
    public String id;
    @SerializedName(value = "Index")
    @Expose
    public Integer index;
    @SerializedName(value = "Name")
    @Expose
    public String name;
    @SerializedName(value = "Text")
    @Expose
    public String text;
    /**
     * Starts as a fresh Attribute, so its own defaults, such as visible and add button shown,
     * apply when the payload has no Attribute key.
     */
    @SerializedName(value = "Attribute")
    @Expose
    public Attribute attribute = new Attribute();
    @SerializedName(value = "Areas")
    @Expose
    public List<Area> areas = new ArrayList<>();
    @SerializedName(value = "Criterias")
    @Expose
    public List<Criteria> criterias = new ArrayList<>();
    @SerializedName(value = "Operators")
    @Expose
    public List<Operator> operators = new ArrayList<>();
    /**
     * Starts at 0 and assetValidationMode at an empty string, so both are usable when absent.
     */
    @SerializedName(value = "OfflineModeRecordCount")
    @Expose
    public Integer offlineModeRecordCount = 0;
    @SerializedName(value = "SubTemplate")
    @Expose
    public Integer subTemplate;
    @SerializedName(value = "IsEmptyTemplate")
    @Expose
    public boolean isEmptyTemplate = false;
    @SerializedName(value = "AssetValidationMode")
    @Expose
    public String assetValidationMode = "";
    /**
     * No initializer, unlike the other lists here, so this is null when the key is missing and
     * must be checked before use.
     */
    @SerializedName(value = "AlreadyLockedRecords")
    @Expose
    public List<Integer> alreadyLockedRecords;
    @SerializedName(value = "Template")
    @Expose
    public Integer template;
    @SerializedName(value = "ServicePath")
    @Expose
    public String servicePath;
    @SerializedName(value = "OfflineServicePath")
    @Expose
    public String offlineServicePath;
    @SerializedName(value = "AddButtonServicePath")
    @Expose
    public String addButtonServicePath;
    /**
     * Java name is singular while the JSON key is Parameters.
     */
    @SerializedName(value = "Parameters")
    @Expose
    public List<InfoDetailButtonParameter> parameter = new ArrayList<>();
    @SerializedName(value = "LongPressModuleName")
    @Expose
    public Integer longPressModuleName;
    public boolean isApprove = false;

}
