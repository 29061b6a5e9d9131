/*
 * Runs the login screen. A saved server list fills the server spinner, and picking a server stores
 * its connection settings and loads that server's companies and languages; loading companies then
 * fetches the application style that colors the screen. Logging in either calls the remote login
 * with the selected company's id or, in offline mode, checks credentials in a local database, and
 * a success stores session values and opens the management screen. A Google sign-in result feeds
 * its email and ID token through the same login path. Most actions first check connectivity and
 * swap the form for a no-connection panel, and a one-second click guard drops repeated taps.
 */
package com.solrabex.zenratro.ui.login;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import br.com.zbra.androidlinq.Linq;

import com.solrabex.beam.R;
import com.solrabex.zenratro.models.LoginServerItem;
import com.solrabex.zenratro.restApi.models.PushNotificationReceiveItem;
import com.solrabex.zenratro.restApi.models.login.TextValue;
import com.solrabex.zenratro.restApi.models.login.UserLoginResult;
import com.solrabex.zenratro.restApi.models.results.ForgotMyPasswordResult;
import com.solrabex.zenratro.restApi.models.results.GetApplicationStyleResult;
import com.solrabex.zenratro.ui.zenratro.ZenratroManagementActivity;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.gson.Gson;
import com.kyleduo.switchbutton.SwitchButton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import base.BaseActivity;

import mehdi.sakout.fancybuttons.FancyButton;

import app.dialog.CustomAlertDialog;
import app.dialog.SelectionSheet;
import app.dialog.SheetItem;

import app.enums.AlertType;
import app.enums.DialogResponse;
import app.enums.MapProvider;

import app.ui.AlertConfig;
import app.ui.AppHelper;

import app.zenratro.service.AppSessionManager;
import app.zenratro.service.PushRegistrationManager;
import app.zenratro.service.RequestBuilderFactory;
import app.zenratro.service.StyleManager;

import app.offline.OfflineDataStore;

import app.zenratro.callback.ApiCallback2;

/**
 * Keeps screen state that the spinner listeners, network callbacks and click handlers share, so
 * the order in which those callbacks fire decides what each one sees.
 */
public class LoginActivity extends BaseActivity {

    /**
     * Holds the server names shown in the server spinner, in the order of the saved server list.
     * It is built only when that list is non-empty, and the code that selects or looks up servers
     * reads positions from it.
     */
    private ArrayAdapter<String> serverAdapter;
    /**
     * Stays null until the first successful company load and is replaced on each later one. Its
     * count decides whether the sync button is shown.
     */
    private ArrayAdapter<String> companyAdapter;
    /**
     * Maps each company's display text to the numeric id sent with login and forgot-password
     * requests. Entries are only ever added, so names from an earlier load stay in the map.
     */
    private HashMap<String, Integer> companyIdsByName = new HashMap<>();
    /**
     * Maps each company's display text to its authentication mode. The company spinner compares
     * this value with the Google provider value to choose between the Google button and the
     * password form.
     */
    private HashMap<String, Integer> companyGoogleModes = new HashMap<>();
    /**
     * A value of -1 means no language has been resolved yet. The picker, populateLanguages and
     * tryAutoLogin set it, and indexOf gives -1 again when no item matched.
     */
    private int selectedLanguageIndex = -1;
    private List<SheetItem> languageItems = new ArrayList<>();
    /**
     * Filled by tryAutoLogin from stored push data. While it is set with a positive companyId,
     * loadCompanies saves the matching company name so that company gets preselected.
     */
    private PushNotificationReceiveItem pushNotificationItem = null;
    private final AppSessionManager appPreferences = AppSessionManager.getInstance(LoginActivity.this);
    /**
     * Read from the launching intent. When true, the no-connection panel is suppressed and the
     * controls that need the network are hidden.
     */
    private Boolean isOffline = false;

    // region View references
    private LinearLayout languagePanel;
    private LinearLayout loginPanel;
    private Spinner serverSpinner;
    private Spinner companySpinner;
    private EditText userNameField;
    private EditText passwordField;
    private SwitchButton rememberMeSwitch;
    private FancyButton loginButton;
    private FancyButton googleSignInButton;
    private FancyButton settingsButton;
    private FancyButton syncButton;
    private FancyButton forgotPasswordButton;

    private TextView rememberMeLabel;
    private GoogleSignInClient googleSignInClient;
    private GoogleSignInAccount googleSignInAccount;
    // endregion

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The same zoom animation pair is applied on create, pause and restart, so every move to
        // or from this screen looks the same.
        overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);

        setContentView(R.layout.login_activity);
        Intent intent = getIntent();
        // Defaults to false when the launching intent carries no such extra.
        isOffline = intent.getBooleanExtra("isOffline",false);

        // The session manager's offline mode and offline error flag both take this value before
        // initViews runs, because initViews and bindButtons branch on the stored offline mode.
        AppSessionManager.getInstance(this).setOfflineMode(isOffline);
        AppSessionManager.getInstance(this).setOfflineError(isOffline);

        // Needs the layout set above, because every view is found by id inside it.
        initViews();

    }

    @Override
    public void onBackPressed() {
        // Back sends the user to the home screen instead of running the default back handling, so
        // this activity is never finished by the back key.
        Intent a = new Intent(Intent.ACTION_MAIN);
        a.addCategory(Intent.CATEGORY_HOME);
        startActivity(a);
    }

    @Override
    protected void onPause() {
        super.onPause();
        overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
    }

    @Override
    protected void onRestart() {
        // Each time the activity comes back to the foreground it checks connectivity again and,
        // unless offline mode is on, rebuilds the server spinner from the stored list.
        super.onRestart();
        updateOfflineVisibility();
        overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);

        if(!AppSessionManager.getInstance(LoginActivity.this).isOfflineMode())
            loadServerList();
    }

    private void updateOfflineVisibility() {
        // Offline mode is opened exactly when there is no connection (Splash, main screen), so it
        // keeps the login form.
        boolean noConnection = hasNoConnection() && !isOffline;

        View loginContent = findViewById(R.id.login_content_activity);

        View offlinePanel = findViewById(R.id.login_super_content);
        offlinePanel.setVisibility(noConnection ? View.VISIBLE : View.GONE);
        loginContent.setVisibility(noConnection ? View.GONE : View.VISIBLE);
    }

    private void initViews() {
        // Runs first so the screen matches connectivity before any views are wired.
        updateOfflineVisibility();
        
        loginPanel = findViewById(R.id.PnlLogin);
        serverSpinner = findViewById(R.id.CmbServers);
        companySpinner = findViewById(R.id.CmbCompanyId);

        languagePanel = findViewById(R.id.pnlLanguage);
        // A tap on the language row opens the language selection sheet.
        languagePanel.setOnClickListener(this::showLanguagePicker);

        serverSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, android.view.View view, int i, long l) {
                // Matches on the name shown at the chosen position; if two servers share a name,
                // the first one in the stored list wins.
                LoginServerItem selectedItem = Linq.stream(appPreferences.getServerList())
                        .where(m -> m.ServerName.equals(serverAdapter.getItem(i)))
                        .select(m -> m)
                        .firstOrNull();

                if (selectedItem != null) {
                    // Every connection setting of the chosen server is stored before the loads
                    // below, because loadCompanies, loadLanguages and later login calls read the
                    // address and instance back from the session manager.
                    appPreferences.setServerAddress(selectedItem.ServerAddress);
                    appPreferences.setInstanceName(selectedItem.InstanceName);
                    appPreferences.setSslPinging(selectedItem.isSSLPinning);
                    appPreferences.setSslPublicKey(selectedItem.SSLPublicKey);
                    appPreferences.setBuiltInBarcodeReader(selectedItem.BuiltInBarcodeReader);
                    // Each server selection starts two network loads: companies, which also chains
                    // the style fetch, and languages.
                    loadCompanies(selectedItem.InstanceName);

                    loadLanguages(selectedItem.InstanceName);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        companySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The company's display name, not its numeric id, is what gets stored as the
                // company preference, and applyCompanyAdapter later finds the position by that
                // name.
                String selection = companySpinner.getSelectedItem().toString();

                appPreferences.setCompanyId(selection);

                // A company in Google mode hides the username and password panel and shows only
                // the Google button; any other mode does the reverse.
                if(companyGoogleModes.get(selection).equals(MapProvider.Google.getValue())) {
                    googleSignInButton.setVisibility(View.VISIBLE);
                    loginPanel.setVisibility(View.GONE);
                } else {
                    googleSignInButton.setVisibility(View.GONE);
                    loginPanel.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        userNameField = findViewById(R.id.TxtUserName);
        passwordField = findViewById(R.id.TxtPassword);
        rememberMeSwitch = findViewById(R.id.ChkRememberMe);
        // With remember-me off, the stored username and password are blanked here, so nothing from
        // an earlier session stays on the device.
        boolean rememberMe = appPreferences.getRememberMe();
        if (rememberMe) {
            userNameField.setText(appPreferences.getUsername());
        } else {
            appPreferences.setUsername("");
            appPreferences.setPassword("");
        }
        rememberMeSwitch.setChecked(rememberMe);
        // Buttons are bound before the address check below, so they stay wired even when that
        // check returns early.
        bindButtons();

        // An invalid stored server address stops setup here: the server list is not loaded and no
        // style is applied. The warning that leads to the settings screen is shown only while a
        // connection exists.
        if (!URLUtil.isValidUrl(appPreferences.getServerAddress())) {
            if(!hasNoConnection())
                RequestBuilderFactory.getInstance(LoginActivity.this)
                    .createByCodes(
                        getString(R.string.sunucu_adresi_uygun_degil),
                        getString(R.string.ayarlar_sayfasina_yonlendiriliyorsunuz),
                        AlertType.WARNING,
                        false,
                        false,
                        true
                    )
                    .setPositiveButton(getString(R.string.tamam), this::openLoginSettings)
                    .show();
            return;
        }
        // Offline mode needs neither server nor company, so both spinners are hidden instead of
        // being filled.
        if(!AppSessionManager.getInstance(LoginActivity.this).isOfflineMode())
            loadServerList();
        else {
            companySpinner.setVisibility(View.GONE);
            serverSpinner.setVisibility(View.GONE);
        }

        // The offline branch hides every network-bound control and uses the offline background.
        // The online branch applies the style saved by the last successful style fetch, or the
        // built-in colors.
        if(isOffline) {
            settingsButton.setVisibility(View.GONE);
            syncButton.setVisibility(View.GONE);
            serverSpinner.setVisibility(View.GONE);
            companySpinner.setVisibility(View.GONE);
            googleSignInButton.setVisibility(View.GONE);
            languagePanel.setVisibility(View.GONE);
            applyOnlineLogo();
        } else {
            applyFallbackStyle();
        }
    }

    private void bindButtons() {
        loginButton = findViewById(R.id.ButtonLogin);
        loginButton.setOnClickListener(this::onLoginClick);

        googleSignInButton = findViewById(R.id.ButtonGoogleSignIn);
        // The ID token is requested for the configured server client id; after sign-in that token
        // goes into the password field and is sent as the password.
        GoogleSignInOptions googleSignInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.server_client_id))
                .requestEmail().build();
        // The client is created once here and reused by every Google button tap.
        googleSignInClient = GoogleSignIn.getClient(LoginActivity.this,googleSignInOptions);
        googleSignInButton.setOnClickListener(this::onGoogleSignInClick);

        settingsButton = findViewById(R.id.ButtonSetting);
        settingsButton.setOnClickListener(this::onServerListClick);

        syncButton = findViewById(R.id.ButtonSync);
        syncButton.setOnClickListener(this::onSyncClick);

        forgotPasswordButton = findViewById(R.id.ForgotPassword);
        // Password recovery needs the server, so the button is hidden and left without a handler
        // in offline mode.
        if(!AppSessionManager.getInstance(LoginActivity.this).isOfflineMode()) {
            forgotPasswordButton.setVisibility(View.VISIBLE);
            forgotPasswordButton.setOnClickListener(this::onForgotPasswordClick);
        } else {
            forgotPasswordButton.setVisibility(View.GONE);
        }
    }

    // region Providers
    @Override
    public void onActivityResult(int i, int i2, Intent intent) {
        super.onActivityResult(i, i2, intent);
        // Request code 0 is the one onGoogleSignInClick uses. The result code is not checked,
        // because a cancelled or failed sign-in shows up as an exception from getResult.
        if (i == 0) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(intent);
            handleGoogleSignInResult(task);
        }
    }

    private void handleGoogleSignInResult(Task<GoogleSignInAccount> task) {
        try {
            // getResult throws ApiException when sign-in failed; the catch below logs the session
            // out and shows a short failure message.
            googleSignInAccount =  task.getResult(ApiException.class);
            if (googleSignInAccount != null) {
                userNameField.setText(googleSignInAccount.getEmail());
                passwordField.setText(googleSignInAccount.getIdToken());
                // The email and token are written to the visible fields and then read back out, so
                // the login call sees exactly what the fields hold, with the Google authentication
                // mode.
                performLogin(userNameField.getText().toString(), passwordField.getText().toString(), MapProvider.Google.getValue());
            }
        } catch (Exception e) {
            this.appPreferences.logout(true);
            Toast.makeText(this, getString(R.string.google_auth_failed), Toast.LENGTH_SHORT).show();
        }
    }
    // endregion
    
    // region Event handlers
    private void onLoginClick(View view) {
        // The connectivity check comes before the click guard, so a tap with no network only
        // switches to the offline panel and does not use up the one-second window.
        if(hasNoConnection() && !isOffline) {
            updateOfflineVisibility();
            return;
        }

        if (!isClickAllowed()) return;
        // Checks run in a fixed order: server and company (online only), username, password, then
        // server address. The first one that fails shows its warning and returns without logging
        // in.
        try {
            String serverAddress = this.appPreferences.getServerAddress();

            if (!this.isOffline) {
                if (this.serverSpinner.getSelectedItem().toString().length() < 1) {
                    RequestBuilderFactory.getInstance(this)
                            .createByCodes(
                                StyleManager.getInstance(this).getApplicationName(),
                                getString(R.string.sunucu_alani_zorunludur),
                                AlertType.WARNING,
                                false,
                                false,
                                true
                            )
                            .setPositiveButton(getString(R.string.tamam), sweetAlertDialog -> sweetAlertDialog.dismiss())
                            .show();
                    return;
                }
                if (this.companySpinner.getSelectedItem().toString().length() < 1) {
                    RequestBuilderFactory.getInstance(this)
                            .createByCodes(
                                StyleManager.getInstance(this).getApplicationName(),
                                getString(R.string.sirket_alani_zorunludur),
                                AlertType.WARNING,
                                false,
                                false,
                                true
                            )
                            .setPositiveButton(getString(R.string.tamam), sweetAlertDialog -> sweetAlertDialog.dismiss())
                            .show();
                    return;
                }
            }

            if (this.userNameField.getText().length() < 1) {
                RequestBuilderFactory.getInstance(this)
                    .createByCodes(
                        StyleManager.getInstance(this).getApplicationName(),
                        getString(R.string.kullanici_adi_alani_zorunludur),
                        AlertType.WARNING,
                        false,
                        false,
                        true
                    )
                    .setPositiveButton(getString(R.string.tamam), sweetAlertDialog -> sweetAlertDialog.dismiss())
                    .show();
                return;
            }

            if (this.passwordField.getText().length() < 1) {
                RequestBuilderFactory.getInstance(this)
                        .createByCodes(
                            StyleManager.getInstance(this).getApplicationName(),
                            getString(R.string.sifre_alani_zorunludur),
                            AlertType.WARNING,
                            false,
                            false,
                            true
                        )
                        .setPositiveButton(getString(R.string.tamam), sweetAlertDialog -> sweetAlertDialog.dismiss())
                        .show();
                return;
            }

            // The address is checked last and only online with a connection. Confirming this
            // warning closes it and opens the login settings screen.
            if (!URLUtil.isValidUrl(serverAddress) && !this.isOffline && !hasNoConnection()) {
                RequestBuilderFactory.getInstance(this)
                    .createByCodes(
                        this.getString(R.string.sunucu_adresi_uygun_degil),
                        this.getString(R.string.ayarlar_sayfasina_yonlendiriliyorsunuz),
                        AlertType.WARNING,
                        false,
                        false,
                        true
                    )
                    .setPositiveButton(
                        this.getString(R.string.tamam),
                        sweetAlertDialog -> this.openLoginSettingsFromDialog(sweetAlertDialog)
                    )
                    .show();
                return;
            }

            // A plain password login uses the default authentication mode, while the Google path
            // passes the Google mode.
            performLogin(this.userNameField.getText().toString(), this.passwordField.getText().toString(), MapProvider.Default.getValue());
        } catch (Exception ex) {
            // Any exception thrown during the checks or the login call closes a progress dialog
            // that may be open and shows the exception message under the connection-error title.
            AppHelper
                .getInstance(LoginActivity.this)
                .dismissProgressOnUi();

            AppHelper
                .getInstance(LoginActivity.this)
                .showDialogOnUi(
                    getResources().getString(R.string.baglanti_hatasi_title),
                    ex.getMessage(),
                    DialogResponse.Default.getValue()
                );
        }
    }

    private void onGoogleSignInClick(View view) {
        if(hasNoConnection()) {
            updateOfflineVisibility();
            return;
        }

        Intent signInIntent = googleSignInClient.getSignInIntent();
        // Request code 0 ties the result back to the check in onActivityResult.
        startActivityForResult(signInIntent, 0);
    }

    private void onServerListClick(View view) {
        if(hasNoConnection()) {
            updateOfflineVisibility();
            return;
        }

        // The server list screen opens at most once per click-guard window.
        if (isClickAllowed())
            startActivity(new Intent(LoginActivity.this, ServerListActivity.class));
    }

    private void onSyncClick(View view) {
        if(hasNoConnection()) {
            updateOfflineVisibility();
            return;
        }

        // Retries the company load for the instance already stored, which also fetches the style
        // again and updates the sync button.
        if (isClickAllowed())
            loadCompanies(AppSessionManager.getInstance(LoginActivity.this).getInstanceName());
    }

    private void onForgotPasswordClick(View view) {
        if(hasNoConnection()) {
            updateOfflineVisibility();
            return;
        }

        showForgotPasswordDialog();
    }

    private void onForgotPasswordSend(CustomAlertDialog dialog) {
        // An empty result from the dialog's input check shows a warning and sends nothing; the
        // same check is called again below to get the text that is sent.
        if (TextUtils.isEmpty(dialog.validateInput(getString(R.string.not_empty)))) {
            RequestBuilderFactory.getInstance(LoginActivity.this)
                .createFromParams(
                    new AlertConfig(
                        getString(R.string.app_name),
                        getString(R.string.user_code_not_found),
                        AlertType.WARNING,
                        false,
                        false,
                        true
                    )
                )
                .setPositiveButtonRes(
                    R.string.tamam,
                    Dialog::dismiss
                )
                .show();

            return;
        }

        AppHelper
            .getInstance(LoginActivity.this)
            .showProgressOnUi(
                getString(R.string.being_sent),
                getString(R.string.lutfen_bekleyin)
            );

        // 0 selects the email channel and 1 selects the other option of the dialog's radio pair.
        int sendMode = dialog.getEmailRadio().isChecked() ? 0 : 1;

        // The company id is taken from the name map using the spinner's current text, so a company
        // must be selected; showForgotPasswordDialog makes sure of that before this dialog can
        // send.
        AppSessionManager
            .getInstance(LoginActivity.this)
            .forgotPassword(
                AppSessionManager.getInstance(LoginActivity.this).getInstanceName(),
                dialog.validateInput(getString(R.string.not_empty)),
                sendMode,
                companyIdsByName.get(companySpinner.getSelectedItem().toString()),
                new ApiCallback2<ForgotMyPasswordResult>(LoginActivity.this) {
                    @Override
                    public void onComplete() {
                        // onComplete only closes the progress dialog, while onSuccess shows the
                        // server's reply; both hop to the UI thread because the callbacks may
                        // arrive elsewhere.
                        LoginActivity.this.runOnUiThread(LoginActivity.this::hideProgress);
                    }

                    @Override
                    public void onSuccess(final ForgotMyPasswordResult results) {
                        LoginActivity.this.runOnUiThread(() -> showForgotPasswordResult(results));
                    }
                });

        // The input dialog closes right after the request starts, without waiting for a reply.
        dialog.dismiss();
    }

    private void hideProgress() {
        AppHelper
            .getInstance(LoginActivity.this)
            .dismissProgressOnUi();
    }

    private void showLanguagePicker(View view) {
        // The index is resolved lazily, on first open only. The first item whose value is
        // contained in the stored login language wins, so a stored "en-US" matches an item valued
        // "en-US".
        if (selectedLanguageIndex == -1) {
            String language = this.appPreferences.getLoginLanguage();
            var selectedLanguage = Linq.stream(this.languageItems)
                    .select(i -> i)
                    .where(i -> {
                        return language.contains(i.value);
                    }).firstOrNull();
            selectedLanguageIndex = this.languageItems.indexOf(selectedLanguage);
        }

        // The sheet opens with the current index highlighted and closes as soon as a language is
        // chosen.
        SelectionSheet sheet = new SelectionSheet();
        sheet.setItems(this.languageItems)
                .setDismissOnSelect(true)
                .setHeaderText(getString(R.string.dil_seciniz))
                .setShowClose(true)
                .setExpanded()
                .setOnPositionClickListener(selectedLanguageIndex, this::onLanguageSelected)
                .show(getSupportFragmentManager(), sheet.getTag());
    }

    private boolean onLanguageSelected(SelectionSheet view, android.view.View view2, int position, SheetItem model) {
        // The chosen index is kept so the next open highlights it. The language value is saved and
        // the labels are rewritten right away, without restarting the screen.
        selectedLanguageIndex = position;
        ((TextView) this.languagePanel.findViewById(R.id.txtLanguage)).setText(model.title);
        this.appPreferences.setLanguage(model.value);
        refreshLabels();

        return true;
    }

    private void openLoginSettings(CustomAlertDialog sweetAlertDialog) {
        // The alert is dismissed before the settings screen starts, so it is not left behind when
        // the user comes back.
        sweetAlertDialog.dismiss();
        startActivity(new Intent(LoginActivity.this, LoginSettingsActivity.class));
    }

    private void openLoginSettingsFromDialog(CustomAlertDialog sweetAlertDialog) {
        // Does the same as openLoginSettings; it is the dialog callback used by the address check
        // in onLoginClick.
        sweetAlertDialog.dismiss();
        startActivity(new Intent(LoginActivity.this, LoginSettingsActivity.class));
    }

    private void openServerList(CustomAlertDialog sweetAlertDialog) {
        // Used when the server list is empty: closes the alert and opens the server list screen.
        sweetAlertDialog.dismiss();
        startActivity(new Intent(LoginActivity.this, ServerListActivity.class));
    }
    // endregion

    // region Data loading
    private void loadServerList() {
        // Names are collected in stored order, so adapter positions line up with positions in the
        // server list.
        List<LoginServerItem> serverList = this.appPreferences.getServerList();

        List<String> names = new ArrayList<>();
        for (LoginServerItem item : serverList) {
            names.add(item.ServerName);
        }

        if (names.size() > 0) {
            this.serverAdapter = new ArrayAdapter<>(this, R.layout._login_spinner, names);
            this.serverAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            this.serverSpinner.setAdapter(this.serverAdapter);

            // The saved selection is applied only after the adapter is attached, because selecting
            // needs the adapter's positions.
            runOnUiThread(() -> selectServerInSpinner(serverList));
        } else {
            // With no servers, both spinners are emptied and the login panel is hidden, since no
            // login is possible. The prompt to add servers appears only while a connection exists.
            this.serverSpinner.setAdapter(null);
            this.companySpinner.setAdapter(null);
            this.loginPanel.setVisibility(View.GONE);
            if(!hasNoConnection())
                RequestBuilderFactory.getInstance(LoginActivity.this)
                    .createByCodes(
                        getString(R.string.server_list_null),
                        getString(R.string.ayarlar_sayfasina_yonlendiriliyorsunuz),
                        AlertType.WARNING,
                        false,
                        false,
                        true
                    )
                    .setPositiveButtonRes(
                        R.string.tamam,
                        this::openServerList
                    )
                    .show();
        }
    }

    private void selectServerInSpinner(List<LoginServerItem> serverList) {
        // Push-notification data has priority. Otherwise the server saved by instance name is
        // selected, and then the server matching the saved address, which wins when both exist.
        if (!tryAutoLogin()) {
            selectSavedServer();
            var selectedServer = Linq.stream(serverList)
                .where(m -> m.ServerAddress.equals(AppSessionManager.getInstance(LoginActivity.this).getServerAddress()))
                .select(m -> m)
                .firstOrNull();
            if (selectedServer != null) {
                // When this changes the selection, the server listener in initViews stores that
                // server's settings and loads its companies and languages.
                serverSpinner.setSelection(serverAdapter.getPosition(selectedServer.ServerName));
            }
        }
    }

    private void selectSavedServer() {
        // The adapter holds server names: the saved instance name is looked up through its server.
        LoginServerItem saved = Linq.stream(this.appPreferences.getServerList())
                .where(m -> m.InstanceName.equals(this.appPreferences.getInstanceName()))
                .firstOrNull();
        // Gives -1 when no saved instance matches. Position 0 is skipped below because the spinner
        // already starts there; for example, a saved instance on the third server gives 2, which
        // is selected.
        int serverPosition = saved == null ? -1 : serverAdapter.getPosition(saved.ServerName);
        if(serverPosition > 0)
            this.serverSpinner.setSelection(serverPosition);
    }

    private void loadLanguages(String instanceName) {
        // Asks the server for its language map. On error an empty map is used instead, which makes
        // populateLanguages fall back to the built-in list.
        appPreferences.fetchStringMap(instanceName, new ApiCallback2<HashMap<String, String>>(LoginActivity.this) {
            @Override
            public void onComplete() {
            }

            @Override
            public void onError(Integer statusCode, String errorMessage, boolean hasParsed) {
                super.onError(statusCode, errorMessage, hasParsed);
                LoginActivity.this.runOnUiThread(() -> populateLanguages(new HashMap<>()));
            }

            @Override
            public void onSuccess(final HashMap<String, String> results) {
                LoginActivity.this.runOnUiThread(() -> populateLanguages(results));
            }
        });
    }

    private void populateLanguages(HashMap<String, String> languageMap) {
        // The list is cleared first so that repeated loads, one per server selection, do not add
        // duplicates.
        languageItems.clear();
        if(languageMap.isEmpty()) {
            // The built-in names come from a string array and each known name maps to a culture
            // code; a name the switch does not know keeps no value.
            String[] languageNames = getResources().getStringArray(R.array.language_array);
            for (String name : languageNames) {
                SheetItem item = new SheetItem();
                switch (name) {
                    case "Türkçe":
                        item.value = "tr-TR";
                        break;
                    case "English":
                        item.value = "en-US";
                        break;
                    case "Portuguese":
                        item.value = "pt-PT";
                        break;
                    case "中國":
                        item.value = "zh-CHT";
                        break;
                    default:
                        break;
                }
                item.title = name;
                languageItems.add(item);
            }
        } else {
            // Each server map key is a language code and its value is the display title; the order
            // follows the map's iteration, not sorting.
            for(String key : languageMap.keySet()) {
                SheetItem item = new SheetItem();
                item.value = key;
                item.title = languageMap.get(key);
                languageItems.add(item);
            }
        }

        // The first pass needs an exact match on title or code, for example a stored "en-US"
        // matching an item whose value is "en-US". A match is saved, shown and applied to the
        // labels.
        var language = AppSessionManager.getInstance(LoginActivity.this).getLoginLanguage();
        var selectedLanguage = Linq.stream(this.languageItems)
                .select(i -> i)
                .where(i -> i.title.equals(language) || i.value.equals(language))
                .firstOrNull();
        if(selectedLanguage != null) {
            selectedLanguageIndex = this.languageItems.indexOf(selectedLanguage);
            appPreferences.setLanguage(selectedLanguage.value);
            ((TextView)this.languagePanel.findViewById(R.id.txtLanguage)).setText(selectedLanguage.title);
            refreshLabels();
        }
        // The second pass runs only while no index is set. It turns underscores into hyphens and
        // looks for an item code contained in the result, so a stored "en_US" becomes "en-US" and
        // matches the "en-US" item.
        if (selectedLanguageIndex == -1) {
            String normalizedLanguage = AppSessionManager.getInstance(LoginActivity.this).getLoginLanguage().replace("_", "-");
            selectedLanguage = Linq.stream(this.languageItems)
                    .select(i -> i)
                    .where(i -> normalizedLanguage.contains(i.value)).firstOrNull();
            if(selectedLanguage != null) {
                selectedLanguageIndex = this.languageItems.indexOf(selectedLanguage);
                appPreferences.setLanguage(selectedLanguage.value);
                ((TextView) this.languagePanel.findViewById(R.id.txtLanguage)).setText(selectedLanguage.title);
                refreshLabels();
            }
        }
    }

    /**
     * Every visible label and spinner prompt is read from resources again, so a language change
     * shows up on the controls already on screen.
     */
    private void refreshLabels() {
        this.loginButton.setText(getResources().getString(R.string.giris));
        this.userNameField.setHint(getResources().getString(R.string.kullanici_adi));
        this.passwordField.setHint(getResources().getString(R.string.sifre));
        this.rememberMeLabel = findViewById(R.id.LblRememberMe);
        this.rememberMeLabel.setText(getResources().getString(R.string.beni_hatirla));
        this.forgotPasswordButton.setText(getResources().getString(R.string.forgot_my_password));
        this.googleSignInButton.setText(getResources().getString(R.string.sign_in_with_google));
        this.serverSpinner.setPrompt(getResources().getString(R.string.instance_name_seciniz));
        this.companySpinner.setPrompt(getResources().getString(R.string.company_seciniz));
    }

    /**
     * The progress dialog opened here is closed either in onError or by the chained style fetch in
     * fetchApplicationStyle's onComplete, not in this method's onComplete.
     */
    private void loadCompanies(String instanceName) {
        AppHelper
            .getInstance(LoginActivity.this)
            .showProgressOnUi(
                getString(R.string.sirketler_yukleniyor),
                getString(R.string.lutfen_bekleyin)
            );

        if(companyAdapter != null) {
            // The old company list is cleared before the request, so companies of the previous
            // server do not stay selectable while the new list loads.
            companyAdapter.clear();
        }

        appPreferences.fetchTextValues(instanceName, new ApiCallback2<List<TextValue>>(LoginActivity.this) {
            @Override
            public void onComplete() {
                // The sync button appears when there are no companies to show, giving the user a
                // way to retry; otherwise it is hidden.
                if(companyAdapter == null || companyAdapter.getCount() == 0) {
                    LoginActivity.this.runOnUiThread(() -> showSyncButton());
                } else {
                    LoginActivity.this.runOnUiThread(() -> hideSyncButton());
                }
                // The style fetch runs after every company load, success or failure, and it is
                // what closes the progress dialog on the success path.
                fetchApplicationStyle(instanceName);
            }

            @Override
            public void onError(Integer statusCode, String errorMessage, boolean hasParsed) {
                super.onError(statusCode, errorMessage, hasParsed);
                AppHelper
                    .getInstance(LoginActivity.this)
                    .dismissProgressOnUi();

                // After a failure, a company list still holding items is reset so no stale company
                // stays selectable.
                if(companyAdapter != null && companyAdapter.getCount() > 0)
                    LoginActivity.this.runOnUiThread(() -> resetCompanyAdapter());
            }

            @Override
            public void onSuccess(final List<TextValue> results) {
                if(results.size() > 0) {
                    // Companies are sorted by display text, for example "Beta" and "Alpha" become
                    // "Alpha", "Beta", before the adapter is built.
                    Collections.sort(results, (item1, item2) -> item1.text.compareTo(item2.text));

                    List<String> names = new ArrayList<>();
                    // -1 means no company from push data; only a positive push companyId is used
                    // for matching.
                    int pushNotificationCompanyId = -1;
                    if(pushNotificationItem != null && pushNotificationItem.companyId > 0) {
                        pushNotificationCompanyId = pushNotificationItem.companyId;
                    }
                    for(int i = 0; i < results.size() ; i++) {
                        companyIdsByName.put(results.get(i).text, results.get(i).value);
                        companyGoogleModes.put(results.get(i).text, results.get(i).googleAuthenticationMode);
                        names.add(results.get(i).text);
                        // A company whose id equals the push company id has its name saved as the
                        // company preference, so applyCompanyAdapter selects it.
                        if(results.get(i).value == pushNotificationCompanyId) {
                            appPreferences.setCompanyId(results.get(i).text);
                        }
                    }
                    companyAdapter = new ArrayAdapter<>(LoginActivity.this, R.layout._login_spinner, names);
                    companyAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    // The spinner is only touched on the UI thread; the adapter itself is built in
                    // the callback.
                    LoginActivity.this.runOnUiThread(() -> applyCompanyAdapter());
                }
            }
        });
    }

    private void resetCompanyAdapter() {
        // Clearing the items empties the spinner the adapter is attached to; the fresh empty
        // adapter then replaces the field for the next load.
        companyAdapter.clear();
        companyAdapter = new ArrayAdapter<>(LoginActivity.this, R.layout._login_spinner);
        companyAdapter.notifyDataSetChanged();
    }

    private void showSyncButton() {
        this.syncButton.setVisibility(View.VISIBLE);
    }

    private void hideSyncButton() {
        this.syncButton.setVisibility(View.GONE);
    }

    private void applyCompanyAdapter() {
        // Offline state is cleared whenever a fresh company list arrives from the server.
        this.appPreferences.clearOfflineState();
        this.companySpinner.setAdapter(companyAdapter);

        // The saved company name is looked up in the new list. Position 0 and not found (-1) both
        // leave the spinner on its first item.
        int companyPosition = companyAdapter.getPosition(AppSessionManager.getInstance(LoginActivity.this).getCompanyId());
        if(companyPosition > 0)
            this.companySpinner.setSelection(companyPosition);
    }
    // endregion
    
    // region Feedback helpers
    private void showForgotPasswordResult(final ForgotMyPasswordResult results) {
        // The server's status decides between a success and an error alert; both show the server's
        // message text.
        if (results.status) {
            RequestBuilderFactory.getInstance(LoginActivity.this)
                .createFromParams(
                    new AlertConfig(
                        LoginActivity.this.getString(R.string.app_name),
                        results.message,
                        AlertType.SUCCESS,
                        false,
                        false,
                        true
                    )
                )
                .setPositiveButton(
                    LoginActivity.this.getString(R.string.tamam),
                    Dialog::dismiss
                )
                .show();
        } else {
            RequestBuilderFactory.getInstance(LoginActivity.this)
                .createFromParams(
                    new AlertConfig(
                        LoginActivity.this.getString(R.string.app_name),
                        results.message,
                        AlertType.ERROR,
                        false,
                        false,
                        true
                    )
                )
                .setPositiveButton(
                    LoginActivity.this.getString(R.string.tamam),
                    Dialog::dismiss
                ).show();
        }
    }

    private void showLoggingInProgress() {
        // Shows the login progress dialog; every failure path of performLogin and the online
        // success path close it again.
        AppHelper
            .getInstance(LoginActivity.this)
            .showProgressOnUi(
                getString(R.string.giris_yapiliyor),
                getString(R.string.lutfen_bekleyin)
            );
    }

    @SuppressLint("ResourceAsColor")
    private void applyOnlineLogo() {
        // Used for the offline screen: the logo is loaded from the stored server address when a
        // style was saved, while the background always uses the offline color.
        ImageView loginLogo = findViewById(R.id.ImgLoginLogo);
        View loginContainer = findViewById(R.id.login_content_activity);

        GetApplicationStyleResult applicationStyle = StyleManager.getInstance(LoginActivity.this).getApplicationStyle();

        if (applicationStyle != null) {
            runOnUiThread(() -> {
                // The logo path is the server address, then /Content/logo/, then the application
                // name with the suffix -mobile-logo-login.png; the drawable passed last is the one
                // loadImage receives as its default image.
                AppHelper.getInstance(LoginActivity.this).loadImage(AppSessionManager.getInstance(LoginActivity.this).getServerAddress() + "/Content/logo/" + applicationStyle.applicationName + "-mobile-logo-login.png", loginLogo, ContextCompat.getDrawable(LoginActivity.this, 2131231018));
                try {
                    // A failure while painting the background is ignored, so the screen stays
                    // usable with its layout background.
                    applyOfflineBackground(loginContainer);
                } catch (Exception ignored) {
                }
            });
        } else {
            // With no saved style, the logo and offline background are set directly on the current
            // thread.
            loginLogo.setImageResource(2131231018);
            applyOfflineBackground(loginContainer);
        }
    }

    private void applyOfflineBackground(View loginContainer) {
        // All three stops are the same color, so the gradient paints a solid offline-colored
        // background.
        GradientDrawable gd = new GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            new int[] {
                getResources().getColor(R.color.offlineColorPrimary),
                getResources().getColor(R.color.offlineColorPrimary),
                getResources().getColor(R.color.offlineColorPrimary)
                }
            );
        gd.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        gd.setShape(GradientDrawable.RECTANGLE);
        gd.setCornerRadius(0f);

        loginContainer.setBackground(gd);
        Window window = getWindow();
        // The flag has to be set so the window draws the system bar background, which lets
        // setStatusBarColor take effect.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(getResources().getColor(R.color.offlineColorPrimary));
    }

    private void applyFallbackStyle() {
        ImageView loginLogo = findViewById(R.id.ImgLoginLogo);
        // Unlike applyOnlineLogo, this one paints the server's own colors when a style was saved
        // and the built-in theme colors otherwise.
        ScrollView loginContainer = findViewById(R.id.login_content_activity);

        GetApplicationStyleResult applicationStyle = StyleManager.getInstance(LoginActivity.this).getApplicationStyle();

        if(applicationStyle != null) {
            runOnUiThread(() -> {
                AppHelper.getInstance(LoginActivity.this).loadImage(AppSessionManager.getInstance(LoginActivity.this).getServerAddress() + "/Content/logo/" + applicationStyle.applicationName + "-mobile-logo-login.png", loginLogo, ContextCompat.getDrawable(LoginActivity.this, 2131231018));
                try {
                    // Style colors arrive with a colon where Color.parseColor expects '#', so
                    // ":1A2B3C" becomes "#1A2B3C".
                    String colorPrimaryDark = applicationStyle.colorPrimaryDark.replace(":", "#");
                    String colorPrimary = applicationStyle.colorPrimary.replace(":", "#");

                    // The gradient runs from the dark color at the top into the primary color,
                    // which fills the lower half.
                    GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {Color.parseColor(colorPrimaryDark), Color.parseColor(colorPrimary), Color.parseColor(colorPrimary) });
                    gd.setGradientType(GradientDrawable.LINEAR_GRADIENT);
                    gd.setShape(GradientDrawable.RECTANGLE);
                    gd.setCornerRadius(0f);

                    loginContainer.setBackground(gd);
                    Window window = getWindow();
                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    // The status bar takes the dark color so it blends into the top of the
                    // gradient.
                    window.setStatusBarColor(Color.parseColor(colorPrimaryDark));
                } catch (Exception ignored) {
                }
            });
        } else {
            try {
                loginLogo.setImageResource(2131231018);
                // The built-in fallback changes only the background and leaves the status bar
                // color alone.
                GradientDrawable gd = new GradientDrawable(
                    GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{
                        getResources().getColor(R.color.colorPrimaryDark),
                        getResources().getColor(R.color.colorPrimary),
                        getResources().getColor(R.color.colorPrimary)
                    }
                );
                gd.setGradientType(GradientDrawable.LINEAR_GRADIENT);
                gd.setShape(GradientDrawable.RECTANGLE);
                gd.setCornerRadius(0f);

                loginContainer.setBackground(gd);
            } catch (Exception ignored){}
        }
    }
    // endregion
    
    // region Login flow
    private void performLogin(String userName, String password, int authMode) {
        // The progress dialog goes up first, so every branch below must close it or leave the
        // screen.
        runOnUiThread(this::showLoggingInProgress);
        if (AppSessionManager.getInstance(LoginActivity.this).isOfflineMode()) {
            // Offline login requires the offline authorization flag that an earlier online login
            // stored for this username, plus a matching row in the local database.
            if (this.appPreferences.isOfflineAuthorized(userName)) {
                OfflineDataStore database = new OfflineDataStore(getApplicationContext());

                database.openDatabase();

                UserLoginResult result = database.findUserLogin(userName, password);

                if (result != null) {
                    this.appPreferences.saveUserInfo(result);
                    // Both the logged-in and remember-me flags follow the switch, so an unchecked
                    // switch leaves no persistent session.
                    this.appPreferences.setLoggedIn(rememberMeSwitch.isChecked());
                    this.appPreferences.setRememberMe(rememberMeSwitch.isChecked());
                    this.appPreferences.setToken(result.token);
                    this.appPreferences.setVersion(result.version);
                    this.appPreferences.setLoginUserName(result.loginUserName);

                    // The password is kept only with remember-me on; otherwise both stored
                    // credentials are blanked.
                    this.appPreferences.setUsername(rememberMeSwitch.isChecked() ? userName : "");
                    this.appPreferences.setPassword(rememberMeSwitch.isChecked() ? password : "");
                    this.appPreferences.setOfflineUsername(result.loginUserCode);

                    startActivity(new Intent(LoginActivity.this, ZenratroManagementActivity.class));
                    // The login screen is finished so back from the management screen cannot
                    // return here.
                    LoginActivity.this.finish();
                } else {
                    // A wrong username or password clears the session and closes the progress
                    // dialog before the error alert appears.
                    this.appPreferences.logout(true);
                    AppHelper
                            .getInstance(LoginActivity.this)
                            .dismissProgressOnUi();

                    RequestBuilderFactory.getInstance(LoginActivity.this)
                            .createByCodes(
                                    getString(R.string.error_username_or_password_title),
                                    getString(R.string.erorr_username_or_password_description),
                                    AlertType.ERROR,
                                    false,
                                    false,
                                    true
                            )
                            .setPositiveButtonRes(
                                    R.string.tamam,
                                    Dialog::dismiss
                            )
                            .show();
                }
            } else {
                // A user without offline authorization is refused the same way, with the offline
                // authority message as both title and body.
                this.appPreferences.logout(true);
                AppHelper
                        .getInstance(LoginActivity.this)
                        .dismissProgressOnUi();

                RequestBuilderFactory.getInstance(LoginActivity.this)
                        .createByCodes(
                                getString(R.string.offline_mode_authority),
                                getString(R.string.offline_mode_authority),
                                AlertType.ERROR,
                                false,
                                false,
                                true
                        )
                        .setPositiveButtonRes(
                                R.string.tamam,
                                Dialog::dismiss
                        )
                        .show();
            }
        } else {
            // The company id is taken from the name map using the spinner's current text, and the
            // stored crypto key is passed along with the chosen authentication mode.
            this.appPreferences.login(
                this.appPreferences.getServerAddress(),
                userName,
                password,
                this.appPreferences.getInstanceName(),
                this.companyIdsByName.get(this.companySpinner.getSelectedItem().toString()),
                AppSessionManager.getInstance(LoginActivity.this).getCryptoKey(),
                authMode,
                new ApiCallback2<UserLoginResult>(LoginActivity.this) {
                    @Override
                    public void onError(Integer statusCode, String errorMessage, boolean hasParsed) {
                        super.onError(statusCode, errorMessage, hasParsed);
                        // After the base error handling, the session is logged out and the
                        // progress dialog closed, on the UI thread.
                        LoginActivity.this.runOnUiThread(() -> onLoginError());
                    }

                    @Override
                    public void onSuccess(UserLoginResult model) {
                        // Credentials are kept for the next visit only when remember-me is on, the
                        // same rule as the offline path.
                        LoginActivity.this.appPreferences.setUsername(LoginActivity.this.rememberMeSwitch.isChecked() ? userName : "");
                        LoginActivity.this.appPreferences.setPassword(LoginActivity.this.rememberMeSwitch.isChecked() ? password : "");
                        // Push notifications are tied to the name the user typed, not to the login
                        // name the server returns.
                        PushRegistrationManager.getInstance(LoginActivity.this).setNotificationUsername(userName);

                        LoginActivity.this.appPreferences.setRememberMe(LoginActivity.this.rememberMeSwitch.isChecked());
                        LoginActivity.this.appPreferences.setLoggedIn(LoginActivity.this.rememberMeSwitch.isChecked());
                        // A static flag marks the session active for other screens to read.
                        AppSessionManager.sessionActive = true;

                        // When the server grants offline use, each stored server whose name equals
                        // the selected spinner item is marked as allowing offline use and the list
                        // is saved back.
                        if (model.offlineModeAuthorization) {
                            List<LoginServerItem> serverList = appPreferences.getServerList();
                            for (LoginServerItem lsi : serverList) {
                                if (lsi.ServerName.equals(LoginActivity.this.serverSpinner.getSelectedItem()))
                                    lsi.IsOfflinePermission = true;
                            }
                            LoginActivity.this.appPreferences.saveServerList(serverList);
                        }
                        // This per-user flag is what the offline branch of this method checks
                        // before it looks in the local database.
                        LoginActivity.this.appPreferences.setOfflineAuthorized(userName, model.offlineModeAuthorization);

                        // Both the numeric company id and the company's display name are stored
                        // for the session.
                        LoginActivity.this.appPreferences.setCompanyValue(LoginActivity.this.companyIdsByName.get(LoginActivity.this.companySpinner.getSelectedItem().toString()));
                        LoginActivity.this.appPreferences.setCompanyId(LoginActivity.this.companySpinner.getSelectedItem().toString());
                        LoginActivity.this.appPreferences.saveUserInfo(model);
                        LoginActivity.this.appPreferences.setToken(model.token);
                        LoginActivity.this.appPreferences.setVersion(model.version);
                        LoginActivity.this.appPreferences.setLoginUserName(model.loginUserName);
                        LoginActivity.this.appPreferences.setOfflineUsername(model.loginUserCode);

                        OfflineDataStore database = new OfflineDataStore(LoginActivity.this);
                        database.openDatabase();
                        // Saving the login result with the typed username and password is what
                        // lets a later offline login find this user with findUserLogin.
                        database.saveUserLogin(model, userName, password);

                        Intent intent = new Intent(LoginActivity.this, ZenratroManagementActivity.class);
                        LoginActivity.this.startActivity(intent);
                        LoginActivity.this.overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
                        // The activity finishes after the next screen starts; the progress dialog
                        // is closed afterwards through the UI thread.
                        LoginActivity.this.finish();

                        runOnUiThread(LoginActivity.this::hideLoginProgress);
                    }

                    @Override
                    public void onComplete() {
                    }
                });
        }
    }

    private void onLoginError() {
        // Clears the session so a failed attempt leaves no partial login state.
        LoginActivity.this.appPreferences.logout(true);

        AppHelper
            .getInstance(LoginActivity.this)
            .dismissProgressOnUi();
    }

    private void hideLoginProgress() {
        AppHelper
            .getInstance(LoginActivity.this)
            .dismissProgressOnUi();
    }

    private boolean tryAutoLogin() {
        // Push data is read again on every call and also kept in the field that loadCompanies uses
        // to preselect a company.
        pushNotificationItem = PushRegistrationManager.getInstance(LoginActivity.this).getPushNotificationData();
        if (pushNotificationItem != null) {
            LoginServerItem selectedItem = Linq
                    .stream(appPreferences.getServerList())
                    .where(m -> m.InstanceName.equals(pushNotificationItem.instance))
                    .select(m -> m)
                    .firstOrNull();

            // Only a push whose instance matches a saved server takes over; otherwise the method
            // returns false and normal server selection runs.
            if (selectedItem != null) {
                appPreferences.setServerAddress(selectedItem.ServerAddress);
                appPreferences.setInstanceName(selectedItem.InstanceName);
                appPreferences.setBuiltInBarcodeReader(selectedItem.BuiltInBarcodeReader);

                // Resolves the language index the same way populateLanguages' fallback does. If
                // languages have not been loaded yet, no item matches and the index stays -1.
                if (selectedLanguageIndex == -1) {
                    String language = this.appPreferences.getLoginLanguage().replace("_", "-");
                    var selectedLanguage = Linq.stream(this.languageItems)
                            .select(i -> i)
                            .where(i -> {
                                return language.contains(i.value);
                            }).firstOrNull();
                    selectedLanguageIndex = this.languageItems.indexOf(selectedLanguage);
                }

                // Companies are requested here before the spinner moves, so the push company id is
                // already in the field when the company list arrives.
                loadCompanies(selectedItem.InstanceName);

                // Selecting the server can also fire the server listener in initViews, which
                // stores the full server settings and loads companies and languages again.
                serverSpinner.setSelection(serverAdapter.getPosition(selectedItem.ServerName));

                // The push notification's user code is filled in and focus moves to the password
                // field, so only the password is left to type.
                userNameField.setText(pushNotificationItem.userCode);
                passwordField.requestFocus();

                return true;
            }
        }

        return false;
    }

    private void showForgotPasswordDialog() {
        // The input dialog is built before the company check, but it is shown only when a company
        // is selected, because sending needs that company's id.
        CustomAlertDialog pDialog = RequestBuilderFactory.getInstance(LoginActivity.this)
            .createWithValue(
                getString(R.string.forgot_my_password),
                AlertType.INPUT,
                getString(R.string.user_code)
            );

        if(companySpinner.getSelectedItem() != null) {
            pDialog
                .setPositiveButton(getString(R.string.send), this::onForgotPasswordSend)
                .setNegativeButton(getString(R.string.cancel), Dialog::dismiss)
                .show();
        } else {
            RequestBuilderFactory.getInstance(LoginActivity.this)
                .createFromParams(
                    new AlertConfig(
                        getString(R.string.app_name),
                        getString(R.string.null_company_warning),
                        AlertType.WARNING,
                        false,
                        false,
                        true
                    )
                )
                .setPositiveButton(
                    getString(R.string.tamam),
                    Dialog::dismiss
                )
                .show();
        }
    }

    private void fetchApplicationStyle(String instanceName) {
        // Success stores the style as JSON and an error stores an empty string. onComplete closes
        // the progress dialog opened by loadCompanies and applies the stored style again.
        appPreferences.fetchApplicationStyle(instanceName,new ApiCallback2<GetApplicationStyleResult>(LoginActivity.this) {
            @Override
            public void onComplete() {
                AppHelper
                    .getInstance(LoginActivity.this)
                    .dismissProgressOnUi();

                applyFallbackStyle();
            }

            @Override
            public void onError(Integer statusCode, String errorMessage, boolean hasParsed) {
                // An empty string replaces any earlier saved style, so colors from a previous
                // server are not kept after a failed fetch.
                StyleManager.getInstance(LoginActivity.this).saveApplicationStyle("");
            }

            @Override
            public void onSuccess(final GetApplicationStyleResult model) {
                // The whole result is stored as JSON so later style reads through StyleManager see
                // the latest fetch.
                StyleManager.getInstance(LoginActivity.this).saveApplicationStyle(new Gson().toJson(model));
            }
        });
    }

    /**
     * Starts at 0, so the first click passes once the device has been up for more than a second.
     */
    protected long lastClickTime = 0;

    // Ignores clicks that come within one second of the previous accepted one.
    protected boolean isClickAllowed() {
        // elapsedRealtime counts from boot and ignores wall-clock changes. With the last accepted
        // click at 5000 ms, a click at 5600 ms is dropped (600 < 1000), while one at 6200 ms
        // passes and becomes the new base.
        if (SystemClock.elapsedRealtime() - lastClickTime < 1000){
            return false;
        }
        lastClickTime = SystemClock.elapsedRealtime();
        return true;
    }

    private final int defaultValue = 0;
    // endregion
}
