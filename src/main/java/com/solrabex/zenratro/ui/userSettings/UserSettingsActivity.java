/*
 * Shows a settings screen with one notification toggle, which mirrors and updates whether this
 * device gets push notifications. On create it builds the toolbar and wires the checkbox and its
 * panel. It then asks the server for the device's status and shows a progress overlay until the
 * answer arrives. A user toggle stores the new status locally and sends it to the server. Changes
 * the code makes to the checkbox are fenced by ignoreCheckedChange, so they don't run that save
 * path. Without a push registration id, the box is forced back off and the user is offered a
 * retry.
 */
package com.solrabex.zenratro.ui.userSettings;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.solrabex.beam.R;
import com.google.android.material.snackbar.Snackbar;

import java.util.Locale;

import base.BaseActivity;
import app.zenratro.callback.ApiCallback2;
import app.enums.DialogResponse;
import app.zenratro.service.AppSessionManager;
import app.zenratro.service.PushRegistrationManager;
import app.zenratro.service.StyleManager;
import app.ui.AppHelper;

public class UserSettingsActivity extends BaseActivity {

    private CheckBox checkBoxNotification;
    private LinearLayout notificationPanel;
    /**
     * Set to true around programmatic setChecked calls so the change listener returns at once. It
     * must go back to false afterwards, or later user taps would be ignored.
     */
    private boolean ignoreCheckedChange;

    // region BUSINESS LOGIC

    private void loadNotificationState() {
        AppHelper.getInstance(this).showProgressOnUi(getString(R.string.yukleniyor), getString(R.string.lutfen_bekleyin));
        // Asks about the current registration id. The answer only fills the checkbox and saves
        // nothing, because the listener is muted while the box is set.
        AppSessionManager.getInstance(this).fetchDeviceStatus(PushRegistrationManager.getInstance(this).getRegId(), new ApiCallback2<Boolean>(this) {
            @Override
            public void onFailure() {
                // On failure the box keeps whatever state it already had, and only the progress
                // overlay is closed.
                runOnUiThread(() -> AppHelper.getInstance(UserSettingsActivity.this).dismissProgressOnUi());
            }

            @Override
            public void onSuccess(Boolean result) {
                runOnUiThread(() -> {
                    ignoreCheckedChange = true;
                    // The box is checked only when the server answer and the locally stored device
                    // id state are both true. For example, a server answer of true with a local
                    // state of false leaves the box unchecked.
                    checkBoxNotification.setChecked(result && PushRegistrationManager.getInstance(UserSettingsActivity.this).getDeviceIdState());
                    ignoreCheckedChange = false;
                    AppHelper.getInstance(UserSettingsActivity.this).dismissProgressOnUi();
                });
            }
        });
    }

    // endregion

    // region SETUP / INIT

    private void setupNotificationViews() {
        checkBoxNotification = findViewById(R.id.checkboxNotification);
        notificationPanel = findViewById(R.id.PnlNotification);

        checkBoxNotification.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (ignoreCheckedChange) {
                    return;
                }
                // The save runs first, so the status is stored locally even when the registration
                // id turns out to be missing just below.
                saveNotificationState(isChecked ? 1 : 0);

                // With no registration id, the user sees both the dialog from
                // saveNotificationState and this snackbar. The snackbar's retry action starts
                // device registration again.
                if (TextUtils.isEmpty(PushRegistrationManager.getInstance(UserSettingsActivity.this).getRegId())) {
                    Snackbar.make(findViewById(android.R.id.content), R.string.cihaz_id_alinamadi, Snackbar.LENGTH_INDEFINITE)
                            .setAction(getString(R.string.text_retry), view -> PushRegistrationManager.getInstance(UserSettingsActivity.this).registerDevice()).show();

                    // Forces the box off silently, so this reset doesn't trigger another save.
                    ignoreCheckedChange = true;
                    checkBoxNotification.setChecked(false);
                    ignoreCheckedChange = false;
                } else {
                    // Reached for both checking and unchecking whenever a registration id exists.
                    PushRegistrationManager.getInstance(UserSettingsActivity.this).setDeviceIdState(true);
                }
            }
        });

        notificationPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggling through the panel fires the change listener, so a tap on the panel
                // saves exactly as a tap on the box does.
                checkBoxNotification.setChecked(!checkBoxNotification.isChecked());
            }
        });
    }

    // endregion

    // region UI ACTIONS

    private void onNavigationClick(View view) {
        AppHelper.getInstance(this).hideKeyboard();
        finish();
    }

    // endregion

    // region UI HELPERS

    private void saveNotificationState(int deviceStatus) {
        // The status is written locally before the server call, so it stays recorded even if the
        // request fails. Both callbacks ignore the outcome.
        PushRegistrationManager deviceInfo = PushRegistrationManager.getInstance(this);
        final String regId = deviceInfo.getRegId();
        deviceInfo.setDeviceStatus(deviceStatus);

        if (!TextUtils.isEmpty(regId)) {
            AppSessionManager.getInstance(this).updateUserDevice(regId, deviceStatus,  new ApiCallback2<String>(this) {
                @Override
                public void onFailure() {}
                @Override
                public void onSuccess(String result) {}
            });
        } else {
            // Without a registration id nothing is sent. The user gets a dialog instead, passed
            // the DontShowAgain response value.
            AppHelper.getInstance(this).showDialogOnUi(StyleManager.getInstance(this).getApplicationName(), getString(R.string.cihaz_id_alinamadi), DialogResponse.DontShowAgain.getValue());
        }
    }

    // endregion

    // region LIFECYCLE / OVERRIDES

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_settings_activity);

        setupToolbar();
        // Views are bound before loading starts, since the load callback writes to
        // checkBoxNotification.
        setupNotificationViews();
        loadNotificationState();
    }

    private void setupToolbar() {
        toolbar = initToolbar();
        // The title is the username, or the application name when the username is empty. It is
        // upper-cased using the login language as the locale.
        String appHeader = AppSessionManager.getInstance(this).getUsername();

        if (TextUtils.isEmpty(appHeader)) {
            appHeader = StyleManager.getInstance(this).getApplicationName();
        }

        getSupportActionBar().setTitle(appHeader.toUpperCase(new Locale(AppSessionManager.getInstance(this).getLoginLanguage())));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        final UserSettingsActivity activity = this;
        // The navigation button hides the keyboard and then closes the screen.
        toolbar.setNavigationOnClickListener(view -> activity.onNavigationClick(view));

        toolbar.bringToFront();
    }

    // endregion
}
