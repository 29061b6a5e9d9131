/*
 * Top-level screen description exchanged as JSON, adding to the inherited token and instance name
 * a page number, header, the list of tabs and a set of record and type ids. The offline fields
 * carry record ids, a change flag, a mode flag, a ScreenLevel and a module name, each with a
 * non-null default, so a freshly built or sparsely filled object needs no null checks on them.
 */
package com.solrabex.zenratro.restApi.models.boysController;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import app.enums.ScreenLevel;

public class BoysController extends BoysControllerBase {

    @SerializedName(value = "Page")
    @Expose
    public Integer page;
    @SerializedName(value = "PageHeader")
    @Expose
    public String pageHeader;
    @SerializedName(value = "Tabs")
    @Expose
    public List<Tab> tabs = new ArrayList<>();


    /**
     * These ids are boxed, so any id the payload leaves out reads as null rather than 0.
     */
    @SerializedName(value = "Id")
    @Expose
    public Integer id;
    @SerializedName(value = "AssetId")
    @Expose
    public Integer assetId;
    @SerializedName(value = "WorkOrderTypeId")
    @Expose
    public Integer workOrderTypeId;
    @SerializedName(value = "MaterialTransactionTypeId")
    @Expose
    public Integer materialTransactionTypeId;
    @SerializedName(value = "ItemTransferTypeId")
    @Expose
    public Integer itemTransferTypeId;
    @SerializedName(value = "DebitTransferTypeId")
    @Expose
    public Integer debitTransferTypeId;

    @SerializedName(value = "OfflineRecordIds")
    @Expose
    public String offlineRecordIds;
    @SerializedName("OfflineIsChanged")
    @Expose
    public Boolean offlineIsChanged = false;
    @SerializedName("OfflineMode")
    @Expose
    public Boolean offlineMode = false;
    /**
     * Defaults to ScreenLevel.Module; Gson writes enums by constant name unless the constants
     * carry their own SerializedName.
     */
    @SerializedName("OfflineType")
    @Expose
    public ScreenLevel offlineType = ScreenLevel.Module;
    /**
     * Starts as an empty string, not null, so string calls on it are safe when the key is absent.
     */
    @SerializedName("WhichModule")
    @Expose
    public String whichModule = "";
    @SerializedName("CheckoutProgress")
    @Expose
    public Boolean checkoutProgress = false;
}
