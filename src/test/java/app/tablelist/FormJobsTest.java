/*
 * Drives the record forms through the same steps in each test: sign in, open a list from the main
 * menu, and tap a record's row through FormScreens.openRecord. Reads compare a page's row views
 * with the field model the screen sends, which FormScreens.field reaches on tab 0. Writes wait for
 * that model to catch up before asserting. Saves go through the options menu and end in a dialog
 * found by its text, and a record opened again from the same list shows what was stored.
 */
package app.tablelist;

import static app.tablelist.FormScreens.*;
import static com.solrabex.zenratro.ui.dynamic.DynamicScreens.openFromMenu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.solrabex.beam.R;
import com.solrabex.zenratro.ServerTestBase;
import com.solrabex.zenratro.Launcher;
import com.solrabex.zenratro.ui.dynamic.DynamicActivity;

import server.BackendServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The record form's jobs from the program's start: the form of a work order (FormTemplate1) with
 * its controls and callback service, saving it, and approving a request (FormTemplate3), each
 * opened from its list's row.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1600dp")
public class FormJobsTest extends ServerTestBase {

    @Test
    public void recordFormShowsItsControlsAndAPickRunsTheCallbackService() throws Exception {
        DynamicActivity form = openRecord(openFromMenu(Launcher.signIn("demo", "demo123"), "Work orders"), "WO-0001");
        FormTemplate1Fragment page = page(form, FormTemplate1Fragment.class);

        // The code shows as a plain label, while type, asset, date and time show in their rows'
        // description text.
        assertEquals("WO-0001", text(row(page, "Code"), R.id.TxtLabel));
        assertEquals("Replace feed pump seal", text(row(page, "Description"), R.id.TxtEditable));
        assertEquals("Corrective", text(row(page, "Type"), R.id.TxtDescription));
        assertEquals("P-101 Feed pump", text(row(page, "Asset"), R.id.TxtDescription));
        assertEquals("03.03.2025", text(row(page, "Planned date"), R.id.TxtDescription));
        assertEquals("08:30", text(row(page, "Planned time"), R.id.TxtDescription));
        CheckBox urgent = row(page, "Urgent").findViewById(R.id.ChkBxItemSelected);
        assertTrue(urgent.isChecked());

        // Clicking the ticked box unticks it, and the model keeps that state as the string
        // "false".
        urgent.performClick();
        waitFor(() -> "false".equals(field(form, 0, "IsUrgent").control.value));
        assertEquals("false", field(form, 0, "IsUrgent").control.value);

        // the asset is picked from its list; the form's callback service then fills its location
        row(page, "Asset").performClick();
        DynamicActivity picker = shown((DynamicActivity) Launcher.next());
        row(page(picker, SelectableListFragment.class), "C-201 Air compressor").performClick();
        waitFor(() -> "Plant 1 / Hall B".equals(field(form, 0, "AssetLocation").control.value));
        // Choosing C-201 finishes the picker and sets the asset id to "2"; the location comes
        // later from the callback service, so its field is awaited first.
        assertTrue(picker.isFinishing());
        assertEquals("2", field(form, 0, "AssetId").control.value);
        assertEquals("Plant 1 / Hall B", text(row(page(form, FormTemplate1Fragment.class), "Asset location"), R.id.TxtLabel));
    }

    @Test
    public void saveSendsTheFormAndShowsTheReference() throws Exception {
        DynamicActivity list = openFromMenu(Launcher.signIn("demo", "demo123"), "Work orders");
        DynamicActivity form = openRecord(list, "WO-0001");
        typeDescription(form, "Replace seal and gasket");

        tapMenu(form, R.id.itemSave);
        // Confirming the saved dialog closes the form with RESULT_SAVED as its result code.
        press(dialogWith("WO-0001 was saved."), true);
        assertTrue(form.isFinishing());
        assertEquals(app.enums.ResultCode.RESULT_SAVED.getValue().intValue(), shadowOf(form).getResultCode());
        // opened again, the record holds what was saved
        assertEquals("Replace seal and gasket", field(openRecord(list, "WO-0001"), 0, "Description").control.value);
    }

    /** Rules: the server refuses an empty required field, and a save after the server lost the session. */
    @Test
    public void saveRefusesAnEmptyRequiredFieldAndAnEndedSession() throws Exception {
        DynamicActivity form = openRecord(openFromMenu(Launcher.signIn("demo", "demo123"), "Work orders"), "WO-0001");
        typeDescription(form, "");
        tapMenu(form, R.id.itemSave);
        assertNotNull(dialogWith("Description is required"));

        typeDescription(form, "Checked again");
        // Restarting on the same port keeps the address the app calls, so the next save gets the
        // session-ended dialog rather than a connection failure, and the form stays open.
        int port = server.port();
        server.stop();
        server = BackendServer.start(port);
        tapMenu(form, R.id.itemSave);
        assertNotNull(dialogWith("Your session has ended"));
        assertFalse(form.isFinishing());
    }

    @Test
    public void approveAndRejectSetTheApproveStateAndSendIt() throws Exception {
        DynamicActivity list = openFromMenu(Launcher.signIn("demo", "demo123"), "Work requests");
        DynamicActivity request = openRecord(list, "WR-0001");
        assertNotNull(page(request, FormTemplateFragment.class));
        // Approve and reject are menu items of the request's page, and each ends in the same saved
        // dialog as a form save.
        tapMenu(request, R.id.itemApprove);
        press(dialogWith("WR-0001 was saved."), true);
        tapMenu(openRecord(list, "WR-0002"), R.id.itemReject);
        press(dialogWith("WR-0002 was saved."), true);

        // opened again, each request holds the state sent
        assertEquals("5", field(openRecord(list, "WR-0001"), 0, "ApproveState").control.value);
        // The two actions leave different ApproveState values, read from freshly opened records.
        assertEquals("6", field(openRecord(list, "WR-0002"), 0, "ApproveState").control.value);
    }

    /** Types into the Description text box and waits for the form to take the value. */
    private static void typeDescription(DynamicActivity form, String text) throws InterruptedException {
        View row = row(page(form, FormTemplate1Fragment.class), "Description");
        ((EditText) row.findViewById(R.id.TxtEditable)).setText(text);
        // setText returns before the field model holds the new text, so the helper polls the model
        // and only then asserts.
        waitFor(() -> text.equals(field(form, 0, "Description").control.value));
        assertEquals(text, field(form, 0, "Description").control.value);
    }
}
