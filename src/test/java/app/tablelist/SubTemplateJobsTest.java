package app.tablelist;

import static app.tablelist.FormScreens.field;
import static app.tablelist.FormScreens.openRecord;
import static app.tablelist.FormScreens.page;
import static app.tablelist.FormScreens.shown;
import static app.tablelist.FormScreens.tapMenu;
import static com.solrabex.zenratro.ui.dynamic.DynamicScreens.click;
import static com.solrabex.zenratro.ui.dynamic.DynamicScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.solrabex.beam.R;
import com.solrabex.zenratro.ServerTestBase;
import com.solrabex.zenratro.Launcher;
import com.solrabex.zenratro.ui.dynamic.DynamicActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import app.longpress.RiskDetailPopup;

/**
 * The sub-template rows of a record (SubTemplateFragment, FormTemplate2): rows added and edited in a
 * nested screen that gets the row as its TabTemplate (with the duplicate check of its save), rows
 * removed, the start and finish buttons of a resource row, the done and not-done buttons of work
 * steps, a risk's measures edited, added and deleted in its popup, and the record saved with its rows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1600dp")
public class SubTemplateJobsTest extends ServerTestBase {

    @Test
    public void rowsAreAddedEditedRemovedAndSavedWithTheRecord() throws Exception {
        DynamicActivity form = openRecord(FormScreens.signIn("demo", "demo123"), "WorkOrder/GetDetailForm", 1, "WO-0001");
        SubTemplateFragment resources = page(form, SubTemplateFragment.class);
        FilterJobsTest.selectTab(form, 1);
        waitFor(() -> names(resources).size() == 2);
        assertEquals(List.of("Can Demir", "Ece Yildiz"), names(resources));

        // a new row needs its resource, and its resource number must be free
        click(resources.getView().findViewById(R.id.FabSubTemplate1));
        DynamicActivity editor = shown((DynamicActivity) Launcher.next());
        type(editor, "Resource no", "ResourceId", "7");
        tapMenu(editor, R.id.itemSave);
        Dialog required = FormScreens.dialogWith("Resource is required");
        assertNotNull(required);
        required.dismiss();
        type(editor, "Resource", "EmployeeName", "Deniz Ak");
        tapMenu(editor, R.id.itemSave);
        Dialog refused = FormScreens.dialogWith(editor.getString(R.string.resource_code_must_be_unique));
        assertNotNull(refused);
        refused.dismiss();
        type(editor, "Resource no", "ResourceId", "9");
        tapMenu(editor, R.id.itemSave);
        assertTrue(editor.isFinishing());
        waitFor(() -> names(resources).size() == 3);
        assertEquals(List.of("Can Demir", "Ece Yildiz", "Deniz Ak"), names(resources));

        // a row opened again keeps its own number (it is not its own duplicate)
        click(row(resources, 2).findViewById(R.id.txtHeader1));
        DynamicActivity edit = shown((DynamicActivity) Launcher.next());
        type(edit, "Resource", "EmployeeName", "Deniz Akin");
        tapMenu(edit, R.id.itemSave);
        assertTrue(edit.isFinishing());
        waitFor(() -> names(resources).contains("Deniz Akin"));

        click(row(resources, 1).findViewById(R.id.btnRemove));
        assertEquals(List.of("Can Demir", "Deniz Akin"), names(resources));

        tapMenu(form, R.id.itemSave);
        assertNotNull(FormScreens.dialogWith("WO-0001 was saved."));
        JsonArray stored = server.record("WorkOrder", 1).getAsJsonArray("Resources");
        List<String> saved = new ArrayList<>();
        for (JsonElement r : stored) saved.add(r.getAsJsonObject().get("EmployeeName").getAsString() + "/" + r.getAsJsonObject().get("ResourceId").getAsString());
        assertEquals(List.of("Can Demir/7", "Deniz Akin/9"), saved);
    }

    @Test
    public void startAndFinishStampTheResourceRow() throws Exception {
        DynamicActivity form = openRecord(FormScreens.signIn("demo", "demo123"), "WorkOrder/GetDetailForm", 1, "WO-0001");
        SubTemplateFragment resources = page(form, SubTemplateFragment.class);
        FilterJobsTest.selectTab(form, 1);
        waitFor(() -> names(resources).size() == 2);
        View done = row(resources, 0), open = row(resources, 1);
        assertEquals(View.VISIBLE, open.findViewById(R.id.btnStarted).getVisibility());
        assertTrue(open.findViewById(R.id.btnStarted).isEnabled());
        assertTrue(!done.findViewById(R.id.btnStarted).isEnabled()); // a finished row can't start again

        click(open.findViewById(R.id.btnStarted));
        String started = value(form, "StartTime");
        assertTrue(started, started.matches("\\d\\d:\\d\\d"));
        assertEquals("0", value(form, "Completed"));
        assertTrue(value(form, "WorkedDate").matches("\\d\\d\\.\\d\\d\\.\\d{4}"));

        click(row(resources, 1).findViewById(R.id.btnFinished));
        assertEquals("1", value(form, "Completed"));
        assertTrue(value(form, "EndTime").matches("\\d\\d:\\d\\d"));
        // price = minutes x fee x overtime factor, rounded up to three decimals
        long minutes = Long.parseLong(value(form, "Time"));
        assertEquals(String.format("%.3f", minutes * 10 * 1.5).replace('.', ','), value(form, "Price"));
    }

    @Test
    public void stepsAreMarkedDoneOneByOneOrAllAtOnce() throws Exception {
        DynamicActivity steps = openRecord(FormScreens.signIn("demo", "demo123"), "WorkOrder/GetWorkSteps", 1, "Work steps (1)");
        SubTemplateFragment page = page(steps, SubTemplateFragment.class);
        waitFor(() -> names(page).size() == 3);
        View allDone = page.getView().findViewById(R.id.btnAllIsDone);
        assertEquals(View.VISIBLE, allDone.getVisibility());

        click(row(page, 1).findViewById(R.id.btnIsDone));
        assertEquals("1", value(steps, 0, 1, "IsDone"));
        assertTrue(value(steps, 0, 1, "MaintenanceDate").matches("\\d\\d\\.\\d\\d\\.\\d{4}"));
        click(row(page, 2).findViewById(R.id.btnIsNotDone));
        assertEquals("0", value(steps, 0, 2, "IsDone"));
        assertEquals("", value(steps, 0, 2, "MaintenanceDate")); // "not done" stamps no date
        assertEquals(steps.getString(R.string.hayir), ((TextView) row(page, 2).findViewById(R.id.txtItem3)).getText().toString());

        click(allDone);
        for (int i = 0; i < 3; i++) assertEquals("1", value(steps, 0, i, "IsDone"));

        tapMenu(steps, R.id.itemSave);
        assertNotNull(FormScreens.dialogWith("WO-0001 was saved."));
        for (JsonElement step : server.record("WorkOrder", 1).getAsJsonArray("Steps"))
            assertEquals("1", step.getAsJsonObject().get("IsDone").getAsString());
    }

    @Test
    public void aRiskShowsItsMeasuresAndItsMeasuresAreEditedAddedAndDeleted() throws Exception {
        DynamicActivity screen = openRecord(FormScreens.signIn("demo", "demo123"), "WorkOrder/GetWorkSteps", 1, "Work steps (1)");
        FilterJobsTest.selectTab(screen, 1);
        SubTemplateFragment risks = (SubTemplateFragment) com.solrabex.zenratro.ui.dynamic.DynamicScreens.page(screen, 1);
        waitFor(() -> names(risks).size() == 1);
        assertEquals("Hot surface", ((TextView) row(risks, 0).findViewById(R.id.txtItem3)).getText().toString());

        View sheet = openRisk(screen, risks);
        String shown = com.solrabex.zenratro.ui.dynamic.DynamicScreens.textOf(sheet);
        assertEquals(shown, 1, shown.split("\nGloves\n", -1).length - 1);
        assertTrue(shown, shown.contains("Hot surface"));

        View gloves = measureRow(sheet, R.id.txtItem2Detail, "Gloves");
        click(gloves.findViewById(R.id.info_edit_icon));
        ((TextView) gloves.findViewById(R.id.editTxtItem2Detail)).setText("Gloves, heat resistant");
        click(gloves.findViewById(R.id.info_done_icon));
        // a new row in the other section, typed in and confirmed
        click(measureRow(sheet, R.id.info_add_txt, "Add Spilling and expansion").findViewById(R.id.info_add_card));
        View added = measureRow(sheet, R.id.info_done_icon, null);
        ((TextView) added.findViewById(R.id.editTxtItem1Detail)).setText("SE1");
        ((TextView) added.findViewById(R.id.editTxtItem2Detail)).setText("Drip tray");
        click(added.findViewById(R.id.info_done_icon));
        click(sheet.findViewById(R.id.closeIcon));

        tapMenu(screen, R.id.itemSave);
        assertNotNull(FormScreens.dialogWith("WO-0001 was saved."));
        assertEquals(List.of("Gloves, heat resistant"), measures("ProtectiveMeasures"));
        assertEquals(List.of("Drip tray"), measures("SpillingExpansion"));

        // a deleted measure is sent marked as deleted, and the server drops it
        sheet = openRisk(screen, risks);
        click(measureRow(sheet, R.id.txtItem2Detail, "Gloves, heat resistant").findViewById(R.id.info_clear_icon));
        click(sheet.findViewById(R.id.closeIcon));
        tapMenu(screen, R.id.itemSave);
        waitFor(() -> measures("ProtectiveMeasures").isEmpty());
        assertEquals(List.of(), measures("ProtectiveMeasures"));
        assertEquals(List.of("Drip tray"), measures("SpillingExpansion"));
    }

    /** Opens the first risk's measures popup and returns its sheet. */
    private static View openRisk(DynamicActivity screen, SubTemplateFragment risks) {
        click(row(risks, 0).findViewById(R.id.btnDetail));
        RiskDetailPopup popup = (RiskDetailPopup) screen.getSupportFragmentManager().findFragmentByTag("Alert");
        assertNotNull(popup);
        return popup.getDialog().getWindow().getDecorView();
    }

    /** The names of the first risk's measures of this area that the server stored. */
    private List<String> measures(String area) {
        List<String> names = new ArrayList<>();
        for (JsonElement m : server.record("WorkOrder", 1).getAsJsonArray(area))
            if ("1".equals(m.getAsJsonObject().get("MaintenanceRiskId").getAsString()))
                names.add(m.getAsJsonObject().get("Name").getAsString());
        return names;
    }

    /** The popup's measure row whose view with this id is shown (with this text, unless null). */
    private static View measureRow(View root, int id, String text) {
        if (root.getId() == id && root.isShown() && (text == null || text.contentEquals(((TextView) root).getText()))) {
            View row = root;
            while (row.findViewById(R.id.PnlInfo) == null) row = (View) row.getParent();
            return row;
        }
        if (root instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                View found = measureRow(((android.view.ViewGroup) root).getChildAt(i), id, text);
                if (found != null) return found;
            }
        return null;
    }

    /** The value of the second resource row's field, as the record screen holds it. */
    private static String value(DynamicActivity form, String id) {
        return value(form, 1, 1, id);
    }

    private static String value(DynamicActivity screen, int tab, int row, String id) {
        for (com.solrabex.zenratro.restApi.models.boysController.Field f : screen.getFieldsAt(tab, 0).get(row))
            if (id.equals(f.control.id)) return f.control.value;
        return null;
    }

    /** Types into the editor's text box with this header and waits for the screen to take the value. */
    private static void type(DynamicActivity editor, String header, String id, String text) throws InterruptedException {
        FormTemplate1Fragment page = page(editor, FormTemplate1Fragment.class);
        ((EditText) FormScreens.row(page, header).findViewById(R.id.TxtEditable)).setText(text);
        waitFor(() -> text.equals(field(editor, 0, id).control.value));
        assertEquals(text, field(editor, 0, id).control.value);
    }

    private static RecyclerView rows(SubTemplateFragment page) {
        return page.getView().findViewById(R.id.ultimate_list);
    }

    private static View row(SubTemplateFragment page, int position) {
        RecyclerView list = rows(page);
        list.scrollToPosition(position);
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The header (resource name) of each row shown. */
    private static List<String> names(SubTemplateFragment page) {
        List<String> out = new ArrayList<>();
        RecyclerView list = rows(page);
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getItemCount(); i++) {
            View row = row(page, i);
            if (row.getVisibility() == View.VISIBLE) out.add(((TextView) row.findViewById(R.id.txtHeader1)).getText().toString());
        }
        return out;
    }
}
