/*
 * Push notification payload read by Gson: type, target instance, header, click action, title and
 * message, sound and vibration flags, and ids for badge, link, message, user, company and module.
 */
package com.solrabex.zenratro.restApi.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PushNotificationReceiveItem {
    /**
     * Primitive int, so a missing Type key leaves it 0.
     */
    @Expose
    @SerializedName("Type")
    public int type = 0 ;
    @Expose
    @SerializedName("Instance")
    public String instance;
    @Expose
    @SerializedName("Header")
    public String header;
    @Expose
    @SerializedName("ClickAction")
    public String clickAction;
    @Expose
    @SerializedName("NotificationTitle")
    public String notificationTitle;
    @Expose
    @SerializedName("NotificationMessage")
    public String notificationMessage;
    /**
     * Missing PlaySound or PlayVibrate keys leave these false.
     */
    @Expose
    @SerializedName("PlaySound")
    public boolean playSound = false;
    @Expose
    @SerializedName("PlayVibrate")
    public boolean playVibrate = false;
    /**
     * The Integer ids and badge stay null when their keys are absent, unlike the int type.
     */
    @Expose
    @SerializedName("Badge")
    public Integer badge;
    @Expose
    @SerializedName("LinkId")
    public Integer linkId;
    @Expose
    @SerializedName("MessageId")
    public Integer messageId;
    @Expose
    @SerializedName("UserCode")
    public String userCode;
    @Expose
    @SerializedName("UserId")
    public Integer userId;
    @Expose
    @SerializedName("CompanyId")
    public Integer companyId;
    @Expose
    @SerializedName("CompanyName")
    public String companyName;
    /**
     * Boxed but set to false, so it becomes null only if the JSON sends an explicit null.
     */
    @Expose
    @SerializedName("IsReadonly")
    public Boolean isReadOnly = false;
    @Expose
    @SerializedName("PushmessageId")
    public Integer pushmessageId;
    @Expose
    @SerializedName("ModuleId")
    public Integer moduleId;
}
