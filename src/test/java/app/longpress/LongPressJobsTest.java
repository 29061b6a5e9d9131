/*
 * Drives the work-order list end to end against the test server: each test signs in as demo, opens
 * "Work orders" from the menu and works on the first page's list. One test checks the filter
 * popup. The others long-press a row and pick an action, checking a confirmation dialog, a
 * cancelled menu, the print flow through a form picker to a browser, state changes gated by a QR
 * scan, an NFC tag or a location fix, and a related-list screen. The rows are used as records: row
 * 0 is WO-0012 (record 12), row 1 is WO-0011 and row 2 is WO-0010, as the dialog texts show.
 */
package app.longpress;

import static com.solrabex.zenratro.ui.dynamic.DynamicScreens.longPress;
import static com.solrabex.zenratro.ui.dynamic.DynamicScreens.list;
import static com.solrabex.zenratro.ui.dynamic.DynamicScreens.openFromMenu;
import static com.solrabex.zenratro.ui.dynamic.DynamicScreens.page;
import static com.solrabex.zenratro.ui.dynamic.DynamicScreens.row;
import static com.solrabex.zenratro.ui.dynamic.DynamicScreens.popup;
import static com.solrabex.zenratro.ui.dynamic.DynamicScreens.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.test.platform.app.InstrumentationRegistry;

import com.marshalchen.ultimaterecyclerview.UltimateRecyclerView;
import com.solrabex.beam.R;
import com.solrabex.zenratro.ServerTestBase;
import com.solrabex.zenratro.Launcher;
import com.solrabex.zenratro.ui.dynamic.DynamicActivity;
import com.solrabex.zenratro.ui.login.LoginQRCodeActivity;

import app.tablelist.FormScreens;
import app.tablelist.SelectableListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.time.Duration;

/** The list's filter menu and a record's long-press action menu, both from the server's menus. */
@RunWith(RobolectricTestRunner.class)
public class LongPressJobsTest extends ServerTestBase {

    @Test
    public void filterMenuReloadsTheListOnThePickedPath() throws Exception {
        DynamicActivity screen = openFromMenu(Launcher.signIn("demo", "demo123"), "Work orders");
        Fragment page = page(screen, 0);
        UltimateRecyclerView list = list(page, R.id.TableListTemplate1RV);
        // The filter popup opens from the list page's floating button, and its entries sit in
        // their own recycler.
        tap(page.getView().findViewById(R.id.FabTableListTemplate1Filter));
        Fragment filter = popup(screen);
        assertTrue(filter instanceof FilterPopupFragment);
        tap(rowWith(list(filter, R.id.GetListFilterPopupRecycler).mRecyclerView, "Open work orders"));

        // The reload arrives asynchronously, so the row count is polled until it reaches 9 before
        // it is asserted.
        waitFor(() -> rows(list) == 9);
        assertEquals(9, rows(list));
        assertEquals("Open work orders", screen.getSupportActionBar().getTitle().toString());
        // The newlines make the state count only as a whole line of the row's text.
        for (int i = 0; i < rows(list); i++) assertTrue(textOf(row(list, i)).contains("\nOpen\n"));
    }

    @Test
    public void longPressChangesAWorkOrdersState() throws Exception {
        DynamicActivity screen = openFromMenu(Launcher.signIn("demo", "demo123"), "Work orders");
        UltimateRecyclerView list = list(page(screen, 0), R.id.TableListTemplate1RV);
        // longPress opens row 0's action menu and taps the named entry. The dialog then names
        // WO-0012 with its new state.
        longPress(screen, row(list, 0), "Start work");
        assertNotNull(dialogWith("WO-0012 is now In progress."));
    }

    /** Cancelled before the server answers, the menu is gone when the answer comes, and the list stays. */
    @Test
    public void aLongPressMenuCancelledBeforeItsAnswerLeavesTheList() throws Exception {
        DynamicActivity screen = openFromMenu(Launcher.signIn("demo", "demo123"), "Work orders");
        View card = row(list(page(screen, 0), R.id.TableListTemplate1RV), 0).findViewById(R.id.card_view_outer);
        // The menu's request and the cancel tap both happen while the lock is held. Releasing it
        // at the block's end lets the answer through only after the menu is gone.
        synchronized (server) { // the server holds its answer until the menu is cancelled
            card.performLongClick();
            Fragment menu = popup(screen);
            // Advances the main looper so the menu's request is actually sent before the cancel
            // tap.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); // the menu asks for its items
            tap(menu.getView().findViewById(R.id.BtnIptal));
        }
        // Waits for the late answer to be handled, so the checks below see its effect rather than
        // a state from before it.
        waitFor(Launcher::requestsAnswered);
        assertNull(screen.getSupportFragmentManager().findFragmentByTag("Alert"));
        assertFalse(screen.isFinishing());
    }

    /** Print lists the print forms for the record; the form picked there opens the printed page. */
    @Test
    public void longPressPrintOpensThePrintedPageOfThePickedForm() throws Exception {
        DynamicActivity screen = openFromMenu(Launcher.signIn("demo", "demo123"), "Work orders");
        longPress(screen, row(list(page(screen, 0), R.id.TableListTemplate1RV), 0), "Print");
        // Peek leaves the started intent queued. Its intent is still needed to route the picker's
        // result back to the list screen.
        ShadowActivity.IntentForResult forms = shadowOf(screen).peekNextStartedActivityForResult();
        DynamicActivity picker = FormScreens.shown((DynamicActivity) Launcher.next());
        // The picker's title is the action name with the record id 12 in parentheses.
        assertEquals("Print (12)", picker.getSupportActionBar().getTitle().toString());
        tap(FormScreens.row(FormScreens.page(picker, SelectableListFragment.class), "Service report"));
        // Android hands the picker's result back to the list screen
        shadowOf(screen).receiveResult(forms.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        Intent[] browser = new Intent[1];
        // The array cell lets the lambda keep the intent it polled, since a lambda cannot assign a
        // local variable.
        waitFor(() -> (browser[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, browser[0].getAction());
        // The URL is the failure message, and it must start with the server's base URL followed by
        // "Print/".
        assertTrue(browser[0].getDataString(), browser[0].getDataString().startsWith(server.baseUrl() + "Print/"));
    }

    /** A record whose asset is checked by QR code: the scanner opens, and its code (before the '|') must be the record's barcode. */
    @Test
    public void longPressChangesTheStateAfterTheAssetsQrCode() throws Exception {
        DynamicActivity screen = openFromMenu(Launcher.signIn("demo", "demo123"), "Work orders");
        UltimateRecyclerView list = list(page(screen, 0), R.id.TableListTemplate1RV);
        longPress(screen, row(list, 1), "Start work");
        // Row 1's action starts the QR scanner for a result, before any state change.
        ShadowActivity.IntentForResult scanner = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(LoginQRCodeActivity.class.getName(), scanner.intent.getComponent().getClassName());
        // Answers as a successful scan would, with RESULT_OK and the text in SCAN_RESULT.
        shadowOf(screen).receiveResult(scanner.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "G-301|Standby generator"));
        assertNotNull(dialogWith("WO-0011 is now In progress."));
    }

    /** A record whose asset is checked by NFC: the tag the screen read must hold the record's barcode. */
    @Test
    public void longPressChangesTheStateAfterTheAssetsNfcTag() throws Exception {
        // The device is given NFC and an enabled adapter before the screen opens, so the tag path
        // is available when the action runs.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).setEnabled(true);
        DynamicActivity screen = openFromMenu(Launcher.signIn("demo", "demo123"), "Work orders");
        UltimateRecyclerView list = list(page(screen, 0), R.id.TableListTemplate1RV);
        longPress(screen, row(list, 2), "Start work");
        // The prompt must be showing before the tag arrives. Its positive button is tapped once
        // the tag has been read.
        Dialog prompt = dialogWith("Hold the NFC tag to the device.");
        // Builds the intent a tag read delivers: an NDEF message with a single English text record
        // "C-201", plus a mock tag.
        Intent tag = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[]{new NdefMessage(NdefRecord.createTextRecord("en", "C-201"))})
                .putExtra(NfcAdapter.EXTRA_TAG, ShadowNfcAdapter.createMockTag());
        // Delivers the tag as a new intent to the screen in front, as a read would arrive while
        // the app is open.
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(screen, tag);
        tap(prompt.findViewById(R.id.positive_button));
        assertNotNull(dialogWith("WO-0010 is now In progress."));
    }

    /**
     * The action menu's dispatch: a state change that asks for the location waits for a fix (the
     * permission granted, the fix simulated), a related list opens on the record (Directions:
     * NavigationActivityTest).
     */
    @Test
    public void longPressActionsLocationAndRelatedList() throws Exception {
        // The permission and an enabled GPS provider let the screen register for location updates.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        DynamicActivity screen = openFromMenu(Launcher.signIn("demo", "demo123"), "Work orders");
        UltimateRecyclerView list = list(page(screen, 0), R.id.TableListTemplate1RV);

        longPress(screen, row(list, 0), "Complete work");
        // A registered listener shows that the state change is waiting for a fix. The next check
        // confirms it has not completed yet.
        waitFor(() -> !shadowOf(locations).getLocationUpdateListeners().isEmpty());
        assertFalse(textOf(screen.getWindow().getDecorView()).contains("is now Completed"));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(41.0160);
        fix.setLongitude(28.9870);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locations).simulateLocation(fix);
        assertNotNull(dialogWith("WO-0012 is now Completed."));
        // Clears earlier starts so the next poll returns the related-list screen.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();

        longPress(screen, row(list, 0), "View work order");
        Intent related = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The related screen gets the form's path, the row's record id 12, and a header made of
        // the action name with the id in parentheses.
        assertEquals("WorkOrder/GetDetailForm", related.getStringExtra("ServicePath"));
        assertEquals(12, related.getIntExtra("RecordId", -1));
        assertEquals("View work order (12)", related.getStringExtra("PageHeader"));
    }
}
