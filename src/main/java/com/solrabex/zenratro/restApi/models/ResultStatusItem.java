package com.solrabex.zenratro.restApi.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Servislerin Restfull bir Object dönmesinde bu üe sihmiden türeyen objelerden genelde
 * bir objenin dönüldüğü method dolaylı olarak bunların bilgileri de dönmüş olur.
 */
public class ResultStatusItem extends BaseModelItem {

    /**
     * Herhangi Bir Action metodunun dönen sonucunun aslında başarıyla
     * yapılıp yapılmadığı bilgisini içeren bool değer
     */
    @SerializedName("HasError")
    @Expose
    public Boolean hasError;

    /**
     * Action metodun hata sonucu ya da başarı durumuna
     * göre oluşan hata mesajı bilgisini içeren string değer.
     */
    @SerializedName("ErrorMessage")
    @Expose
    public String errorMessage;

    /**
     * Olusan hatanın kod numarasını içeren değer
     */
    @SerializedName("ErrorCode")
    @Expose
    public Integer errorCode;

    /**
     * Action metodun sonucunun http status kodunu içeren değer
     */
    @SerializedName("StatusCode")
    @Expose
    public Integer statusCode;

    /**
     * Geriye dönen uygulama sürümünü içeren String cevap.
     */
    @SerializedName("Version")
    @Expose
    public String version;

    /**
     * All fields are boxed and stay null when the response omits them. A null hasError unboxed in
     * a condition throws NullPointerException. GenericResultModel inherits these fields, so keep
     * this constructor for Gson.
     */
    public ResultStatusItem() {

    }
}
