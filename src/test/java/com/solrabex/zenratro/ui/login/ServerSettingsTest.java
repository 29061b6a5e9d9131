/*
 * Walks from the login screen's settings button into the server list and the server settings
 * screen, then checks what AppSessionManager keeps as saved servers. The scenarios cover export to
 * the clipboard and import back, removing and editing an entry, adding http servers, refusing bad,
 * duplicate or https addresses, and a QR scan that fills in and saves a server. The serverList and
 * newServerScreen helpers chain Launcher.loginScreen, a tap and Launcher.next, so every scenario
 * starts from a fresh login screen. The tests expect the list to start with one entry shown as
 * Local at the test server's base URL, which is why new servers appear at index 1.
 */
package com.solrabex.zenratro.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.CompoundBarcodeView;
import com.marshalchen.ultimaterecyclerview.UltimateRecyclerView;
import com.solrabex.beam.R;
import com.solrabex.zenratro.Launcher;
import com.solrabex.zenratro.ServerTestBase;
import com.solrabex.zenratro.models.LoginServerItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.List;

import app.zenratro.service.AppSessionManager;


/** The server list and the server settings screen, reached from the login screen's settings button. */
@RunWith(RobolectricTestRunner.class)
public class ServerSettingsTest extends ServerTestBase {

    /**
     * Assertions read the saved servers from the application-wide session rather than from the
     * screens, so they also see what was persisted.
     */
    private final AppSessionManager session = AppSessionManager.getInstance(RuntimeEnvironment.getApplication());

    /** Job: the list shows the saved servers; it exports them to the clipboard, removes one, imports them back, edits one. */
    @Test
    public void serverListExportRemoveImportEdit() throws Exception {
        ServerListActivity list = serverList();
        assertEquals("Local", rowText(list, 0));

        // Calls the options handler directly with the toolbar's own menu item instead of clicking
        // an overflow menu.
        list.onOptionsItemSelected(((Toolbar) list.findViewById(R.id.toolbar)).getMenu().findItem(R.id.serverExport));
        ClipboardManager clipboard = (ClipboardManager) list.getSystemService(Context.CLIPBOARD_SERVICE);
        // The export text is kept so the import step below can paste it back.
        String exported = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(exported, exported.contains(server.baseUrl()));

        // Removing the only entry must leave the saved list empty.
        row(list, 0).findViewById(R.id.btnRemove).performClick();
        assertTrue(session.getServerList().isEmpty());

        list.onOptionsItemSelected(((Toolbar) list.findViewById(R.id.toolbar)).getMenu().findItem(R.id.serverImport));
        AlertDialog paste = (AlertDialog) ShadowDialog.getLatestDialog();
        // The paste field has no known id, so the dialog's view tree is searched for its first
        // EditText.
        findEditText(paste.getWindow().getDecorView()).setText(exported);
        paste.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the list redraw after the import before its first row is read.
        idle();
        assertEquals(1, session.getServerList().size());
        assertEquals("Local", rowText(list, 0));

        // Tapping the nickname opens the edit screen for that entry.
        tap(row(list, 0).findViewById(R.id.txtServerNick));
        Activity edit = Launcher.next();
        assertTrue(edit instanceof LoginSettingsActivity);
        assertEquals(server.baseUrl(), ((TextView) edit.findViewById(R.id.TxtServerAddress)).getText().toString());
        ((EditText) edit.findViewById(R.id.TxtServerNick)).setText("Workshop");
        edit.findViewById(R.id.ButtonSave).performClick();
        // Confirming the saved message is what closes the edit screen.
        press(dialogWith("Your settings have been saved."), true);
        assertTrue(edit.isFinishing());
        List<LoginServerItem> saved = session.getServerList();
        // Editing replaces the entry rather than adding one: the size stays 1 and only the name
        // changes.
        assertEquals(1, saved.size());
        assertEquals("Workshop", saved.get(0).ServerName);
    }

    /** Job: the settings screen, opened from the list's add button, saves an http server at once. */
    @Test
    public void addAnHttpServer() throws Exception {
        LoginSettingsActivity settings = newServerScreen();
        // This is a second address, alongside the Local entry that is already saved.
        fill(settings, "http://localhost:" + server.port(), "Second", "SECOND");
        settings.findViewById(R.id.ButtonSave).performClick();
        press(dialogWith("Your settings have been saved."), true);

        List<LoginServerItem> saved = session.getServerList();
        assertEquals(2, saved.size());
        // The saved address gains a trailing slash, so the port typed after localhost comes back
        // as that same text followed by "/".
        assertEquals("http://localhost:" + server.port() + "/", saved.get(1).ServerAddress);
        assertEquals("SECOND", saved.get(1).InstanceName);
    }

    /** Rule: an address that a saved one only holds (the same host on the default port) is a new server. */
    @Test
    public void anAddressInsideASavedOneIsANewServer() throws Exception {
        LoginSettingsActivity settings = newServerScreen();
        fill(settings, "http://127.0.0.1", "Default port", "DEFAULT");
        settings.findViewById(R.id.ButtonSave).performClick();
        press(dialogWith("Your settings have been saved."), true);
        assertEquals("http://127.0.0.1/", session.getServerList().get(1).ServerAddress);
    }

    /**
     * Rules: an invalid address is refused; an https address, the demo entry's too, goes to the
     * licence check, which refuses, so nothing is saved and the progress closes; an address already
     * added is refused.
     */
    @Test
    public void serverAddressChecks() throws Exception {
        LoginSettingsActivity settings = newServerScreen();
        fill(settings, "not an address", "Bad", "BAD");
        settings.findViewById(R.id.ButtonSave).performClick();
        // The error dialog is dismissed so the same screen can be filled in again.
        press(dialogWith("The server address is not valid."), true);

        fill(settings, "https://secure.example", "Secure", "SECURE");
        settings.findViewById(R.id.ButtonSave).performClick();
        assertNotNull(dialogWith("No licence is registered for https://secure.example"));
        // After the licence refusal the loading dialog must be closed, not left on screen.
        assertFalse(progressShowing());
        assertEquals(1, session.getServerList().size());

        // The demo button uses its own https address, so no fields are filled for it.
        settings.findViewById(R.id.ButtonDemoSave).performClick();
        assertNotNull(dialogWith("No licence is registered for https://demo.beam.example"));
        assertFalse(progressShowing());
        assertEquals(1, session.getServerList().size());

        // The test server's own base URL matches the saved Local entry exactly.
        fill(settings, server.baseUrl(), "Again", "AGAIN");
        settings.findViewById(R.id.ButtonSave).performClick();
        assertNotNull(dialogWith("This address has already been added."));
        assertEquals(1, session.getServerList().size());
    }

    /** Rule: on a fresh install an https first server goes to the licence check, which can't be answered: an error, nothing saved. */
    @Test
    public void anHttpsFirstServerIsRefusedWithoutACrash() throws Exception {
        // Emptying the saved list and the current address makes the next launch behave as a first
        // start.
        session.saveServerList(new java.util.ArrayList<>());
        session.setServerAddress("");
        Activity start = Launcher.launch();
        // Launch can pass through other screens before the login screen, so started activities are
        // followed until it appears.
        while (!(start instanceof LoginActivity)) {
            start = Launcher.next();
        }
        // With no usable address the login screen reports it, and confirming leads on to the
        // settings screen.
        press(dialogWith("The server address is not valid."), true);
        Activity settings = Launcher.next();
        fill(settings, "https://cmms.plant-east.example/", "Plant east", "EAST");
        settings.findViewById(R.id.ButtonSave).performClick();
        // The expected text comes from the string resource, so the check does not depend on its
        // wording.
        assertNotNull(dialogWith(settings.getString(R.string.web_servis_hatasi)));
        assertFalse(progressShowing());
        assertTrue(session.getServerList().isEmpty());
    }

    /**
     * Job: the QR button opens the scanner; its scan (played here in the camera's place) comes back
     * to the settings screen, which fills in and saves the server it names.
     */
    @Test
    public void qrCodeSetsUpAServer() throws Exception {
        LoginSettingsActivity settings = newServerScreen();
        settings.findViewById(R.id.ButtonQRCode).performClick();
        // The settings screen starts the scanner for a result with request code 0.
        ShadowActivity.IntentForResult scan = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(0, scan.requestCode);
        // Robolectric does not run started activities, so the scanner is built from the very
        // intent that was sent.
        LoginQRCodeActivity scanner = Robolectric.buildActivity(LoginQRCodeActivity.class, scan.intent).setup().get();

        // The payload's ServerName and ServerAdress keys are the fields the scanner hands back to
        // the settings screen.
        String code = "{\"ServerName\":\"Plant\",\"ServerAdress\":\"http://localhost:" + server.port() + "/\"}";
        BarcodeView camera = ((CompoundBarcodeView) scanner.findViewById(R.id.zxing_barcode_scanner)).getBarcodeView();
        // The barcode view's private callback receives the decoded result directly, with no camera
        // involved.
        Field callback = BarcodeView.class.getDeclaredField("callback");
        callback.setAccessible(true);
        // the host's media player plays the scanner's beep
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
        ((BarcodeCallback) callback.get(camera)).barcodeResult(new BarcodeResult(new Result(code, null, null, BarcodeFormat.QR_CODE), null));
        // The scanner closes once it has handled a scan, so its result is read only after it
        // finishes.
        waitFor(scanner::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());

        Intent result = shadowOf(scanner).getResultIntent();
        // The scanner's result intent is returned to the settings screen as the answer to its
        // request.
        shadowOf(settings).receiveResult(scan.intent, Activity.RESULT_OK, result);
        assertEquals("Plant", ((TextView) settings.findViewById(R.id.TxtServerNick)).getText().toString());
        // The scan saves the server without a press of Save; only the confirmation needs an
        // answer.
        press(dialogWith("Your settings have been saved."), true);
        LoginServerItem saved = session.getServerList().get(1);
        // The ServerName from the code is also what ends up as the instance name.
        assertEquals("Plant", saved.InstanceName);
        assertEquals("http://localhost:" + server.port() + "/", saved.ServerAddress);
    }

    /**
     * Every call opens a new login screen, so each test starts from a clean screen stack.
     */
    private static ServerListActivity serverList() throws InterruptedException {
        tap(Launcher.loginScreen().findViewById(R.id.ButtonSetting));
        Activity list = Launcher.next();
        assertTrue(list instanceof ServerListActivity);
        return (ServerListActivity) list;
    }

    private static LoginSettingsActivity newServerScreen() throws InterruptedException {
        ServerListActivity list = serverList();
        // The floating add button opens an empty settings screen.
        list.findViewById(R.id.FabServerList).performClick();
        Activity settings = Launcher.next();
        assertTrue(settings instanceof LoginSettingsActivity);
        return (LoginSettingsActivity) settings;
    }

    /**
     * Only fills the three fields; saving is left to the caller.
     */
    private static void fill(Activity settings, String address, String nick, String instance) {
        ((EditText) settings.findViewById(R.id.TxtServerAddress)).setText(address);
        ((EditText) settings.findViewById(R.id.TxtServerNick)).setText(nick);
        ((EditText) settings.findViewById(R.id.TxtInstanceName)).setText(instance);
    }

    private static View row(ServerListActivity list, int position) throws InterruptedException {
        RecyclerView rows = ((UltimateRecyclerView) list.findViewById(R.id.ServerListRV)).mRecyclerView;
        // A view holder exists only after the RecyclerView lays out that position, so it is
        // awaited first.
        waitFor(() -> rows.findViewHolderForAdapterPosition(position) != null);
        return rows.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String rowText(ServerListActivity list, int position) throws InterruptedException {
        return ((TextView) row(list, position).findViewById(R.id.txtServerNick)).getText().toString();
    }

    /** Whether a progress dialog (the loading kind of CustomAlertDialog) is on screen. */
    private static boolean progressShowing() {
        // The shown-dialogs list can still hold dialogs that were dismissed, so a dialog counts
        // only if it is showing and its progress bar is visible.
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            View bar = dialog.findViewById(R.id.custom_alert_dialog_progress_bar);
            if (dialog.isShowing() && bar != null && bar.getVisibility() == View.VISIBLE) {
                return true;
            }
        }
        return false;
    }

    /**
     * Searches depth first in child order and returns the first EditText found, or null if there
     * is none.
     */
    private static EditText findEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
