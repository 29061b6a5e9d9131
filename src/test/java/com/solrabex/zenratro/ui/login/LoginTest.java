package com.solrabex.zenratro.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.solrabex.beam.R;
import com.solrabex.zenratro.Launcher;
import com.solrabex.zenratro.ServerTestBase;
import com.solrabex.zenratro.ui.zenratro.ZenratroManagementActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Method;

import app.dialog.SelectionSheet;
import app.zenratro.service.AppSessionManager;
import app.zenratro.service.StyleManager;
import server.BackendServer;

/** The login screen: server data, logging in (online, with Google, offline) and the forgotten password. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest extends ServerTestBase {

    private final AppSessionManager session = AppSessionManager.getInstance(RuntimeEnvironment.getApplication());

    /** Job: with company, language and remember me chosen, the user's login opens the main screen. */
    @Test
    public void logInWithCompanyLanguageAndRememberMe() throws Exception {
        LoginActivity login = Launcher.loginScreen();
        tap(login.findViewById(R.id.pnlLanguage));
        tapSheetRow(login, "English");
        assertEquals("English", ((TextView) login.findViewById(R.id.txtLanguage)).getText().toString());

        // ayse may use company 1 only, so the server accepts her only with the chosen company
        Launcher.logIn(login, "Beam Maintenance", "ayse", "ayse123", true);

        assertTrue(Launcher.next() instanceof ZenratroManagementActivity);
        assertEquals("en-US", session.getLoginLanguage());
        assertEquals(Integer.valueOf(1), session.getCompanyValue());
        assertTrue(session.getRememberMe());
        assertTrue(session.hasSavedCredentials());
    }

    /** Rules: a wrong password shows the server's message and stays; an empty user name is refused before any request. */
    @Test
    public void refusedLogins() throws Exception {
        LoginActivity login = Launcher.loginScreen();
        Launcher.logIn(login, null, "demo", "wrong", false);
        assertNotNull(dialogWith("The user name or password is wrong."));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertFalse(login.isFinishing());

        Launcher.logIn(login, null, "", "demo123", false);
        assertNotNull(dialogWith("User name is required."));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /** Job: choosing a server loads its companies, languages, style and login logo. */
    @Test
    public void serverDataLoadsOnTheLoginScreen() throws Exception {
        LoginActivity login = Launcher.loginScreen();
        Spinner companies = login.findViewById(R.id.CmbCompanyId);
        assertEquals(2, companies.getAdapter().getCount());
        assertEquals("Beam Facilities", companies.getAdapter().getItem(0));
        waitFor(() -> StyleManager.getInstance(login).getApplicationStyle() != null);
        assertEquals("Beam", StyleManager.getInstance(login).getApplicationStyle().applicationName);
        ImageView logo = login.findViewById(R.id.ImgLoginLogo);
        waitFor(() -> logo.getDrawable() instanceof BitmapDrawable);
        assertTrue("the logo comes from the server", logo.getDrawable() instanceof BitmapDrawable);
        assertEquals(View.GONE, login.findViewById(R.id.ButtonSync).getVisibility());
    }

    /** Rule: when no company comes back the sync button shows, with the placeholder logo; sync loads them later. */
    @Test
    public void syncLoadsCompaniesWhenTheServerWasUnreachable() throws Exception {
        int port = server.port();
        server.stop();
        Launcher.launch();
        LoginActivity login = (LoginActivity) Launcher.next();
        View sync = login.findViewById(R.id.ButtonSync);
        waitFor(() -> sync.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, sync.getVisibility());
        assertFalse(((ImageView) login.findViewById(R.id.ImgLoginLogo)).getDrawable() instanceof BitmapDrawable);

        server = BackendServer.start(port);
        sync.performClick();
        Spinner companies = login.findViewById(R.id.CmbCompanyId);
        waitFor(() -> companies.getAdapter() != null && companies.getAdapter().getCount() == 2 && sync.getVisibility() == View.GONE);
        assertEquals(2, companies.getAdapter().getCount());
        assertEquals(View.GONE, sync.getVisibility());
    }

    /** Job: the forgotten-password dialog sends the user code and shows the server's answer. */
    @Test
    public void forgotPasswordShowsTheServersMessage() throws Exception {
        LoginActivity login = Launcher.loginScreen();
        login.findViewById(R.id.ForgotPassword).performClick();
        Dialog ask = dialogWith("Forgot");
        ((EditText) ask.findViewById(R.id.custom_alert_input)).setText("demo");
        press(ask, true);
        assertNotNull(dialogWith("A new password was sent to d***@beam.example."));
    }

    /** Rules: an unknown user code gets the server's refusal; an empty one is refused by the dialog. */
    @Test
    public void forgotPasswordRefusals() throws Exception {
        LoginActivity login = Launcher.loginScreen();
        login.findViewById(R.id.ForgotPassword).performClick();
        Dialog ask = dialogWith("Forgot");
        ((EditText) ask.findViewById(R.id.custom_alert_input)).setText("nobody");
        press(ask, true);
        assertNotNull(dialogWith("No user nobody in this company."));

        login.findViewById(R.id.ForgotPassword).performClick();
        press(dialogWith("Forgot"), true);
        assertNotNull(dialogWith("The user code was not found."));
    }

    /**
     * Job: a company with Google mode 1 shows the Google button; Google's answer (played here, as no
     * Play services app runs) logs in with authentication type 1, which the server accepts only
     * for such a company and the account's e-mail.
     */
    @Test
    public void googleSignIn() throws Exception {
        LoginActivity login = Launcher.loginScreen();
        Spinner companies = login.findViewById(R.id.CmbCompanyId);
        View google = login.findViewById(R.id.ButtonGoogleSignIn);
        companies.setSelection(1);
        waitFor(() -> "Beam Maintenance".equals(companies.getSelectedItem()));
        assertEquals(View.GONE, google.getVisibility());
        companies.setSelection(0);
        waitFor(() -> google.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, login.findViewById(R.id.PnlLogin).getVisibility());

        google.performClick();
        ShadowActivity.IntentForResult signIn = shadowOf(login).getNextStartedActivityForResult();
        assertNotNull(signIn);
        assertEquals(0, signIn.requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(); // Google's screen, whose part the test plays

        Method fromJson = GoogleSignInAccount.class.getMethod("zab", String.class);
        GoogleSignInAccount account = (GoogleSignInAccount) fromJson.invoke(null,
                "{\"id\":\"1077\",\"tokenId\":\"google-id-token\",\"email\":\"mert@beam.example\","
                        + "\"expirationTime\":4102444800,\"obfuscatedIdentifier\":\"1077\",\"grantedScopes\":[\"email\"]}");
        shadowOf(login).receiveResult(signIn.intent, Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", account));

        assertTrue(Launcher.next() instanceof ZenratroManagementActivity);
        assertEquals("Mert Aydın", session.getLoginUserName());
    }

    /** Job: offline, the login screen logs in against the login that an online login kept. */
    @Test
    public void offlineLoginUsesTheKeptLogin() throws Exception {
        Launcher.signIn("demo", "demo123");
        setNetwork(false);
        Launcher.launch();
        press(dialogWith("offline mode"), true);
        Activity next = Launcher.next();
        assertTrue(next instanceof LoginActivity);
        LoginActivity login = (LoginActivity) next;
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_content_activity).getVisibility());

        Launcher.logIn(login, null, "demo", "wrong", false);
        assertNotNull(dialogWith("user name or password"));

        Launcher.logIn(login, null, "demo", "demo123", false);
        assertTrue(Launcher.next() instanceof ZenratroManagementActivity);
        assertTrue(session.isOfflineMode());
    }

    private static void tapSheetRow(LoginActivity login, String title) throws InterruptedException {
        for (Fragment f : login.getSupportFragmentManager().getFragments()) {
            if (f instanceof SelectionSheet) {
                tap(rowWith(f.getView().findViewById(R.id.contentRecyclerView), title));
            }
        }
    }
}
