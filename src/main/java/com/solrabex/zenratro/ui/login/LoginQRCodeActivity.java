/*
 * Hosts a full-screen camera scanner for the server QR code, driving a zxing-android-embedded
 * CompoundBarcodeView through a CaptureManager. onCreate may switch the decoder to scan type 2,
 * then starts decoding. Each lifecycle callback is passed to the CaptureManager, so the camera
 * opens, pauses and is released along with the activity. The scan returns to the caller with the
 * SCAN_RESULT extra that LoginSettingsActivity reads.
 */
package com.solrabex.zenratro.ui.login;

import android.os.Bundle;
import android.view.KeyEvent;

import com.solrabex.beam.R;
import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.CompoundBarcodeView;
import com.journeyapps.barcodescanner.DefaultDecoderFactory;

import base.BaseActivity;

import app.zenratro.service.AppSessionManager;

/**
 * Sunucu qr kod okuma sayfası
 *
 */
public class LoginQRCodeActivity extends BaseActivity {

    private CompoundBarcodeView barcodeView;
    private CaptureManager captureManager;

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Zero animation resources turn off the transition when opening here and, in onPause, when
        // leaving.
        overridePendingTransition(0, 0);
        setContentView(R.layout.login_qrcode_activity);
        barcodeView = (CompoundBarcodeView) findViewById(R.id.zxing_barcode_scanner);
        //Negatif barkod okuma için tarama tipi ayarlanıyor
        boolean isNegativeBarcodeReady = getIntent().getBooleanExtra("isnegativebarcode", false);
        // The scan type changes when either the caller's extra or the stored session flag is set;
        // otherwise the view keeps its default decoder.
        if(isNegativeBarcodeReady || AppSessionManager.getInstance(this).isNegativeBarcodeReady()) {
            barcodeView.getBarcodeView().setDecoderFactory(new DefaultDecoderFactory(null, null, null, 2));
        }
        captureManager = new CaptureManager(this, barcodeView);
        // Reads the scan options from the launching intent and any saved state before decoding
        // starts.
        captureManager.initializeFromIntent(getIntent(), savedInstanceState);
        captureManager.decode();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        captureManager.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Keys that the scanner view consumes are not passed on to the activity.
        return barcodeView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        captureManager.onPause();
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        captureManager.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        captureManager.onSaveInstanceState(outState);
    }
}
