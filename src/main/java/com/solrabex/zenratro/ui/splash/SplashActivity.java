/*
 * Launch screen that styles itself, waits about a second, then sends the user to the right screen.
 * onCreate applies the saved application style or the default colors and logo, clears the
 * "DontShowAgain" preference and starts SplashLoadTask. Its onPostExecute first ensures a session
 * language exists, then branches on network state. Without network it offers offline login when
 * the current server allows it, or else shows a dialog that closes the app. With network it
 * handles a push-notification launch, logs in with saved credentials, or opens the login screen;
 * routes that pick a screen start it and finish this activity.
 */
package com.solrabex.zenratro.ui.splash;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.solrabex.beam.R;
import com.solrabex.zenratro.models.LoginServerItem;
import com.solrabex.zenratro.restApi.models.PushNotificationReceiveItem;
import com.solrabex.zenratro.restApi.models.login.UserLoginResult;
import com.solrabex.zenratro.restApi.models.results.GetApplicationStyleResult;
import com.solrabex.zenratro.ui.zenratro.ZenratroManagementActivity;
import com.solrabex.zenratro.ui.login.LoginActivity;

import java.util.Locale;

import app.zenratro.service.AppSessionManager;
import app.zenratro.service.PushRegistrationManager;
import app.zenratro.service.RequestBuilderFactory;
import app.zenratro.service.StyleManager;
import app.dialog.CustomAlertDialog;
import app.enums.AlertType;
import app.enums.MapProvider;
import app.offline.OfflineDataStore;
import app.ui.AppHelper;
import app.ui.SecurePrefs;
import base.BaseActivity;
import app.zenratro.callback.ApiCallback2;

public class SplashActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Suppresses the transition animation so the splash appears instantly; onPause does the
        // same when leaving.
        overridePendingTransition(0, 0);
        setContentView(R.layout.splash_activity);

        // Must follow setContentView because it looks up the logo and panel views in that layout.
        applyStartupStyle();

        // Removes "DontShowAgain" from "ZenratroPrefs" on every launch, so that setting is reset
        // at each app start.
        SecurePrefs.getInstance(this, "ZenratroPrefs").getEditor().remove("DontShowAgain").apply();

        // All routing happens in onPostExecute once the delay has passed.
        new SplashLoadTask().execute();
    }

    /**
     * An inner class, so it can call startActivity, finish and getString of the enclosing
     * SplashActivity; it takes no input and always yields 0, and only its delay matters.
     */
    public class SplashLoadTask extends AsyncTask<String, Integer, Integer> {
        /**
         * Wait in milliseconds before routing; protected so a subclass can change it.
         */
        protected int delayMillis = 1000;

        @Override
        protected Integer doInBackground(String... strings) {
            try {
                // An interrupt only ends the wait early; onPostExecute still runs and routes.
                Thread.sleep(delayMillis);
            } catch (InterruptedException ignored) {
            }
            return 0;
        }

        /**
         * Runs on the UI thread, so it can show dialogs and start activities directly.
         */
        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);

            // With no saved login language, the device's language code, for example "tr" or "en",
            // becomes the session language.
            if (TextUtils.isEmpty(AppSessionManager.getInstance(SplashActivity.this).getLoginLanguage())) {
                String deviceLocale = Locale.getDefault().getLanguage();
                AppSessionManager.getInstance(SplashActivity.this).setLanguage(deviceLocale);
            }

            if (!AppHelper.getInstance(SplashActivity.this).isNetworkAvailable()) {
                // Stays false when the current server address matches no saved server, which leads
                // to the exit dialog.
                boolean isOfflinePermission = false;

                // Finds the saved server entry whose address equals the current one; the break
                // keeps the first match.
                for (LoginServerItem item : AppSessionManager.getInstance(SplashActivity.this).getServerList()) {
                    if (item.ServerAddress.equals(AppSessionManager.getInstance(SplashActivity.this).getServerAddress())) {
                        isOfflinePermission = item.IsOfflinePermission;
                        break;
                    }
                }

                // "Yes" tries offline login, "No" closes only the splash.
                if (isOfflinePermission) {
                    CustomAlertDialog dialog = RequestBuilderFactory.getInstance(SplashActivity.this).createByCodes(getString(R.string.warning), getString(R.string.go_offline_mode), AlertType.WARNING, true, false, true);
                    dialog.setPositiveButton(getString(R.string.evet), d -> loginOffline(d));
                    dialog.setNegativeButton(getString(R.string.hayir), d -> closeOnDecline(d)).show();
                } else {
                    // Without offline permission the only choice is to close the whole app.
                    RequestBuilderFactory.getInstance(SplashActivity.this).createByCodes(getString(R.string.baglanti_hatasi_title),
                                    getString(R.string.baglanti_hatasi_description),
                                    AlertType.WARNING, false, false, true)
                            .setPositiveButton(getString(R.string.tamam), d -> exitApp(d)).show();
                }
            } else {
                // handlePushNotification also stores the payload, which getPushNotificationData
                // reads on the next line, so it must run first.
                if (SplashActivity.this.handlePushNotification()) {
                    PushNotificationReceiveItem item = PushRegistrationManager.getInstance(SplashActivity.this).getPushNotificationData();
                    // Registration is checked against the payload's instance, company name as a
                    // string and user code; a match opens the main screen without logging in here.
                    if (PushRegistrationManager.getInstance(SplashActivity.this).isDeviceRegistered(item.instance, String.valueOf(item.companyName), item.userCode)) {
                        AppSessionManager.getInstance(SplashActivity.this).setLanguage(AppSessionManager.getInstance(SplashActivity.this).getLoginLanguage());
                        Intent intent = new Intent(SplashActivity.this, ZenratroManagementActivity.class);
                        SplashActivity.this.startActivity(intent);
                        finish();
                    } else {
                        AppSessionManager.getInstance(SplashActivity.this).setLanguage(AppSessionManager.getInstance(SplashActivity.this).getLoginLanguage());
                        Intent intent = new Intent(SplashActivity.this, LoginActivity.class);
                        SplashActivity.this.startActivity(intent);
                        finish();
                    }
                } else if (AppSessionManager.getInstance(SplashActivity.this).hasSavedCredentials()) {
                    AppSessionManager session = AppSessionManager.getInstance(SplashActivity.this);
                    // Logs in with the stored credentials and the default map provider. Navigation
                    // happens only in onComplete: to the main screen after a successful login, to
                    // the login screen otherwise.
                    session.login(session.getServerAddress(), session.getUsername(), session.getPassword(), session.getInstanceName(), session.getCompanyValue(), session.getCryptoKey(), MapProvider.Default.getValue(), new ApiCallback2<UserLoginResult>(SplashActivity.this) {
                        // Set only by onSuccess; the main screen opens only if onSuccess ran
                        // before onComplete, otherwise onComplete opens the login screen.
                        private boolean loggedIn;

                        @Override
                        public void onComplete() {
                            AppSessionManager.getInstance(SplashActivity.this).setLanguage(AppSessionManager.getInstance(SplashActivity.this).getLoginLanguage());
                            Intent intent = new Intent(SplashActivity.this, loggedIn ? ZenratroManagementActivity.class : LoginActivity.class);
                            SplashActivity.this.startActivity(intent);
                            finish();
                        }

                        @Override
                        public void onSuccess(UserLoginResult result) {
                            // Dismisses progress on the UI thread, then copies the login result
                            // into the session.
                            runOnUiThread(()->{hideLoadingOnSuccess();});
                            // Offline authorization is stored per username, the same key
                            // loginOffline passes to isOfflineAuthorized later.
                            session.setOfflineAuthorized(session.getUsername(), result.offlineModeAuthorization);
                            session.saveUserInfo(result);
                            session.setToken(result.token);
                            session.setVersion(result.version);
                            session.setLoginUserName(result.loginUserName);
                            session.setOfflineUsername(result.loginUserCode);
                            // Static flag shared with loginOffline, which sets it as well.
                            AppSessionManager.sessionActive = true;
                            loggedIn = true;
                        }

                        private void hideLoadingOnError(){
                            AppHelper.getInstance(SplashActivity.this).dismissProgressOnUi();
                        }

                        private void hideLoadingOnSuccess(){
                            AppHelper.getInstance(SplashActivity.this).dismissProgressOnUi();
                        }

                        @Override
                        public void onError(Integer statusCode, String errorMessage, boolean isSilent) {
                            // On error only the progress indicator is hidden; loggedIn stays
                            // false, so onComplete routes to the login screen.
                            runOnUiThread(()->{hideLoadingOnError();});
                        }
                    });
                } else {
                    // No push payload and no saved credentials: go to the login screen.
                    AppSessionManager.getInstance(SplashActivity.this).setLanguage(AppSessionManager.getInstance(SplashActivity.this).getLoginLanguage());
                    Intent intent = new Intent(SplashActivity.this, LoginActivity.class);
                    SplashActivity.this.startActivity(intent);
                    finish();
                }
            }
        }

        /**
         * Offline mode and the offline session are set before any check, so they stay set even
         * when routing goes to login with "isOffline". Without stored offline data, or for a user
         * not authorized offline, LoginActivity opens in offline mode. If no cached result
         * matches, LoginActivity also opens in offline mode. Any exception just dismisses
         * the dialog.
         */
        private void loginOffline(CustomAlertDialog dialog) {
            AppSessionManager session = AppSessionManager.getInstance(SplashActivity.this);
            try {
                session.setOfflineMode(true);
                AppSessionManager.sessionActive = true;
                if (session.hasOfflineData()) {
                    if (session.isOfflineAuthorized(session.getUsername())) {
                        OfflineDataStore offlineStore = new OfflineDataStore(SplashActivity.this.getApplicationContext());
                        // The database must be opened before findUserLogin queries it.
                        offlineStore.openDatabase();

                        // Looks up a cached login by the saved username and password; null means
                        // no cached result matches.
                        UserLoginResult loginUserResult = offlineStore.findUserLogin(session.getUsername(), session.getPassword());
                        if (loginUserResult != null) {
                            session.saveUserInfo(loginUserResult);
                            session.setLoggedIn(true);
                            AppSessionManager.sessionActive = true;
                            session.setToken(loginUserResult.token);
                            session.setVersion(loginUserResult.version);
                            session.setLoginUserName(loginUserResult.loginUserName);
                            session.setUsername(session.getUsername());
                            session.setPassword(session.getPassword());
                            session.setOfflineUsername(loginUserResult.loginUserCode);

                            // The main screen opens only when offline data, offline authorization
                            // and a cached login all exist.
                            Intent intent = new Intent(SplashActivity.this, ZenratroManagementActivity.class);
                            SplashActivity.this.startActivity(intent);
                            finish();
                        } else {
                            Intent intent = new Intent(SplashActivity.this, LoginActivity.class);
                            intent.putExtra("isOffline", true);
                            SplashActivity.this.startActivity(intent);
                            finish();
                        }
                    } else {
                        Intent intent = new Intent(SplashActivity.this, LoginActivity.class);
                        intent.putExtra("isOffline", true);
                        SplashActivity.this.startActivity(intent);
                        finish();
                    }
                } else {
                    Intent intent = new Intent(SplashActivity.this, LoginActivity.class);
                    intent.putExtra("isOffline", true);
                    SplashActivity.this.startActivity(intent);
                    finish();
                }
                // Dismissed after the next activity has started and this one is finishing.
                dialog.dismiss();
            } catch (Exception e) {
                dialog.dismiss();
            }
        }

        /**
         * Declining offline mode finishes only this activity and starts nothing.
         */
        private void closeOnDecline(CustomAlertDialog d) {
            d.dismiss();
            finish();
        }

        /**
         * finishAffinity finishes this activity and those below it in the task that share its
         * affinity, closing the app's screens.
         */
        private void exitApp(CustomAlertDialog d) {
            finishAffinity();
            d.dismiss();
        }
    }

    /**
     * Returns true only when the extras carry a non-empty "PushNotificationData" string, and
     * stores that string in PushRegistrationManager before returning.
     */
    private boolean handlePushNotification() {
        if (getIntent().getExtras() != null && !TextUtils.isEmpty(getIntent().getExtras().getString("PushNotificationData"))) {
            String pushNotificationData = getIntent().getStringExtra("PushNotificationData");
            PushRegistrationManager.getInstance(this).setPushNotificationData(pushNotificationData);
            return true;
        }
        return false;
    }

    /**
     * Suppresses the exit animation too, matching the zero transition set in onCreate.
     */
    @Override
    protected void onPause() {
        super.onPause();
        overridePendingTransition(0, 0);
    }

    /**
     * Mobil splash ekraninin gradient arka planini uygulamanin ana stil bilgilerinden hesaplar.
     * Logo da kullanilan sunucu adresinden cekilir.
     */
    private void applyStartupStyle() {
        ImageView splashLogo = findViewById(R.id.ImgSplashLogo);
        RelativeLayout splashPanel = findViewById(R.id.SplashPnl);
        // A null style means none is saved, and the bundled logo and resource colors are used
        // instead.
        GetApplicationStyleResult style = StyleManager.getInstance(this).getApplicationStyle();

        if (style != null) {
            // The logo path has the form "<server
            // address>/Content/logo/<applicationName>-mobile-logo-login.png".
            String logoUrl = AppSessionManager.getInstance(this).getServerAddress() + "/Content/logo/" + style.applicationName + "-mobile-logo-login.png";
            AppHelper.getInstance(this).loadImage(logoUrl, splashLogo, ContextCompat.getDrawable(this, R.drawable.application_login_mark_logo));
            // Color.parseColor throws on a malformed color string; the gradient colors are parsed
            // first, so any failure skips both the background and the status bar color.
            try {
                // With three evenly spaced stops, the top half fades from colorPrimaryDark to
                // colorPrimary and the bottom half stays solid colorPrimary.
                GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                        new int[]{
                                Color.parseColor(style.colorPrimaryDark),
                                Color.parseColor(style.colorPrimary),
                                Color.parseColor(style.colorPrimary)});
                gradientDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
                gradientDrawable.setShape(GradientDrawable.RECTANGLE);
                gradientDrawable.setCornerRadius(0);
                splashPanel.setBackground(gradientDrawable);

                Window window = getWindow();
                // setStatusBarColor has an effect only when the window draws system bar
                // backgrounds, so this flag comes first.
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(Color.parseColor(style.colorPrimaryDark));
            } catch (Exception ignored) {
            }
        } else {
            // Same gradient and status bar layout as the styled branch, but with the bundled logo
            // and the app's own color resources.
            splashLogo.setImageResource(R.drawable.application_login_mark_logo);
            GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{
                            getResources().getColor(R.color.colorPrimaryDark),
                            getResources().getColor(R.color.colorPrimary),
                            getResources().getColor(R.color.colorPrimary)});
            gradientDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
            gradientDrawable.setShape(GradientDrawable.RECTANGLE);
            gradientDrawable.setCornerRadius(0);
            splashPanel.setBackground(gradientDrawable);
            // Only the status bar step is guarded here; Resources.NotFoundException is what
            // getColor throws for a missing color id.
            try {
                Window window = getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));
            } catch (Resources.NotFoundException ignored) {
            }
        }
    }
}
