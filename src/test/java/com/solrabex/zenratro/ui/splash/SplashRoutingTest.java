package com.solrabex.zenratro.ui.splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.google.gson.JsonObject;
import com.solrabex.zenratro.Launcher;
import com.solrabex.zenratro.ServerTestBase;
import com.solrabex.zenratro.ui.login.LoginActivity;
import com.solrabex.zenratro.ui.zenratro.ZenratroManagementActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.zenratro.service.AppSessionManager;


/** Where the program's start leads: offline mode, the connection error, a push's screen, automatic login. */
@RunWith(RobolectricTestRunner.class)
public class SplashRoutingTest extends ServerTestBase {

    private final AppSessionManager session = AppSessionManager.getInstance(RuntimeEnvironment.getApplication());

    /** Job: without a network, a server that allows offline work offers offline mode, and yes logs in offline. */
    @Test
    public void withoutNetworkOffersOfflineModeAndLogsInOffline() throws Exception {
        Launcher.logIn(Launcher.loginScreen(), "Beam Maintenance", "demo", "demo123", true);
        assertTrue(Launcher.next() instanceof ZenratroManagementActivity);
        setNetwork(false);

        Launcher.launch();
        Dialog offer = dialogWith("offline mode");
        assertNotNull("offline mode is offered", offer);
        press(offer, true);

        assertTrue(Launcher.next() instanceof ZenratroManagementActivity);
        assertTrue(session.isOfflineMode());
    }

    /** Rule: without a network and a server that doesn't allow offline work, the start shows the connection error and ends. */
    @Test
    public void withoutNetworkOrOfflinePermissionShowsTheConnectionError() throws Exception {
        setNetwork(false);
        Activity splash = Launcher.launch();
        Dialog error = dialogWith("Could not connect to the server");
        assertNotNull(error);
        press(error, true);
        assertTrue(splash.isFinishing());
    }

    /** Rule: opened from a push for another user than the signed-in one, the start goes to the login screen. */
    @Test
    public void pushForAnotherUserOpensTheLoginScreen() throws Exception {
        Launcher.signIn("demo", "demo123");
        launchFromPush("ayse");
        assertTrue(Launcher.next() instanceof LoginActivity);
    }

    /** Job: remembered credentials log in again at the start, and the new session's token is kept. */
    @Test
    public void rememberedCredentialsLogInAutomatically() throws Exception {
        Launcher.logIn(Launcher.loginScreen(), "Beam Maintenance", "demo", "demo123", true);
        Launcher.next();
        String firstToken = session.getToken();

        Launcher.launch();
        assertTrue(Launcher.next() instanceof ZenratroManagementActivity);
        assertNotEquals(firstToken, session.getToken());
        assertEquals(false, session.getToken().isEmpty());
    }

    /** Rule: the automatic login moves on to the main screen only when the server answers it. */
    @Test
    public void unansweredAutomaticLoginGoesToTheLoginScreen() throws Exception {
        Launcher.logIn(Launcher.loginScreen(), "Beam Maintenance", "demo", "demo123", true);
        Launcher.next();
        server.stop();

        Launcher.launch();
        assertTrue(Launcher.next() instanceof LoginActivity);
    }

    /** The intent a push notification opens: its ClickAction as the action, its data as JSON, resolved by the manifest. */
    private static void launchFromPush(String userCode) {
        JsonObject push = new JsonObject();
        push.addProperty("Instance", "ZENRATRO");
        push.addProperty("ClickAction", "com.solrabex.beam.OPEN_PUSH_NOTIFICATION");
        push.addProperty("CompanyId", 1);
        push.addProperty("CompanyName", "Beam Maintenance");
        push.addProperty("UserCode", userCode);
        push.addProperty("NotificationTitle", "Work order assigned");
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(push.get("ClickAction").getAsString()).setPackage(app.getPackageName());
        intent.putExtra("PushNotificationData", push.toString());
        ResolveInfo target = app.getPackageManager().resolveActivity(intent, 0);
        assertEquals(SplashActivity.class.getName(), target.activityInfo.name);
        Robolectric.buildActivity(SplashActivity.class, intent).setup();
    }
}
