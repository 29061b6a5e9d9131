package com.solrabex.zenratro.ui.webView;

import static com.solrabex.zenratro.ui.zenratro.MainScreenSteps.nextStartedIntent;
import static com.solrabex.zenratro.ui.zenratro.MainScreenSteps.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.webkit.WebView;

import com.solrabex.beam.R;
import com.solrabex.zenratro.ServerTestBase;
import com.solrabex.zenratro.Launcher;
import com.solrabex.zenratro.ui.dynamic.DynamicActivity;
import com.solrabex.zenratro.ui.zenratro.MainScreenSteps;
import com.solrabex.zenratro.ui.zenratro.ZenratroManagementActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import dashboard.DashboardFragmentTest;

/** Web pages: the asset map from the dashboard, whose picked asset opens its history; a plain page. */
@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest extends ServerTestBase {

    @Test
    public void assetMapHandsThePickedAssetToItsHistory() throws Exception {
        ZenratroManagementActivity zm = MainScreenSteps.signIn("demo", "demo123");
        tapRow(DashboardFragmentTest.tiles(zm), R.id.DashboardText, "Asset map");
        Intent opened = nextStartedIntent();
        WebViewActivity map = Robolectric.buildActivity(WebViewActivity.class, opened).setup().get();
        WebView page = map.findViewById(R.id.WebViewPnl);

        // the host's part: the user refuses the location, so the page opens without it
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, shadowOf(map).getLastRequestedPermission().requestedPermissions[0]);
        map.onRequestPermissionsResult(34, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(server.baseUrl() + "Content/asset-map.html", shadowOf(page).getLastLoadedUrl());

        // the page's part: a tap on an asset calls Android.setAsset
        ((WebViewActivity.JavaScriptBridge) shadowOf(page).getJavascriptInterface("Android")).setAsset("C-201");
        assertTrue(map.isFinishing());
        shadowOf(zm).receiveResult(opened, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());

        Activity history = Launcher.next();
        assertTrue(history instanceof DynamicActivity);
        assertEquals("Asset/GetAssetHistory", history.getIntent().getStringExtra("ServicePath"));
        assertEquals("C-201", history.getIntent().getStringExtra("BarcodeData"));
    }

    /** A plain page opens at once under its header, with no bridge. */
    @Test
    public void plainPageOpensAtOnce() {
        String url = server.baseUrl() + "Content/asset-map.html";
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class,
                new Intent().putExtra("url", url).putExtra("PageHeader", "Manual")).setup().get();
        WebView web = page.findViewById(R.id.WebViewPnl);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        assertNull(shadowOf(web).getJavascriptInterface("Android"));
        assertEquals("MANUAL", String.valueOf(page.getSupportActionBar().getTitle()));
    }
}
