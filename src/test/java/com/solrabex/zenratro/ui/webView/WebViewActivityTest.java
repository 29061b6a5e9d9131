/*
 * Follows the dashboard's asset-map tile from start to finish, playing both sides of the embedded
 * page. After sign-in, the test plays the host: it refuses the location permission and checks
 * which page the WebView loads. It then plays the page by calling the bridge object registered as
 * "Android", and hands the map's result back to the main screen to see which screen that opens.
 * The steps depend on one another, so they must keep this order.
 */
package com.solrabex.zenratro.ui.webView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.webkit.WebView;

import com.solrabex.beam.R;
import com.solrabex.zenratro.ServerTestBase;
import com.solrabex.zenratro.Launcher;
import com.solrabex.zenratro.ui.dynamic.DynamicActivity;
import com.solrabex.zenratro.ui.zenratro.ZenratroManagementActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import dashboard.DashboardFragmentTest;

/** The asset map from the dashboard, whose picked asset opens its history. */
@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest extends ServerTestBase {

    @Test
    public void assetMapHandsThePickedAssetToItsHistory() throws Exception {
        ZenratroManagementActivity zm = Launcher.signIn("demo", "demo123");
        tap(rowWith(DashboardFragmentTest.tiles(zm), "Asset map"));
        WebViewActivity map = (WebViewActivity) Launcher.next();
        WebView page = map.findViewById(R.id.WebViewPnl);

        // the host's part: the user refuses the location, so the page opens without it
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, shadowOf(map).getLastRequestedPermission().requestedPermissions[0]);
        // The test delivers the refusal through the activity's own callback, as Android would
        // after the dialog. The loaded URL is checked only after this, so it shows that the page
        // still opens without the location.
        map.onRequestPermissionsResult(34, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(server.baseUrl() + "Content/asset-map.html", shadowOf(page).getLastLoadedUrl());

        // the page's part: a tap on an asset calls Android.setAsset
        ((WebViewActivity.JavaScriptBridge) shadowOf(page).getJavascriptInterface("Android")).setAsset("C-201");
        // Picking an asset ends the map screen; the chosen code travels only in the result it
        // sets.
        assertTrue(map.isFinishing());
        // Robolectric does not pass a finished activity's result back to its caller on its own.
        // receiveResult gives the main screen the map's result code and intent as onActivityResult
        // would, keyed by the intent that started the map.
        shadowOf(zm).receiveResult(map.getIntent(), shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());

        Activity history = Launcher.next();
        assertTrue(history instanceof DynamicActivity);
        // The main screen turns the picked code into a history screen: the service path chooses
        // the list and BarcodeData carries the code, here C-201.
        assertEquals("Asset/GetAssetHistory", history.getIntent().getStringExtra("ServicePath"));
        assertEquals("C-201", history.getIntent().getStringExtra("BarcodeData"));
    }
}
