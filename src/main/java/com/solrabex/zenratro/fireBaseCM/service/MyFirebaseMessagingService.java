/*
 * Turns each incoming data message into a PushNotificationReceiveItem and shows it.
 * onMessageReceived converts the data map to JSON and then back into that item. showNotification
 * then routes it: with the app in the foreground, the item goes out as an in-process
 * pushNotification broadcast, and only when the app is not in offline mode. With the app in the
 * background, a system notification is launched instead, with an intent for the item's click
 * action. Both methods log and swallow any exception.
 */
package com.solrabex.zenratro.fireBaseCM.service;

import android.content.Intent;
import android.util.Log;

import com.solrabex.zenratro.restApi.models.PushNotificationReceiveItem;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;

import notification.NotificationHelper;

import app.zenratro.service.AppSessionManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * The app's one messaging service (the manifest declares only this one for MESSAGING_EVENT, which
 * just one service can receive): it shows the messages, and it inherits the handling of a new
 * token from MyFirebaseInstanceIDService.
 */
public class MyFirebaseMessagingService extends MyFirebaseInstanceIDService {

    private static final String TAG = MyFirebaseMessagingService.class.getSimpleName();


    private void showNotification(PushNotificationReceiveItem notificationItem) {

        try {
            boolean isOnline = !AppSessionManager.getInstance(this).isOfflineMode();
            NotificationHelper notificationHelper = new NotificationHelper(getApplicationContext());

            // A foreground message in offline mode produces nothing at all: no broadcast, no
            // notification and no vibration.
            if (NotificationHelper.isAppForeground(this.getApplicationContext())) {
                if (isOnline) {
                    Intent broadcast = new Intent("pushNotification");
                    broadcast.putExtra("PushNotificationData", new Gson().toJson(notificationItem));
                    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
                }
            } else {
                // The item's clickAction string becomes the intent action, and the item travels
                // again as JSON under the same PushNotificationData key that the broadcast uses.
                Intent intent = new Intent(notificationItem.clickAction);

                intent.putExtra("PushNotificationData", new Gson().toJson(notificationItem));

                notificationHelper.launchNotification(notificationItem, intent);
            }

            // Vibration applies to either branch, but only when the app is online and the item
            // asks for it, so an offline background message shows a notification without
            // vibrating.
            if (notificationItem.playVibrate && isOnline)
                notificationHelper.vibrate();
        } catch (Exception e) {
            Log.e(TAG, "Failed to show notification", e);
        }

    }


    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Only messages with a data payload are handled.
        if (remoteMessage == null)
            return;
        // A message with an empty data map, such as one that has only a notification payload, is
        // ignored here.
        if (remoteMessage.getData().size() > 0) {
            try {
                // Round-tripping the string map through Gson fills each item field that Gson maps
                // to a data key; string values are converted where Gson can do so, e.g. a
                // playVibrate value of "true" becomes the boolean true.
                String data = new Gson().toJson(remoteMessage.getData());
                PushNotificationReceiveItem notificationItem = new Gson().fromJson(data, PushNotificationReceiveItem.class);
                showNotification(notificationItem);
            } catch (Exception e) {
                Log.e(TAG, "Failed to handle push message", e);
            }
        }
    }
}
