/*
 * Holds the display, validation and service settings shared by areas, controls, fields and tabs.
 * Validation settings include required flags, length limits, a regex and conditional rules built
 * from Condition lists. Service settings are URLs for lookups, barcodes, maps, callbacks and
 * files. Boxed Boolean fields without an initializer stay null when the JSON omits them, so
 * callers must null-check before unboxing. Fields given an initializer keep that default when the
 * key is absent.
 */
package com.solrabex.zenratro.restApi.models.boysController;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class Attribute {
    @SerializedName(value = "Icon")
    @Expose
    public String icon;
    @SerializedName(value = "Mask")
    @Expose
    public Integer mask;
    @SerializedName(value = "Placeholder")
    @Expose
    public String placeholder;
    @SerializedName(value = "Regex")
    @Expose
    public String regex;
    /**
     * Null when absent; pair it with requiredMessage when reporting an empty value.
     */
    @SerializedName(value = "IsRequired")
    @Expose
    public Boolean isRequired;
    @SerializedName(value = "RequiredMessage")
    @Expose
    public String requiredMessage;
    /**
     * maxLength is a primitive and reads 0 when absent, while minLength is boxed and reads null,
     * so the two limits need different missing-value checks.
     */
    @SerializedName(value = "MaxLength")
    @Expose
    public int maxLength;
    @SerializedName(value = "MinLength")
    @Expose
    public Integer minLength;
    @SerializedName(value = "IsConditional")
    @Expose
    public Boolean isConditional;
    @SerializedName(value = "IsRequiredWithParameters")
    @Expose
    public Boolean isRequiredWithParameters;
    /**
     * Both condition lists start empty rather than null, so they can be iterated even when the
     * payload leaves them out.
     */
    @SerializedName(value = "ConditionalList")
    @Expose
    public List<Condition> conditionalList = new ArrayList<>();
    @SerializedName(value = "RequiredWithParametersList")
    @Expose
    public List<Condition> requiredWithParametersList = new ArrayList<>();
    @SerializedName(value = "IsServiceUsed")
    @Expose
    public Boolean isServiceUsed;
    @SerializedName(value = "ServiceMethodUrl")
    @Expose
    public String serviceMethodUrl;
    @SerializedName(value = "ServiceMethodType")
    @Expose
    public Integer serviceMethodType;
    @SerializedName("PrepareWorkOrderFormUrlService")
    @Expose
    public String prepareWorkOrderFormUrlService;
    @SerializedName(value = "UrlForMap")
    @Expose
    public String urlForMap;
    @SerializedName(value = "ServiceMethodUrlForBarcode")
    @Expose
    public String serviceMethodUrlForBarcode;
    /**
     * Defaults to true, unlike most flags here, so the add button counts as visible unless the
     * payload turns it off.
     */
    @SerializedName(value = "IsAddButtonVisibility")
    @Expose
    public Boolean isAddButtonVisibility = true;
    @SerializedName(value = "CallBackServiceUrl")
    @Expose
    public String callBackServiceUrl;
    @SerializedName(value = "CallBackServiceMethodUrl")
    @Expose
    public String callBackServiceMethodUrl;
    @SerializedName(value = "IsCallBackUsed")
    @Expose
    public Boolean isCallBackUsed;
    @SerializedName(value = "IsSearchCriteria")
    @Expose
    public Boolean isSearchCriteria;
    @SerializedName(value = "FileName")
    @Expose
    public String fileName;
    /**
     * Java name differs from the JSON key CallBackFileUrl; search by the key when tracing
     * payloads.
     */
    @SerializedName(value = "CallBackFileUrl")
    @Expose
    public String fileUrlServicePath;
    @SerializedName(value = "FileNameColumn")
    @Expose
    public String fileNameColumn;
    @SerializedName(value = "BackgroundColor")
    @Expose
    public String backgroundColor;
    @SerializedName(value = "TextColor")
    @Expose
    public String textColor;
    /**
     * Defaults to true, so an element counts as visible unless the payload sends false.
     */
    @SerializedName(value = "Visibility")
    @Expose
    public Boolean visibility = true;
    @SerializedName(value = "IsReadonly")
    @Expose
    public Boolean isReadonly = false;
    @SerializedName(value = "IsMultipleSelection")
    @Expose
    public Boolean isMultipleSelection = false;
    /**
     * These two flags are primitives, so a JSON null cannot clear them and they stay false.
     */
    @SerializedName(value = "IsFilterMultipleSelection")
    @Expose
    public boolean IsFilterMultipleSelection = false;
    @SerializedName(value = "IsMultipleSelectionForSpecialCode")
    @Expose
    public boolean IsMultipleSelectionForSpecialCode = false;
    @SerializedName(value = "OfflineSelectionButtonsVisibility")
    @Expose
    public Boolean offlineSelectionButtonsVisibility = false;
    @SerializedName(value = "UseBarcodeReader")
    @Expose
    public Boolean useBarcodeReader = false;
    @SerializedName(value = "UseButtonForTextBox")
    @Expose
    public Boolean useButtonForTextBox = false;
    @SerializedName(value = "IsEnabled")
    @Expose
    public Boolean isEnabled = false;
    @SerializedName(value = "IsShowChecked")
    @Expose
    public Boolean isShowChecked = false;
    @SerializedName(value = "IsError")
    @Expose
    public Boolean isError = false;
    @SerializedName(value = "IsWasItDoneButtonVisibility")
    @Expose
    public Boolean isWasItDoneButtonVisibility = false;
    @SerializedName(value = "IsSuccess")
    @Expose
    public Boolean isSuccess = false;
    /**
     * The primitive flags from here to the end cannot be null and read false when absent.
     */
    @SerializedName(value = "OnlyUseBarcodeReader")
    @Expose
    public boolean onlyUseBarcodeReader = false;
    @SerializedName(value = "CheckForPhoneNumber")
    @Expose
    public boolean checkForPhoneNumber = false;
    @SerializedName(value = "AllowNegativeValueInput")
    @Expose
    public boolean allowNegativeValueInput = false;
    @SerializedName(value = "IsPictureTab")
    @Expose
    public boolean isPictureTab = false;
}
