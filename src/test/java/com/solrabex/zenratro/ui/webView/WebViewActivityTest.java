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

import app.zenratro.callback.ApiCallback2;
import app.zenratro.service.AppSessionManager;
import app.zenratro.service.ZenratroService;
import com.solrabex.zenratro.restApi.models.boysController.BoysController;
import com.solrabex.zenratro.restApi.models.results.AddOrUpdateResultModel;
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

    /** Rule: the map page lists the server's Asset records, one the app saved there too. */
    @Test
    public void assetMapListsTheServersAssets() throws Exception {
        ZenratroManagementActivity zm = MainScreenSteps.signIn("demo", "demo123");
        BoysController form = new com.google.gson.Gson().fromJson("{\"Tabs\":[{\"Areas\":[{\"Type\":1,\"Fields\":[[{\"Name\":\"Code\",\"ControlType\":2,"
                + "\"Control\":{\"Value\":\"P-102\"}},{\"Name\":\"Name\",\"ControlType\":2,\"Control\":{\"Value\":\"Dosing pump\"}}]]}]}]}", BoysController.class);
        form.token = AppSessionManager.getInstance(zm).getToken();
        boolean[] saved = {false};
        ZenratroService.getInstance(zm).saveRecord("Asset", form, new ApiCallback2<AddOrUpdateResultModel>(zm) {
            @Override
            public void onSuccess(AddOrUpdateResultModel result) {
                saved[0] = true;
            }
        });
        MainScreenSteps.waitUntil(() -> saved[0]);
        String page = new String(new java.net.URL(server.baseUrl() + "Content/asset-map.html").openStream().readAllBytes(), "UTF-8");
        assertTrue(page, page.contains("<li onclick=\"Android.setAsset('C-201')\">C-201 Air compressor: 41.0090, 28.9790</li>"));
        assertTrue(page, page.contains("<li onclick=\"Android.setAsset('P-102')\">P-102 Dosing pump</li>"));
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
