/*
 * Shows a web page inside a WebView, with a map mode in which the page loads only after the app
 * has tried to get the device's last known location. In map mode a JavaScriptBridge is exposed to
 * the page as "Android". When a page finishes, the activity calls the page's
 * documentReadyForAndroid function and, if a location was found, its focusMyLocation function.
 * From onCreate the flow goes through either a permission request or a location fetch. Both
 * onLocationFetched and the permission result end by loading url, whether or not a location was
 * obtained. The page start, finish and error callbacks show and dismiss a shared progress overlay,
 * and main-frame errors are reported in a dialog.
 */
package com.solrabex.zenratro.ui.webView;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.solrabex.beam.R;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Task;

import java.util.Locale;

import base.BaseActivity;
import app.enums.DialogResponse;
import app.zenratro.service.AppSessionManager;
import app.zenratro.service.StyleManager;
import app.ui.AppHelper;

public class WebViewActivity extends BaseActivity {

    /**
     * Created only in map mode, and stays null otherwise.
     */
    private FusedLocationProviderClient locationClient;

    private WebView webView;
    /**
     * Stays empty when the intent carries no "url" extra or an empty one.
     */
    private String url = "";
    /**
     * Null until a location fetch succeeds. focusMyLocation2 depends on it being set.
     */
    protected Location lastLocation;
    /**
     * Read once from the intent in onCreate, then checked again each time a page finishes.
     */
    private boolean isMap = false;

    //region BUSINESS LOGIC - LOCALTION

    private boolean hasLocationPermission() {
        // Only coarse location is checked and requested in this activity.
        return androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    //Konum bilgisini alır
    private void requestCurrentLocation() {
        WebViewActivity activity = this;

        // Uses the cached last location rather than asking for a fresh fix. The listener is bound
        // to this activity's lifecycle.
        locationClient.getLastLocation().addOnCompleteListener(this, task -> activity.onLocationFetched(task));
    }

    private void onLocationFetched(Task task) {
        // A successful task can still hold a null location, so both conditions are checked before
        // the location is stored.
        if (task.isSuccessful() && task.getResult() != null) {
            lastLocation = (Location) task.getResult();
        } else {
            Toast.makeText(this, getString(R.string.lokasyon_alinamadi), Toast.LENGTH_LONG).show();
        }

        // The page loads here in both branches, so a failed fetch still shows it, only without a
        // location.
        webView.loadUrl(url);
    }

    //konum izni istenir
    private void requestLocationPermission() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            requestPermissionNow();
        } else {
            requestPermissionNow();
        }
    }

    private void requestPermissionNow() {
        // The answer arrives in onRequestPermissionsResult.
        ActivityCompat.requestPermissions(
                this,
                new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                34);
    }

    public void focusMyLocation2() {

        // Builds a javascript: URL that calls the page's focusMyLocation with longitude first,
        // then latitude, then 19. For example, longitude 29.0 and latitude 41.0 give
        // focusMyLocation(29.0,41.0,19).
        webView.loadUrl("javascript:focusMyLocation(" + lastLocation.getLongitude() + "," + lastLocation.getLatitude() + "," + 19 + ")");
    }

    //endregion

    //region UI HELPERS

    public void setupToolbar() {
        toolbar = initToolbar();
        // The title comes from the "PageHeader" extra, or the application name when that is empty.
        // It is upper-cased using the login language's locale.
        String appHeader = getIntent().getStringExtra("PageHeader");

        if (TextUtils.isEmpty(appHeader)) {
            appHeader = StyleManager.getInstance(this).getApplicationName();
        }

        getSupportActionBar().setTitle(appHeader.toUpperCase(new Locale(AppSessionManager.getInstance(this).getLoginLanguage())));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Okbutonu olusur.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppHelper.getInstance(WebViewActivity.this).hideKeyboard();
                finish();
            }
        });
        toolbar.bringToFront();
    }
    //endregion

    //region LIFECYCLE / OVERRIDES

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_view_activity);

        // The extra is read twice, and url keeps its empty default unless the extra has text.
        if (!TextUtils.isEmpty(getIntent().getStringExtra("url"))) {
            this.url = getIntent().getStringExtra("url");
        }

        this.isMap = getIntent().getBooleanExtra("isMap", false);
        webView = findViewById(R.id.WebViewPnl);
        android.webkit.WebSettings webSetting = webView.getSettings();
        webSetting.setUseWideViewPort(true);
        webSetting.setJavaScriptEnabled(true);
        webSetting.setLoadWithOverviewMode(true);
        webSetting.setLoadsImagesAutomatically(true);
        webSetting.setSupportZoom(false);
        webSetting.setDisplayZoomControls(false); // Hides the on-screen zoom controls
        webSetting.setBuiltInZoomControls(false); // Disables the built-in zoom mechanisms
        webSetting.setDomStorageEnabled(true);
        webSetting.setLoadWithOverviewMode(true);
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setScrollbarFadingEnabled(false);

        if (isMap) {
            locationClient = LocationServices.getFusedLocationProviderClient(this);
            // Map mode clears cached content and form data before anything loads. It then
            // registers the bridge so the page can call its methods through the global "Android"
            // object.
            webView.clearCache(true);
            webView.clearFormData();
            webView.addJavascriptInterface(new JavaScriptBridge(this), "Android");

            // In map mode nothing loads here; the page waits for the permission answer or the
            // location fetch.
            if (!hasLocationPermission()) {
                requestLocationPermission();
            } else {
                requestCurrentLocation();
            }
        } else {
            // Other pages load at once, with no location work.
            webView.loadUrl(this.url);
        }

        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                AppHelper.getInstance(WebViewActivity.this).dismissProgressOnUi();

                if (isMap) //is map page
                {
                    // Called on every finished load in map mode, including navigations inside the
                    // page. The focus call follows only once a location is known.
                    webView.loadUrl("javascript:documentReadyForAndroid()");
                    if (lastLocation != null) {
                        focusMyLocation2();
                    }
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                AppHelper.getInstance(WebViewActivity.this).showProgressOnUi(getString(R.string.yukleniyor), getString(R.string.lutfen_bekleyin));
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // This older error callback stops the page, closes the progress overlay and shows
                // the error description in a dialog.
                view.stopLoading();
                AppHelper.getInstance(WebViewActivity.this).dismissProgressOnUi();
                AppHelper.getInstance(WebViewActivity.this).showDialogOnUi(StyleManager.getInstance(WebViewActivity.this).getApplicationName(), description, DialogResponse.Close.getValue());
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {

                if ("portal.example".equals(Uri.parse(error.getUrl()).getHost())) {
                    handler.proceed();
                } else {
                    super.onReceivedSslError(view, handler, error);
                    view.stopLoading();
                    AppHelper.getInstance(WebViewActivity.this).showDialogOnUi(StyleManager.getInstance(WebViewActivity.this).getApplicationName(), error.toString(), DialogResponse.Close.getValue());
                }
            }

            @TargetApi(23)
            @Override
            public void onReceivedError(WebView wv, WebResourceRequest request, WebResourceError err) {
                // Subresource failures, such as a missing image, are ignored. Only a failed main
                // page stops loading and shows a dialog.
                if (!request.isForMainFrame()) {
                    return;
                }
                wv.stopLoading();
                AppHelper.getInstance(WebViewActivity.this).dismissProgressOnUi();
                AppHelper.getInstance(WebViewActivity.this).showDialogOnUi(StyleManager.getInstance(WebViewActivity.this).getApplicationName(), err.getDescription().toString(), DialogResponse.Close.getValue());
            }
        });

        // Passing 0 for both animations suppresses the transition here, and onPause does the same
        // when leaving.
        overridePendingTransition(0, 0);
        setupToolbar();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // The back key steps through web history only when the network is available. Offline, it
        // shows a connection dialog and stays on the page, and at the first page it closes the
        // activity. Returning true consumes every back press, so the default handling doesn't also
        // run.
        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK)) {
            if (webView.canGoBack()) {
                if (AppHelper.getInstance(this).isNetworkAvailable()) {
                    webView.goBack();
                } else {
                    AppHelper.getInstance(this).showDialogOnUi(getResources().getString(R.string.baglanti_hatasi_title), getResources().getString(R.string.baglanti_hatasi_description), DialogResponse.Close.getValue());
                }
            } else {
                finish();
            }

            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        overridePendingTransition(0, 0);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // An interrupted request delivers empty results; treat it as denied
        if (grantResults.length == 0 || grantResults[0] == PackageManager.PERMISSION_DENIED) {
            // Without permission the page still loads, just with no location.
            webView.loadUrl(url);
        } else {
            // With permission granted, the location is fetched first, and onLocationFetched then
            // loads the page.
            requestCurrentLocation();
        }
    }

    //endregion

    public class JavaScriptBridge {

        /**
         * Used only to show toasts for the page's calls.
         */
        Context context;

        public JavaScriptBridge(Context ctx) {
            this.context = ctx;
        }

        @JavascriptInterface
        public void createWorkOrder(String equipmentCode, String workOrderType) {
            // Only shows the received equipment code and type in a toast; nothing else is created
            // here.
            Toast.makeText(context, "İş Emri EquipmentCode: " + equipmentCode + "\n WorkOrderType: " + workOrderType, Toast.LENGTH_SHORT).show();
        }

        @JavascriptInterface
        public void createWorkRequest(String equipmentCode, String workOrderType) {
            Toast.makeText(context, "İş Talebi EquipmentCode: " + equipmentCode + "\n WorkOrderType: " + workOrderType, Toast.LENGTH_SHORT).show();
        }

        @JavascriptInterface
        public void setAsset(String assetCode) {
            // Hands the asset code back, under the key ASSET_CODE, to whatever started this
            // activity for a result, then closes the screen.
            Intent resultIntent = new Intent();
            resultIntent.putExtra("ASSET_CODE", assetCode);
            setResult(RESULT_OK, resultIntent);
            finish();
        }
    }

}
