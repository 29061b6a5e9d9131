package com.solrabex.zenratro.fireBaseCM.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;
import com.solrabex.zenratro.ServerTestBase;
import com.solrabex.zenratro.Launcher;
import com.solrabex.zenratro.ui.dynamic.DynamicActivity;
import com.solrabex.zenratro.ui.splash.SplashActivity;
import com.solrabex.zenratro.ui.zenratro.ZenratroManagementActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import app.zenratro.service.PushRegistrationManager;

/**
 * Push messages. Firebase never delivers here (no Play services app), so the test plays
 * its part and hands the messaging service a message, as Firebase would.
 */
@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest extends ServerTestBase {

    /** A work order push for the demo user of company "Beam Maintenance", as the server sends it. */
    private static RemoteMessage workOrderPush() {
        Map<String, String> data = new HashMap<>();
        data.put("Instance", "ZENRATRO");
        data.put("CompanyName", "Beam Maintenance");
        data.put("UserCode", "demo");
        data.put("Header", "Work order 1");
        data.put("ClickAction", "com.solrabex.beam.OPEN_PUSH_NOTIFICATION");
        data.put("NotificationTitle", "New work order");
        data.put("NotificationMessage", "Pump P-101 leaks");
        data.put("MessageId", "7");
        data.put("LinkId", "1");
        data.put("ModuleId", "1");
        return new RemoteMessage.Builder("beam@fcm.googleapis.com").setData(data).build();
    }

    private static void receive(RemoteMessage message) {
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(message);
        idle();
    }

    @Test
    public void pushInTheBackgroundIsANotificationThatOpensItsRecord() throws Exception {
        Launcher.signIn("demo", "demo123");
        Context app = RuntimeEnvironment.getApplication();
        // the app goes to the background
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, null);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));

        receive(workOrderPush());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("New work order", shown.extras.getString(Notification.EXTRA_TITLE));

        // a tap on it: Android opens the activity that declares its action
        Intent tapped = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(),
                app.getPackageManager().resolveActivity(tapped, 0).activityInfo.name);
        Robolectric.buildActivity(SplashActivity.class, tapped).setup();
        assertTrue(Launcher.next() instanceof ZenratroManagementActivity);
        Activity record = Launcher.next();
        assertTrue(record instanceof DynamicActivity);
        assertEquals("WorkOrder/GetDetailForm", record.getIntent().getStringExtra("ServicePath"));
        assertEquals(1, record.getIntent().getIntExtra("RecordId", 0));
        // handled once: the next start of the main screen does not open it again
        assertNull(PushRegistrationManager.getInstance(app).getPushNotificationData());
    }

    /** In the foreground a push is shown inside the app, without a system notification. */
    @Test
    public void pushInTheForegroundIsShownInTheApp() throws Exception {
        ZenratroManagementActivity zm = Launcher.signIn("demo", "demo123");
        receive(workOrderPush());
        NotificationManager notifications = (NotificationManager) zm.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        waitFor(() -> textOf(zm.getWindow().getDecorView()).contains("Pump P-101 leaks"));
        assertTrue(textOf(zm.getWindow().getDecorView()).contains("Pump P-101 leaks"));
    }
}
