package app.tablelist;

import static app.tablelist.FormScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.solrabex.beam.R;
import com.solrabex.zenratro.ServerTestBase;
import com.solrabex.zenratro.Launcher;
import com.solrabex.zenratro.ui.dynamic.DynamicActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import app.zenratro.service.AppSessionManager;

/**
 * The record form's jobs from the program's start: the form of a work order (FormTemplate1) with
 * its controls and callback service, saving it, approving a request (FormTemplate3), and leaving
 * a record (unlock) or reading an NFC tag on it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1600dp")
public class FormJobsTest extends ServerTestBase {

    @Before
    public void prepareHost() throws Exception {
        newProcess();
    }

    @Test
    public void recordFormShowsItsControlsAndAPickRunsTheCallbackService() throws Exception {
        DynamicActivity form = openRecord(signIn("demo", "demo123"), "WorkOrder/GetDetailForm", 1, "WO-0001");
        FormTemplate1Fragment page = page(form, FormTemplate1Fragment.class);

        assertEquals("WO-0001", text(row(page, "Code"), R.id.TxtLabel));
        assertEquals("Replace feed pump seal", text(row(page, "Description"), R.id.TxtEditable));
        assertEquals("Corrective", text(row(page, "Type"), R.id.TxtDescription));
        assertEquals("P-101 Feed pump", text(row(page, "Asset"), R.id.TxtDescription));
        assertEquals("03.03.2025", text(row(page, "Planned date"), R.id.TxtDescription));
        assertEquals("08:30", text(row(page, "Planned time"), R.id.TxtDescription));
        CheckBox urgent = row(page, "Urgent").findViewById(R.id.ChkBxItemSelected);
        assertTrue(urgent.isChecked());

        urgent.performClick();
        waitFor(() -> "false".equals(field(form, 0, "IsUrgent").control.value));
        assertEquals("false", field(form, 0, "IsUrgent").control.value);

        // the asset is picked from its list; the form's callback service then fills its location
        row(page, "Asset").performClick();
        DynamicActivity picker = shown((DynamicActivity) Launcher.next());
        row(page(picker, SelectableListFragment.class), "C-201 Air compressor").performClick();
        waitFor(() -> "Plant 1 / Hall B".equals(field(form, 0, "AssetLocation").control.value));
        assertTrue(picker.isFinishing());
        assertEquals("2", field(form, 0, "AssetId").control.value);
        assertEquals("Plant 1 / Hall B", text(row(page(form, FormTemplate1Fragment.class), "Asset location"), R.id.TxtLabel));
    }

    @Test
    public void saveSendsTheFormAndShowsTheReference() throws Exception {
        DynamicActivity form = openRecord(signIn("demo", "demo123"), "WorkOrder/GetDetailForm", 1, "WO-0001");
        typeDescription(form, "Replace seal and gasket");

        tapMenu(form, R.id.itemSave);
        Dialog done = dialogWith("WO-0001 was saved.");
        assertNotNull(done);
        assertTrue(textOf(done.getWindow().getDecorView()).contains("WO-0001"));
        assertEquals("Replace seal and gasket", server.record("WorkOrder", 1).get("Description").getAsString());
        done.findViewById(R.id.positive_button).performClick();
        assertTrue(form.isFinishing());
        assertEquals(app.enums.ResultCode.RESULT_SAVED.getValue().intValue(), shadowOf(form).getResultCode());
    }

    @Test
    public void saveRefusesAnEmptyRequiredFieldAndShowsAServerError() throws Exception {
        DynamicActivity form = openRecord(signIn("demo", "demo123"), "WorkOrder/GetDetailForm", 1, "WO-0001");
        typeDescription(form, "");
        tapMenu(form, R.id.itemSave);
        assertNotNull(dialogWith("Description is required"));
        assertEquals("Replace feed pump seal", server.record("WorkOrder", 1).get("Description").getAsString());

        typeDescription(form, "Checked again");
        AppSessionManager.getInstance(form).setToken("an-ended-session");
        tapMenu(form, R.id.itemSave);
        assertNotNull(dialogWith("Your session has ended"));
        assertEquals("Replace feed pump seal", server.record("WorkOrder", 1).get("Description").getAsString());
        assertFalse(form.isFinishing());
    }

    @Test
    public void approveAndRejectSetTheApproveStateAndSendIt() throws Exception {
        Activity main = signIn("demo", "demo123");
        DynamicActivity request = openRecord(main, "WorkRequest/GetApprovalForm", 1, "WR-0001");
        assertNotNull(page(request, FormTemplateFragment.class));
        tapMenu(request, R.id.itemApprove);
        assertNotNull(dialogWith("WR-0001 was saved."));
        assertEquals("5", server.record("WorkRequest", 1).get("ApproveState").getAsString());

        DynamicActivity other = openRecord(main, "WorkRequest/GetApprovalForm", 2, "WR-0002");
        tapMenu(other, R.id.itemReject);
        assertNotNull(dialogWith("WR-0002 was saved."));
        assertEquals("6", server.record("WorkRequest", 2).get("ApproveState").getAsString());
    }

    @Test
    public void leavingARecordUnlocksItAndAnNfcTagReachesTheScreen() throws Exception {
        Activity main = signIn("demo", "demo123");
        Intent intent = new Intent(main, DynamicActivity.class);
        intent.putExtra("RecordId", 3);
        intent.putExtra("ServicePath", "WorkOrder/GetDetailForm");
        ActivityController<DynamicActivity> screen = Robolectric.buildActivity(DynamicActivity.class, intent).setup();
        shown(screen.get());
        assertEquals("demo", server.lockHolder("WorkOrder", 3));

        NdefMessage message = new NdefMessage(NdefRecord.createTextRecord("en", "TAG-0042"));
        Tag tag = null;
        for (java.lang.reflect.Method m : Tag.class.getMethods())
            if (m.getName().equals("createMockTag"))
                tag = (Tag) (m.getParameterCount() == 3 ? m.invoke(null, new byte[]{1, 2, 3, 4}, new int[0], new android.os.Bundle[0])
                        : m.invoke(null, new byte[]{1, 2, 3, 4}, new int[0], new android.os.Bundle[0], 0L));
        Intent nfc = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED);
        nfc.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[]{message});
        nfc.putExtra(NfcAdapter.EXTRA_TAG, tag);
        screen.newIntent(nfc);
        assertEquals("TAG-0042", screen.get().scannedData);

        screen.pause().stop().destroy();
        waitFor(() -> server.lockHolder("WorkOrder", 3) == null);
        assertEquals(null, server.lockHolder("WorkOrder", 3));
    }

    /** Types into the Description text box and waits for the form to take the value. */
    private static void typeDescription(DynamicActivity form, String text) throws InterruptedException {
        View row = row(page(form, FormTemplate1Fragment.class), "Description");
        ((EditText) row.findViewById(R.id.TxtEditable)).setText(text);
        waitFor(() -> text.equals(field(form, 0, "Description").control.value));
        assertEquals(text, field(form, 0, "Description").control.value);
    }
}
