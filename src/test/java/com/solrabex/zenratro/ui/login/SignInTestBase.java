package com.solrabex.zenratro.ui.login;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.solrabex.beam.R;
import com.solrabex.zenratro.ServerTestBase;
import com.solrabex.zenratro.Launcher;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;

import app.zenratro.service.AppSessionManager;

/**
 * The sign-in tests' steps: the start up to the login screen, the user's input there, the dialogs
 * the screens show, and the host's network state.
 */
public abstract class SignInTestBase extends ServerTestBase {

    /** Each test starts with the network up. */
    @Before
    public void newProcess() {
        setNetwork(true);
    }

    protected static AppSessionManager session() {
        return AppSessionManager.getInstance(RuntimeEnvironment.getApplication());
    }

    /** The device's connection comes or goes. */
    protected static void setNetwork(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(connected
                ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
                : null);
    }

    /** From the program's start to the login screen, with its companies loaded when the server answers. */
    protected static LoginActivity loginScreen(boolean waitForCompanies) throws InterruptedException {
        Activity activity = Launcher.launch();
        while (activity != null && !(activity instanceof LoginActivity)) {
            activity = Launcher.next();
        }
        if (activity == null) {
            throw new AssertionError("the start did not reach the login screen");
        }
        LoginActivity login = (LoginActivity) activity;
        Spinner companies = login.findViewById(R.id.CmbCompanyId);
        if (waitForCompanies) {
            waitFor(() -> companies.getAdapter() != null && companies.getAdapter().getCount() > 0
                    && ((TextView) login.findViewById(R.id.txtLanguage)).length() > 0);
        }
        return login;
    }

    /** Picks the company, types the credentials, sets remember me and taps the login button. */
    protected static void typeAndLogIn(LoginActivity login, String company, String user, String password, boolean remember) throws InterruptedException {
        if (company != null) {
            Spinner companies = login.findViewById(R.id.CmbCompanyId);
            for (int i = 0; i < companies.getAdapter().getCount(); i++) {
                if (company.equals(companies.getAdapter().getItem(i))) {
                    companies.setSelection(i);
                }
            }
            waitFor(() -> company.equals(companies.getSelectedItem()));
        }
        ((EditText) login.findViewById(R.id.TxtUserName)).setText(user);
        ((EditText) login.findViewById(R.id.TxtPassword)).setText(password);
        View rememberMe = login.findViewById(R.id.ChkRememberMe);
        if (remember != ((Checkable) rememberMe).isChecked()) {
            rememberMe.performClick();
        }
        // taps on the login button are debounced by a second
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        login.findViewById(R.id.ButtonLogin).performClick();
    }

    /** From the start through the login screen to the screen the program opens after the login. */
    protected static Activity signIn(String company, String user, String password, boolean remember) throws InterruptedException {
        LoginActivity login = loginScreen(true);
        typeAndLogIn(login, company, user, password, remember);
        return Launcher.next();
    }

    /** The showing dialog whose text holds this text, waiting for it up to about 10 s; null if none. */
    protected static Dialog dialogWith(String text) throws InterruptedException {
        Dialog[] found = new Dialog[1];
        waitFor(() -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog.isShowing() && textOf(dialog.getWindow().getDecorView()).contains(text)) {
                    found[0] = dialog;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** Presses the dialog's positive (true) or negative button. */
    protected static void press(Dialog dialog, boolean positive) throws InterruptedException {
        dialog.findViewById(positive ? R.id.positive_button : R.id.negative_button).performClick();
        waitFor(() -> true);
    }

    /** Every visible text under the view. */
    protected static String textOf(View view) {
        StringBuilder out = new StringBuilder();
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(textOf(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }

    /** Whether a progress dialog (the loading kind of CustomAlertDialog) is on screen. */
    protected static boolean progressShowing() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            View bar = dialog.findViewById(R.id.custom_alert_dialog_progress_bar);
            if (dialog.isShowing() && bar != null && bar.getVisibility() == View.VISIBLE) {
                return true;
            }
        }
        return false;
    }
}
