package com.solrabex.zenratro.ui.zenratro;

import static com.solrabex.zenratro.ui.zenratro.MainScreenSteps.answer;
import static com.solrabex.zenratro.ui.zenratro.MainScreenSteps.deliverPushToken;
import static com.solrabex.zenratro.ui.zenratro.MainScreenSteps.dialogText;
import static com.solrabex.zenratro.ui.zenratro.MainScreenSteps.menuHeaders;
import static com.solrabex.zenratro.ui.zenratro.MainScreenSteps.menuRows;
import static com.solrabex.zenratro.ui.zenratro.MainScreenSteps.nextStartedIntent;
import static com.solrabex.zenratro.ui.zenratro.MainScreenSteps.openMenuItem;
import static com.solrabex.zenratro.ui.zenratro.MainScreenSteps.tapRow;
import static com.solrabex.zenratro.ui.zenratro.MainScreenSteps.awaitNotificationStatus;
import static com.solrabex.zenratro.ui.zenratro.MainScreenSteps.text;
import static com.solrabex.zenratro.ui.zenratro.MainScreenSteps.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.solrabex.beam.R;
import com.solrabex.zenratro.ServerTestBase;
import com.solrabex.zenratro.Launcher;
import com.solrabex.zenratro.ui.dynamic.DynamicActivity;
import com.solrabex.zenratro.models.LoginServerItem;
import com.solrabex.zenratro.ui.login.LoginActivity;
import com.solrabex.zenratro.ui.login.LoginQRCodeActivity;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.solrabex.zenratro.ui.userSettings.UserSettingsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

import dashboard.DashboardFragmentTest;

import app.models.LocalServiceTabs;
import app.offline.OfflineDataStore;
import app.zenratro.service.AppSessionManager;
import app.zenratro.service.MenuCache;

/** The main screen's side menu, from the program's start: its items and what they do. */
@RunWith(RobolectricTestRunner.class)
public class ZenratroManagementActivityTest extends ServerTestBase {

    private ZenratroManagementActivity signIn() throws Exception {
        ZenratroManagementActivity zm = MainScreenSteps.signIn("demo", "demo123");
        waitUntil(() -> menuRows(zm) > 0 && !MenuCache.getInstance(zm).readCachedMenu().isEmpty());
        return zm;
    }

    @Test
    public void sideMenuComesFromTheServerShowsTheUserAndOpensAScreen() throws Exception {
        ZenratroManagementActivity zm = signIn();

        assertEquals(13, menuRows(zm));
        assertTrue(menuHeaders(zm).startsWith("Work orders;Work requests;"));
        assertEquals("demo (Demo User)", text(zm, R.id.LblUserName));
        assertEquals("3.2.0", text(zm, R.id.TxtServerVersion));
        assertEquals("1.0", text(zm, R.id.TxtAppVersion));
        // the offline menu is kept for a start without a network
        assertTrue(MenuCache.getInstance(zm).readCachedMenu().contains("Back online"));

        openMenuItem(zm, "Work orders");
        Activity screen = Launcher.next();
        assertTrue(screen instanceof DynamicActivity);
        assertEquals("WorkOrder/GetList", screen.getIntent().getStringExtra("ServicePath"));
        assertEquals("Work orders", screen.getIntent().getStringExtra("PageHeader"));

        openMenuItem(zm, "Settings");
        assertEquals(UserSettingsActivity.class.getName(), nextStartedIntent().getComponent().getClassName());
    }

    @Test
    public void logOutAsksThenSendsTheNotificationChoiceAndReturnsToLogin() throws Exception {
        ZenratroManagementActivity zm = signIn();
        deliverPushToken("device-logout");
        String token = AppSessionManager.getInstance(zm).getToken();

        openMenuItem(zm, "Log out");
        assertTrue(dialogText().contains(zm.getString(R.string.oturumu_kapatiyorsunuz)));
        answer(true);
        assertTrue(dialogText().contains(zm.getString(R.string.bildirim_izni_soru)));
        answer(true);

        Activity login = Launcher.next();
        assertTrue(login instanceof LoginActivity);
        assertFalse(AppSessionManager.getInstance(zm).isLoggedIn());
        assertEquals("", AppSessionManager.getInstance(zm).getToken());
        AppSessionManager.getInstance(zm).setToken(token);
        assertTrue(awaitNotificationStatus(server.baseUrl(), "device-logout", true));
    }

    @Test
    public void goesOfflineWithTheCachedMenuAndBackOnline() throws Exception {
        ZenratroManagementActivity zm = signIn();

        openMenuItem(zm, "Work offline");
        ZenratroManagementActivity offline = (ZenratroManagementActivity) Launcher.next();
        assertTrue(AppSessionManager.getInstance(offline).isOfflineMode());
        assertEquals("Work orders;Back online;Log out;", menuHeaders(offline));

        openMenuItem(offline, "Back online");
        ZenratroManagementActivity online = (ZenratroManagementActivity) Launcher.next();
        assertFalse(AppSessionManager.getInstance(online).isOfflineMode());
        waitUntil(() -> menuRows(online) == 13);
        assertEquals(13, menuRows(online));
    }

    @Test
    public void assetHistoryForATypedOrAScannedCode() throws Exception {
        AppSessionManager session = AppSessionManager.getInstance(RuntimeEnvironment.getApplication());
        LoginServerItem saved = session.getServerList().get(0);
        saved.BuiltInBarcodeReader = true;
        session.saveServerList(Collections.singletonList(saved));
        ZenratroManagementActivity zm = signIn();

        openMenuItem(zm, "Scan asset");
        MaterialDialog input = (MaterialDialog) ShadowDialog.getLatestDialog();
        input.getInputEditText().setText("P-101");
        input.getActionButton(DialogAction.POSITIVE).performClick();
        Activity typed = Launcher.next();
        assertTrue(typed instanceof DynamicActivity);
        assertEquals("P-101", typed.getIntent().getStringExtra("BarcodeData"));

        // the dashboard's tile, read with the camera: the scanner's result comes back to the screen
        tapRow(DashboardFragmentTest.tiles(zm), R.id.DashboardText, "Scan asset");
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEGATIVE).performClick();
        Intent scanner = nextStartedIntent();
        assertEquals(LoginQRCodeActivity.class.getName(), scanner.getComponent().getClassName());
        shadowOf(zm).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "C-201|Air compressor"));
        Activity scanned = Launcher.next();
        assertTrue(scanned instanceof DynamicActivity);
        assertEquals("Asset/GetAssetHistory", scanned.getIntent().getStringExtra("ServicePath"));
        assertEquals("C-201", scanned.getIntent().getStringExtra("BarcodeData"));
    }

    /** Back online with offline records not yet sent asks first; "no" stays offline. */
    @Test
    public void backOnlineAsksWhileUnsentRecordsRemain() throws Exception {
        ZenratroManagementActivity zm = signIn();
        openMenuItem(zm, "Work offline");
        ZenratroManagementActivity offline = (ZenratroManagementActivity) Launcher.next();
        OfflineDataStore store = new OfflineDataStore(offline);
        store.openDatabase();
        LocalServiceTabs record = new LocalServiceTabs();
        record.serviceId = -1;
        record.url = "WorkOrder/GetDetailForm";
        record.data = Collections.emptyList();
        record.changed = 1;
        record.whichModule = "WorkOrder";
        store.saveService(record, null);
        waitUntil(() -> !store.getAllServices().isEmpty());

        openMenuItem(offline, "Back online");
        assertTrue(dialogText().contains(offline.getString(R.string.unsynchronized_data_content)));
        answer(false);
        assertNull(nextStartedIntent());
        assertTrue(AppSessionManager.getInstance(offline).isOfflineMode());
        assertFalse(offline.isFinishing());
    }

    /**
     * A menu the server can't give falls back to a single log-out item; without a network, offline
     * mode builds the menu from the cached one; offline, log out goes straight to the login screen.
     */
    @Test
    public void menuFallbacksAndOfflineLogout() throws Exception {
        ZenratroManagementActivity zm = signIn();
        int closedPort;
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        AppSessionManager.getInstance(zm).setServerAddress("http://127.0.0.1:" + closedPort + "/");
        ZenratroManagementActivity failed = Robolectric.buildActivity(ZenratroManagementActivity.class).setup().get();
        waitUntil(() -> menuRows(failed) > 0);
        assertEquals(zm.getString(R.string.logout_header) + ";", menuHeaders(failed));

        AppSessionManager.getInstance(zm).setOfflineMode(true);
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        ZenratroManagementActivity cached = Robolectric.buildActivity(ZenratroManagementActivity.class).setup().get();
        assertEquals("Work orders;Back online;Log out;", menuHeaders(cached));

        openMenuItem(cached, "Log out");
        Intent login = nextStartedIntent();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(login.getBooleanExtra("isOffline", false));
        assertTrue(cached.isFinishing());
        assertFalse(AppSessionManager.getInstance(cached).isOfflineMode());
        assertNotNull(cached);
    }
}
