/*
 * Tracks the device's push-messaging registration and per-user notification settings in
 * SecurePrefs. registerDevice asks Firebase Messaging for a token. On success, onTokenComplete
 * saves it as "regId" in "ah_firebase", sets DeviceIdState, and sends a local
 * "registrationComplete" broadcast carrying the token. AppSessionManager.getCryptoKey polls
 * getRegId, so a key made before the token arrives uses a random UUID instead. isDeviceRegistered
 * and the notification-shown flag build an instance/company/username identity from the same
 * "ZenratroPrefs" keys that AppSessionManager writes. getInstance replaces the static context on
 * each call.
 */
package app.zenratro.service;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.solrabex.zenratro.restApi.models.PushNotificationReceiveItem;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;

import java.util.Locale;

import app.ui.SecurePrefs;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class PushRegistrationManager extends ApiProvider {

    @SuppressLint("StaticFieldLeak")
    private static Context appContext;
    @SuppressLint("StaticFieldLeak")
    private static PushRegistrationManager INSTANCE = new PushRegistrationManager();
    private PushRegistrationManager() {
    }

    /**
     * Stores the context for all later calls and returns the shared instance.
     */
    public static PushRegistrationManager getInstance(Context context) {
        appContext = context;
        return INSTANCE;
    }

    /**
     * Asynchronous: the token is saved only later, in onTokenComplete. On failure, the complete
     * listener still runs, but it returns early because the task did not succeed.
     */
    public void registerDevice() {
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(this::onTokenComplete)
                .addOnFailureListener(PushRegistrationManager::onRegisterFailure);
    }

    /**
     * Instance and username are compared case-insensitively and company exactly. For example,
     * stored "ZENRATRO", "12", "User1" and arguments "zenratro", "12", "USER1" both give
     * "zenratro/12/user1", so the result is true. Returns false unless the user is logged in or a
     * session is active.
     */
    public boolean isDeviceRegistered(String instance, String company, String username) {
        if (!AppSessionManager.getInstance(appContext).isLoggedIn() && !AppSessionManager.sessionActive) {
            return false;
        }
        String current = String.format(Locale.ENGLISH, "%s/%s/%s",
                getInstanceName().toLowerCase(Locale.ENGLISH),
                getCompanyId(),
                getNotificationUsername().toLowerCase(Locale.ENGLISH));
        String comparing = String.format(Locale.ENGLISH, "%s/%s/%s",
                instance.toLowerCase(Locale.ENGLISH),
                company,
                username.toLowerCase(Locale.ENGLISH));
        return (current.equals(comparing));
    }

    /**
     * Stored under "boys_device_statu". getDeviceStatus returns 0 until it is set.
     */
    public void setDeviceStatus(int status) {
        SecurePrefs.getInstance(appContext, "ZenratroPrefs").getEditor().putInt("boys_device_statu", status).apply();
    }

    public int getDeviceStatus() {
        return SecurePrefs.getInstance(appContext, "ZenratroPrefs").
                getPreferences().getInt("boys_device_statu", 0);
    }

    public String getInstanceName() {
        return SecurePrefs.getInstance(appContext, "ZenratroPrefs").
                getPreferences().getString("instanceName", "ZENRATRO");
    }

    public String getCompanyId() {
        return SecurePrefs.getInstance(appContext, "ZenratroPrefs").getPreferences().getString("companyId", "");
    }

    public void setNotificationUsername(String username) {
        SecurePrefs.getInstance(appContext, "ZenratroPrefs").getEditor().putString("notification_username", username).apply();
    }

    public void setDeviceIdState(boolean deviceIdState) {
        SecurePrefs.getInstance(appContext, "ZenratroPrefs").getEditor().putBoolean("DeviceIdState", deviceIdState).apply();
    }

    public boolean getDeviceIdState() {
        // Defaults to true, so it reads true even before onTokenComplete has run.
        return SecurePrefs.getInstance(appContext, "ZenratroPrefs").getPreferences().getBoolean("DeviceIdState", true);
    }

    /**
     * Returns null when no data is stored. Otherwise it parses the JSON with a new Gson on each
     * call.
     */
    public PushNotificationReceiveItem getPushNotificationData() {
        String json = SecurePrefs.getInstance(appContext, "ZenratroPrefs").getPreferences().getString("PushNotificationData", "");
        if (!TextUtils.isEmpty(json)) {
            return new Gson().fromJson(json, PushNotificationReceiveItem.class);
        } else {
            return null;
        }

    }

    public void setPushNotificationData(String json) {
        SecurePrefs.getInstance(appContext, "ZenratroPrefs").getEditor().putString("PushNotificationData", json).apply();
    }

    public String getNotificationUsername() {
        return SecurePrefs.getInstance(appContext, "ZenratroPrefs").getPreferences().getString("notification_username", "");
    }

    /**
     * Read from the separate "ah_firebase" file, where saveRegId writes it. It is empty until
     * registration has succeeded once.
     */
    public String getRegId() {
        return SecurePrefs.getInstance(appContext, "ah_firebase").getPreferences().getString("regId", "");
    }

    public void setDontShowAgain(boolean dontShowAgain) {
        SecurePrefs.getInstance(appContext, "ZenratroPrefs").getEditor().putBoolean("DontShowAgain", dontShowAgain).apply();
    }

    public boolean getDontShowAgain() {
        return SecurePrefs.getInstance(appContext, "ZenratroPrefs").getPreferences().getBoolean("DontShowAgain", false);
    }

    /**
     * The key is built from instance, company and username without lowercasing, unlike
     * isDeviceRegistered, so differently cased names get separate flags. The key sits in the same
     * "ZenratroPrefs" file as the other settings.
     */
    public void markNotificationShown() {
        String address = getInstanceName() + "/" + getCompanyId() + "/" + getNotificationUsername();
        SecurePrefs.getInstance(appContext, "ZenratroPrefs").getEditor().putBoolean(address, true).apply();
    }

    /**
     * Stays false until markNotificationShown has run for the same current instance, company and
     * username. Changing any of these three values gives a new key, and so a false result.
     */
    public Boolean getNotificationFlag() {
        String address = getInstanceName() + "/" + getCompanyId() + "/" + getNotificationUsername();
        return SecurePrefs.getInstance(appContext, "ZenratroPrefs").getPreferences().getBoolean(address, false);
    }

    /**
     * A failed task returns without saving or broadcasting. On success, the token is saved before
     * the broadcast is sent.
     */
    private void onTokenComplete(Task<String> task) {
        if (!task.isSuccessful()) {
            return;
        }
        setDeviceIdState(true);
        String newToken = task.getResult();

        saveRegId(newToken);
        Intent intent = new Intent("registrationComplete");
        intent.putExtra("token", newToken);
        LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
    }

    private static void onRegisterFailure(Exception e) {
    }

    private void saveRegId(String regId) {
        SecurePrefs.getInstance(appContext, "ah_firebase").getEditor().putString("regId", regId).apply();

    }



}
