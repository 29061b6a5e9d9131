package com.solrabex.zenratro.restApi.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Servislerin cevap yapılarında hata bilgilerini içeren obje
 */
public class StatusInfoItem extends BaseModelItem {

    /**
     * hata mesajidir.
     */
    @SerializedName("ErrorMessage")
    @Expose
    public String ErrorMessage;
    /**
     * error kod dur.
     */
    @SerializedName("ErrorCode")
    @Expose
    public Integer ErrorCode;
    /**
     * hata olup olmadığını belirtir.
     */
    @SerializedName("HasError")
    @Expose
    public Boolean HasError;
    /**
     * kullanıcı dostu hata mesajı.
     */
    @SerializedName("FriendlyMessage")
    @Expose
    public String friendlyMessage;
    /**
     * hatanin aciklama bilgisidir.
     */
    @SerializedName("StackTrace")
    @Expose
    public String stackTrace;
    /**
     * hatanin turu isim olarak belirtilir.
     */
    @SerializedName("ErrorTypeName")
    @Expose
    public String errorTypeName;

    /**
     * StatusInfoItem Yapıcı metoddur.
     */
    public StatusInfoItem() {

    }
}
