package com.solrabex.zenratro.ui.zenratro;

import static com.solrabex.zenratro.Launcher.menuHeaders;
import static com.solrabex.zenratro.Launcher.tapMenu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import androidx.test.platform.app.InstrumentationRegistry;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.solrabex.beam.R;
import com.solrabex.zenratro.Launcher;
import com.solrabex.zenratro.ServerTestBase;
import com.solrabex.zenratro.ui.dynamic.DynamicActivity;
import com.solrabex.zenratro.ui.login.LoginActivity;
import com.solrabex.zenratro.ui.login.LoginQRCodeActivity;
import com.solrabex.zenratro.ui.userSettings.UserSettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import dashboard.DashboardFragmentTest;

import app.zenratro.service.AppSessionManager;
import app.zenratro.service.MenuCache;

/** The main screen's side menu, from the program's start: its items and what they do. */
@RunWith(RobolectricTestRunner.class)
public class ZenratroManagementActivityTest extends ServerTestBase {

    private final AppSessionManager session = AppSessionManager.getInstance(RuntimeEnvironment.getApplication());

    @Test
    public void sideMenuComesFromTheServerShowsTheUserAndOpensAScreen() throws Exception {
        ZenratroManagementActivity zm = Launcher.signIn("demo", "demo123");
        waitFor(() -> menuHeaders(zm).endsWith("Log out;") && !MenuCache.getInstance(zm).readCachedMenu().isEmpty());

        assertEquals(14, menuHeaders(zm).split(";").length);
        assertTrue(menuHeaders(zm).startsWith("Work orders;Work requests;"));
        assertEquals("demo (Demo User)", ((android.widget.TextView) zm.findViewById(R.id.LblUserName)).getText().toString());
        assertEquals("3.2.0", ((android.widget.TextView) zm.findViewById(R.id.TxtServerVersion)).getText().toString());
        assertEquals("1.0", ((android.widget.TextView) zm.findViewById(R.id.TxtAppVersion)).getText().toString());
        // the offline menu is kept for a start without a network
        assertTrue(MenuCache.getInstance(zm).readCachedMenu().contains("Back online"));

        tapMenu(zm, "Work orders");
        Activity screen = Launcher.next();
        assertTrue(screen instanceof DynamicActivity);
        assertEquals("WorkOrder/GetList", screen.getIntent().getStringExtra("ServicePath"));
        assertEquals("Work orders", screen.getIntent().getStringExtra("PageHeader"));

        tapMenu(zm, "Settings");
        assertTrue(Launcher.next() instanceof UserSettingsActivity);
    }

    @Test
    public void logOutAsksThenSendsTheNotificationChoiceAndReturnsToLogin() throws Exception {
        ZenratroManagementActivity zm = Launcher.signIn("demo", "demo123");
        Launcher.deliverPushToken("device-logout");

        tapMenu(zm, "Log out");
        press(dialogWith(zm.getString(R.string.oturumu_kapatiyorsunuz)), true);
        press(dialogWith(zm.getString(R.string.bildirim_izni_soru)), true);

        assertTrue(Launcher.next() instanceof LoginActivity);
        assertFalse(session.isLoggedIn());
        assertEquals("", session.getToken());
        Launcher.signIn("demo", "demo123");
        assertTrue(Launcher.notificationsOn("device-logout"));
    }

    @Test
    public void assetHistoryForATypedOrAScannedCode() throws Exception {
        // the saved server's settings, opened from the login screen, turn the built-in barcode reader on
        tap(Launcher.loginScreen().findViewById(R.id.ButtonSetting));
        tap(viewWith(Launcher.next().getWindow().getDecorView(), "Local"));
        Activity settings = Launcher.next();
        tap(settings.findViewById(R.id.ChkBuiltInBarcodeReader));
        tap(settings.findViewById(R.id.ButtonSave));
        press(dialogWith("Your settings have been saved."), true);
        ZenratroManagementActivity zm = Launcher.signIn("demo", "demo123");

        // a code that names no asset: the server's refusal is shown
        typeAssetCode(zm, "ZZ-9090");
        assertNotNull(dialogWith("No Asset record matches ZZ-9090."));
        Activity typed = typeAssetCode(zm, "P-101");
        assertTrue(typed instanceof DynamicActivity);
        assertEquals("P-101", typed.getIntent().getStringExtra("BarcodeData"));

        // the dashboard's tile, read with the camera: the scanner's result comes back to the screen
        tap(rowWith(DashboardFragmentTest.tiles(zm), "Scan asset"));
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEGATIVE).performClick();
        Intent scanner = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LoginQRCodeActivity.class.getName(), scanner.getComponent().getClassName());
        shadowOf(zm).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "C-201|Air compressor"));
        Activity scanned = Launcher.next();
        assertTrue(scanned instanceof DynamicActivity);
        assertEquals("Asset/GetAssetHistory", scanned.getIntent().getStringExtra("ServicePath"));
        assertEquals("C-201", scanned.getIntent().getStringExtra("BarcodeData"));
    }

    /** Taps "Scan asset" in the side menu, types the code into its input and opens the screen it starts. */
    private static Activity typeAssetCode(ZenratroManagementActivity zm, String code) throws InterruptedException {
        tapMenu(zm, "Scan asset");
        MaterialDialog input = (MaterialDialog) ShadowDialog.getLatestDialog();
        input.getInputEditText().setText(code);
        input.getActionButton(DialogAction.POSITIVE).performClick();
        return Launcher.next();
    }

    /** Offline and without a network, log out goes straight to the login screen, which it tells so. */
    @Test
    public void offlineLogOutGoesStraightToTheLoginScreen() throws Exception {
        ZenratroManagementActivity online = Launcher.signIn("demo", "demo123");
        tapMenu(online, "Work offline");
        Activity offline = Launcher.next();
        assertTrue(online.isFinishing()); // the online copy is not left under the offline one
        setNetwork(false);
        tapMenu(offline, "Log out");
        assertFalse(session.isOfflineMode());
        assertTrue(offline.isFinishing());
        Activity login = Launcher.next();
        assertTrue(login instanceof LoginActivity);
        assertTrue(login.getIntent().getBooleanExtra("isOffline", false));
    }

    /** Back online, the old copy is stopped before its menu answer comes: the answer reaches it without a crash. */
    @Test
    public void aMenuAnswerAfterTheScreenIsCoveredDoesNotCrashIt() throws Exception {
        tapMenu(Launcher.signIn("demo", "demo123"), "Work offline");
        Activity offline = Launcher.next();
        Activity online;
        synchronized (server) { // the server holds its answers until Android has stopped the old copy
            tapMenu(offline, "Back online");
            online = Launcher.next();
            InstrumentationRegistry.getInstrumentation().callActivityOnStop(offline);
        }
        waitFor(Launcher::requestsAnswered);
        assertEquals(14, menuHeaders(online).split(";").length);
        assertEquals(14, menuHeaders(offline).split(";").length);
    }

    /** Back online, a menu the server can't give falls back to a single log-out item. */
    @Test
    public void aMenuTheServerCantGiveFallsBackToLogOut() throws Exception {
        tapMenu(Launcher.signIn("demo", "demo123"), "Work offline");
        Activity offline = Launcher.next();
        server.stop();
        tapMenu(offline, "Back online");
        Activity online = Launcher.next();
        String logOut = online.getString(R.string.logout_header) + ";";
        waitFor(() -> menuHeaders(online).equals(logOut));
        assertEquals(logOut, menuHeaders(online));
    }
}
