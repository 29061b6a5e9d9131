/*
 * Adds or edits one entry of the stored login server list. Input comes from typing, the demo
 * button or a scanned QR code. Save goes through checkDuplicateAddress and then the Saripaar
 * validator, whose success calls submitServer. submitServer checks the URL and, for https, asks
 * the licence service through fetchLicenceServer whether to pin the server's public key; http
 * addresses are saved without pinning. The progressDialog field is shared along this path: a
 * progress dialog is shown first and is later replaced by a warning or by the success dialog,
 * whose OK button closes the screen.
 */
package com.solrabex.zenratro.ui.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.solrabex.beam.R;
import com.solrabex.zenratro.models.LoginServerItem;
import com.solrabex.zenratro.models.ScanServerDetail;
import com.solrabex.zenratro.restApi.models.results.LicanceServerResult;
import com.solrabex.zenratro.restApi.parameters.LicanceServerParameters;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.mobsandgeeks.saripaar.ValidationError;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.NotEmpty;

import java.util.List;

import base.BaseActivity;

import mehdi.sakout.fancybuttons.FancyButton;

import app.dialog.CustomAlertDialog;

import app.enums.AlertType;

import app.zenratro.service.RequestBuilderFactory;
import app.zenratro.service.StyleManager;
import app.zenratro.service.AppSessionManager;

import app.zenratro.callback.ApiCallback2;

/**
 * Sunucu ayarları sayfası
 *
 */
public class LoginSettingsActivity extends BaseActivity implements Validator.ValidationListener {
    /**
     * Saripaar checks these three inputs on validate(); a blank one goes to onValidationFailed
     * instead of submitServer.
     */
    @NotEmpty(messageResId = R.string.not_empty)
    private EditText serverAddressInput;
    @NotEmpty(messageResId = R.string.not_empty)
    private EditText serverNickInput;
    @NotEmpty(messageResId = R.string.not_empty)
    private EditText instanceNameInput;
    private Validator validator;
    private LoginServerItem serverItem;
    /**
     * -1 means a new server; any other value is the stored list index this screen edits, read in
     * onCreate and passed on to saveServer.
     */
    private int listPosition;
    private CheckBox builtInBarcodeCheckBox;
    private CheckBox negativeBarcodeCheckBox;
    private FancyButton qrCodeButton;
    private FancyButton saveButton;
    private FancyButton demoSaveButton;
    private CustomAlertDialog progressDialog;
    /**
     * Holds the negative barcode choice, which the checkbox only mirrors; it is sent to the
     * scanner and saved against the server address.
     */
    private boolean negativeBarcode = false;

    private void saveServer(String serverAddress, boolean isSSLPinning, String publicKey) {
        if (!serverAddress.substring(serverAddress.length() - 1)
                .equals("/")) {
            serverAddress = serverAddress + "/";
        }
        LoginServerItem loginServerItem = new LoginServerItem();
        loginServerItem.ServerAddress = serverAddress;
        loginServerItem.ServerName = serverNickInput.getText().toString().trim();
        loginServerItem.InstanceName = instanceNameInput.getText().toString().trim();
        loginServerItem.BuiltInBarcodeReader = builtInBarcodeCheckBox.isChecked();
        loginServerItem.isSSLPinning = isSSLPinning;
        loginServerItem.SSLPublicKey = publicKey;
        // The flag is stored under the slash-terminated address, the same form that is saved in
        // the entry.
        AppSessionManager.getInstance(this).setBarcodeReadyFlag(loginServerItem.ServerAddress, negativeBarcode);
        AppSessionManager.getInstance(this).saveServer(loginServerItem, listPosition);
        runOnUiThread(this::showSaveSuccess);
    }

    private void fetchLicenceServer(String serverAddress) {
        LicanceServerParameters licanceServerParameters = new LicanceServerParameters();
        String apiServer = serverAddressInput.getText().toString();
        if (apiServer.endsWith("/")) {
            apiServer = apiServer.substring(0, apiServer.length() - 1);
        }
        licanceServerParameters.apiServerAddress = apiServer;
        licanceServerParameters.oSType = 1;
        // The progress dialog of submitServer; a saved server replaces the field with the success dialog.
        CustomAlertDialog progress = progressDialog;
        AppSessionManager.getInstance(this).checkLicense(licanceServerParameters, new ApiCallback2<LicanceServerResult>(this) {
            @Override
            public void onError(Integer code, String message, boolean werror) {
                super.onError(code, message, werror);
                progressDialog.dismiss();
            }

            @Override
            public void onSuccess(LicanceServerResult licanceServerResult) {
                if (licanceServerResult.status == 1) {
                    //Pinned mode
                    saveServer(serverAddress, true, licanceServerResult.pk);
                } else if (licanceServerResult.status == 0) {
                    //Nonpinned mode
                    saveServer(serverAddress, false, "");
                }
            }
            @Override
            public void onComplete() {
                // Any other status or an empty answer saves nothing either: the progress closes.
                progress.dismiss();
            }
        });
    }

    /**
     * When editing, the inputs and the built-in reader box are filled from the stored item, but
     * the negative flag comes from the session, not from the item. Tapping a whole row layout
     * toggles its checkbox.
     */
    private void initViews(Bundle savedInstanceState) {
        qrCodeButton = (FancyButton) findViewById(R.id.ButtonQRCode);
        saveButton = (FancyButton) findViewById(R.id.ButtonSave);
        demoSaveButton = (FancyButton) findViewById(R.id.ButtonDemoSave);
        LinearLayout builtInBarcodeLayout = (LinearLayout) findViewById(R.id.PnlBuiltInBarcodeReader);
        LinearLayout negavtiveLayout = (LinearLayout) findViewById(R.id.PnlBuiltInBarcodeNegativeReady);
        builtInBarcodeCheckBox = (CheckBox) findViewById(R.id.ChkBuiltInBarcodeReader);
        negativeBarcodeCheckBox = (CheckBox) findViewById(R.id.ChkBuiltInBarcodeNegativeReader);
        serverAddressInput = (EditText) findViewById(R.id.TxtServerAddress);
        serverNickInput = (EditText) findViewById(R.id.TxtServerNick);
        instanceNameInput = (EditText) findViewById(R.id.TxtInstanceName);
        if (serverItem != null) {
            serverAddressInput.setText(serverItem.ServerAddress);
            serverNickInput.setText(serverItem.ServerName);
            instanceNameInput.setText(serverItem.InstanceName);
            builtInBarcodeCheckBox.setChecked(serverItem.BuiltInBarcodeReader);
            negativeBarcode = AppSessionManager.getInstance(this).isNegativeBarcodeReady();
            negativeBarcodeCheckBox.setChecked(negativeBarcode);
        }
        qrCodeButton.setOnClickListener(this::openQRCodeScanner);
        saveButton.setOnClickListener(this::onSaveClick);
        demoSaveButton.setOnClickListener(this::onDemoSaveClick);
        builtInBarcodeLayout.setOnClickListener(this::toggleBuiltInReader);
        negavtiveLayout.setOnClickListener(this::toggleNegativeReader);
    }

    private boolean checkDuplicateAddress(String address) {
        boolean isDublicateAddress = false;
        if (listPosition == -1) {
            if (!TextUtils.isEmpty(address)) {
                for (LoginServerItem item : AppSessionManager.getInstance(this).getServerList()) {
                    if (item.ServerAddress.equals(address) || item.ServerAddress.equals(address + "/")) {
                        isDublicateAddress = true;
                        break;
                    }
                }
                if (isDublicateAddress) {
                    RequestBuilderFactory.getInstance(this).createByCodes(getString(R.string.app_name), getString(R.string.address_already_added), AlertType.WARNING, false, false, true)
                            .setPositiveButtonRes(R.string.tamam, this::dismissDialogAndFinish)
                            .show();
                }
            }
        }
        return !isDublicateAddress;
    }

    private void dismissDialogAndExit(CustomAlertDialog dialog) {
        dialog.dismiss();
        finish();
    }

    /**
     * Swaps the progress dialog for the success dialog in the same field; its OK button dismisses
     * it and finishes the activity.
     */
    private void showSaveSuccess() {
        progressDialog.dismiss();
        progressDialog = RequestBuilderFactory.getInstance(this).createByCodes(StyleManager.getInstance(this).getApplicationName(), getString(R.string.ayarlariniz_basari_ile_kaydedildi), AlertType.SUCCESS, false, false, true);
        progressDialog.setPositiveButton(getString(R.string.tamam), this::dismissDialogAndExit)
                .show();
    }

    /**
     * Request code 0 is the one onActivityResult checks; the current negative flag selects the
     * scanner's decoder.
     */
    private void openQRCodeScanner(View v) {
        Intent qrCodeIntent = new Intent(this, LoginQRCodeActivity.class);
        qrCodeIntent.putExtra("isnegativebarcode", negativeBarcode);
        startActivityForResult(qrCodeIntent, 0);
    }

    private void onSaveClick(View v) {
        if(checkDuplicateAddress(serverAddressInput.getText().toString())) {
            validator.validate();
        }
    }

    /**
     * The duplicate check uses the demo address before the fields are filled; the normal
     * validation path then saves it.
     */
    private void onDemoSaveClick(View v) {
        if(checkDuplicateAddress(getString(R.string.demo_server_address))) {
            serverAddressInput.setText(getString(R.string.demo_server_address));
            serverNickInput.setText(getString(R.string.demo_server_nick));
            instanceNameInput.setText(getString(R.string.demo_server_instance));
            validator.validate();
        }
    }

    private void toggleBuiltInReader(View v) {
        builtInBarcodeCheckBox.setChecked(!builtInBarcodeCheckBox.isChecked());
    }

    private void toggleNegativeReader(View v) {
        negativeBarcode = !negativeBarcode;
        negativeBarcodeCheckBox.setChecked(negativeBarcode);
    }

    private void dismissDialogAndFinish(CustomAlertDialog dialog) {
        dialog.dismiss();
        finish();
    }

    private void onBackClick(View v) {
        finish();
    }

    /**
     * The progress dialog is shown before the URL check so that either outcome can replace it. A
     * valid address gets a trailing slash: https goes to the licence check and the progress stays
     * open until its callback, while http is saved at once without pinning. An invalid address
     * swaps the progress for a warning.
     */
    private void submitServer() {
        String serverAddress = serverAddressInput.getText()
                .toString();
        progressDialog = RequestBuilderFactory.getInstance(this).createByCodes(StyleManager.getInstance(this).getApplicationName(), getString(R.string.yukleniyor), AlertType.PROGRESS, false, false, true);
        progressDialog.show();
        if (URLUtil.isValidUrl(serverAddress)) {
            if (!serverAddress.substring(serverAddress.length() - 1)
                    .equals("/")) {
                serverAddress = serverAddress + "/";
            }
            //Eğer https ise lisans sunucuna bağlanıyoruz.
            if (URLUtil.isHttpsUrl(serverAddress)) {
                fetchLicenceServer(serverAddress);
            }
            //Eğer http ise direkt kaydet
            else {
                saveServer(serverAddress, false, "");
            }
        } else {
            progressDialog.dismiss();
            progressDialog = RequestBuilderFactory.getInstance(this).createByCodes(StyleManager.getInstance(this).getApplicationName(), getString(R.string.sunucu_adresi_uygun_degil), AlertType.WARNING, false, false, true);
            progressDialog.setPositiveButton(getString(R.string.tamam), CustomAlertDialog::dismiss)
                    .show();
        }
    }

    private void setupToolbar() {
        toolbar = initToolbar();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getResources()
                .getString(R.string.ayarlar));
        toolbar.setNavigationOnClickListener(this::onBackClick);
    }

    /**
     * Handles the scanner result for request code 0; a cancelled scan does nothing. The code must
     * be JSON for ScanServerDetail with a valid URL and a non-empty name, or a warning shows the
     * scanned text. The name fills both nickname and instance, and after the duplicate check the
     * entry is submitted directly, skipping the validator.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == 0) {
            if (resultCode == Activity.RESULT_OK) {
                String scanResult = intent.getStringExtra("SCAN_RESULT");
                if (!TextUtils.isEmpty(scanResult)) {
                    Gson gson = new Gson();
                    ScanServerDetail scanServerDetail;
                    try {
                        scanServerDetail = gson.fromJson(scanResult, ScanServerDetail.class);
                    } catch (JsonSyntaxException e) {
                        //Okunan kod sunucu bilgisi değilse uyarı gösterilir
                        scanServerDetail = null;
                    }
                    if (scanServerDetail == null || !URLUtil.isValidUrl(scanServerDetail.serverAddress) || TextUtils.isEmpty(scanServerDetail.serverName)) {
                        RequestBuilderFactory.getInstance(this).createByCodes(StyleManager.getInstance(this).getApplicationName(), getString(R.string.sunucu_adresi_uygun_degil) + scanResult, AlertType.WARNING, false, false, true)
                                .setPositiveButton(getString(R.string.tamam), CustomAlertDialog::dismiss)
                                .show();
                    } else {
                        serverAddressInput.setText(scanServerDetail.serverAddress);
                        serverNickInput.setText(scanServerDetail.serverName);
                        instanceNameInput.setText(scanServerDetail.serverName);
                        if (checkDuplicateAddress(scanServerDetail.serverAddress)) {
                            onValidationSucceeded();
                        }
                    }
                } else {
                    // An OK result with no text gives only a toast.
                    Toast.makeText(this, R.string.sunucu_adresi_uygun_degil, Toast.LENGTH_LONG)
                            .show();
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_settings_activity);
        validator = new Validator(this);
        validator.setValidationListener(this);
        // No extra means a new server; the item is loaded only for an index of 0 or more.
        listPosition = getIntent().getIntExtra("ListPosition", -1);
        if (listPosition > -1) {
            serverItem = AppSessionManager.getInstance(this)
                    .getServerItem(listPosition);
        }
        setupToolbar();
        initViews(savedInstanceState);
    }

    /**
     * Inputs show the message inline; an error on any other view becomes a toast.
     */
    @Override
    public void onValidationFailed(List<ValidationError> errors) {
        for (ValidationError error : errors) {
            View view = error.getView();
            String message = error.getCollatedErrorMessage(this);
            if (view instanceof EditText) {
                ((EditText) view).setError(message);
            } else {
                Toast.makeText(this, message, Toast.LENGTH_LONG)
                        .show();
            }
        }
    }

    @Override
    public void onValidationSucceeded() {
        submitServer();
    }
}
