/*
 * Handles a new Firebase messaging token. onNewToken first passes it to storeToken, which saves it
 * in secure preferences and reports it to the server with the device status. It then announces the
 * token in-process as a registrationComplete intent that carries a token extra. The server
 * callback does nothing on start or on success.
 */
package com.solrabex.zenratro.fireBaseCM.service;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;

import app.zenratro.service.AppSessionManager;
import app.zenratro.service.PushRegistrationManager;
import app.ui.SecurePrefs;

import app.zenratro.callback.ApiCallback2;

public class MyFirebaseInstanceIDService extends FirebaseMessagingService {

    private static final String TAG = MyFirebaseInstanceIDService.class.getSimpleName();

    /**
     * Saves the token as regId in the ah_firebase secure preferences, where
     * PushRegistrationManager.getRegId reads it, then sends it to the server with the current
     * device status.
     */
    private void storeToken(String token) {
        Context ctx = getApplicationContext();
        SecurePrefs.getInstance(ctx, "ah_firebase").getEditor().putString("regId", token).apply();

        // Both callback methods are empty, so a successful update leaves no trace in this class.
        AppSessionManager.getInstance(ctx).updateUserDevice(token, PushRegistrationManager.getInstance(ctx).getDeviceStatus(), new ApiCallback2<String>(ctx) {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(String data) {

            }
        });
    }

    @Override
    public void onNewToken(final String refreshedToken) {
        storeToken(refreshedToken);
        // LocalBroadcastManager delivers this only to receivers that are registered inside this
        // app's process for the registrationComplete action.
        Intent registrationComplete = new Intent("registrationComplete");
        registrationComplete.putExtra("token", refreshedToken);
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }

}
