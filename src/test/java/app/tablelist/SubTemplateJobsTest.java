package app.tablelist;

import static app.tablelist.FormScreens.field;
import static app.tablelist.FormScreens.openRecord;
import static app.tablelist.FormScreens.page;
import static app.tablelist.FormScreens.shown;
import static app.tablelist.FormScreens.tapMenu;
import static com.solrabex.zenratro.ui.dynamic.DynamicScreens.openFromMenu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.marshalchen.ultimaterecyclerview.UltimateRecyclerView;
import com.solrabex.beam.R;
import com.solrabex.zenratro.ServerTestBase;
import com.solrabex.zenratro.Launcher;
import com.solrabex.zenratro.ui.dynamic.DynamicActivity;
import com.solrabex.zenratro.ui.dynamic.DynamicScreens;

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
        DynamicActivity list = openFromMenu(Launcher.signIn("demo", "demo123"), "Work orders");
        DynamicActivity form = openRecord(list, "WO-0001");
        SubTemplateFragment resources = page(form, SubTemplateFragment.class);
        FilterJobsTest.selectTab(form, 1);
        waitFor(() -> names(resources).size() == 2);
        assertEquals(List.of("Can Demir", "Ece Yildiz"), names(resources));

        // a new row needs its resource, and its resource number must be free
        tap(resources.getView().findViewById(R.id.FabSubTemplate1));
        DynamicActivity editor = shown((DynamicActivity) Launcher.next());
        type(editor, "Resource no", "ResourceId", "7");
        tapMenu(editor, R.id.itemSave);
        Dialog required = dialogWith("Resource is required");
        assertNotNull(required);
        required.dismiss();
        type(editor, "Resource", "EmployeeName", "Deniz Ak");
        tapMenu(editor, R.id.itemSave);
        Dialog refused = dialogWith(editor.getString(R.string.resource_code_must_be_unique));
        assertNotNull(refused);
        refused.dismiss();
        type(editor, "Resource no", "ResourceId", "9");
        tapMenu(editor, R.id.itemSave);
        assertTrue(editor.isFinishing());
        waitFor(() -> names(resources).size() == 3);
        assertEquals(List.of("Can Demir", "Ece Yildiz", "Deniz Ak"), names(resources));

        // a row opened again keeps its own number (it is not its own duplicate)
        tap(row(resources, 2).findViewById(R.id.txtHeader1));
        DynamicActivity edit = shown((DynamicActivity) Launcher.next());
        type(edit, "Resource", "EmployeeName", "Deniz Akin");
        tapMenu(edit, R.id.itemSave);
        assertTrue(edit.isFinishing());
        waitFor(() -> names(resources).contains("Deniz Akin"));

        tap(row(resources, 1).findViewById(R.id.btnRemove));
        assertEquals(List.of("Can Demir", "Deniz Akin"), names(resources));

        tapMenu(form, R.id.itemSave);
        press(dialogWith("WO-0001 was saved."), true);
        // opened again, the record holds its rows as saved
        DynamicActivity again = openRecord(list, "WO-0001");
        SubTemplateFragment saved = page(again, SubTemplateFragment.class);
        FilterJobsTest.selectTab(again, 1);
        waitFor(() -> names(saved).size() == 2);
        assertEquals(List.of("Can Demir", "Deniz Akin"), names(saved));
        assertEquals("9", value(again, 1, 1, "ResourceId"));
    }

    @Test
    public void startAndFinishStampTheResourceRow() throws Exception {
        DynamicActivity form = openRecord(openFromMenu(Launcher.signIn("demo", "demo123"), "Work orders"), "WO-0001");
        SubTemplateFragment resources = page(form, SubTemplateFragment.class);
        FilterJobsTest.selectTab(form, 1);
        waitFor(() -> names(resources).size() == 2);
        View done = row(resources, 0), open = row(resources, 1);
        assertEquals(View.VISIBLE, open.findViewById(R.id.btnStarted).getVisibility());
        assertTrue(open.findViewById(R.id.btnStarted).isEnabled());
        assertTrue(!done.findViewById(R.id.btnStarted).isEnabled()); // a finished row can't start again

        tap(open.findViewById(R.id.btnStarted));
        String started = value(form, "StartTime");
        assertTrue(started, started.matches("\\d\\d:\\d\\d"));
        assertEquals("0", value(form, "Completed"));
        assertTrue(value(form, "WorkedDate").matches("\\d\\d\\.\\d\\d\\.\\d{4}"));

        tap(row(resources, 1).findViewById(R.id.btnFinished));
        assertEquals("1", value(form, "Completed"));
        assertTrue(value(form, "EndTime").matches("\\d\\d:\\d\\d"));
        // price = minutes x fee x overtime factor, rounded up to three decimals
        long minutes = Long.parseLong(value(form, "Time"));
        assertEquals(String.format("%.3f", minutes * 10 * 1.5).replace('.', ','), value(form, "Price"));
    }

    @Test
    public void stepsAreMarkedDoneOneByOneOrAllAtOnce() throws Exception {
        DynamicActivity list = openFromMenu(Launcher.signIn("demo", "demo123"), "Work orders");
        DynamicActivity steps = workSteps(list);
        SubTemplateFragment page = page(steps, SubTemplateFragment.class);
        waitFor(() -> names(page).size() == 3);
        View allDone = page.getView().findViewById(R.id.btnAllIsDone);
        assertEquals(View.VISIBLE, allDone.getVisibility());

        tap(row(page, 1).findViewById(R.id.btnIsDone));
        assertEquals("1", value(steps, 0, 1, "IsDone"));
        assertTrue(value(steps, 0, 1, "MaintenanceDate").matches("\\d\\d\\.\\d\\d\\.\\d{4}"));
        tap(row(page, 2).findViewById(R.id.btnIsNotDone));
        assertEquals("0", value(steps, 0, 2, "IsDone"));
        assertEquals("", value(steps, 0, 2, "MaintenanceDate")); // "not done" stamps no date
        assertEquals(steps.getString(R.string.hayir), ((TextView) row(page, 2).findViewById(R.id.txtItem3)).getText().toString());

        tap(allDone);
        for (int i = 0; i < 3; i++) assertEquals("1", value(steps, 0, i, "IsDone"));

        tapMenu(steps, R.id.itemSave);
        press(dialogWith("WO-0001 was saved."), true);
        DynamicActivity again = workSteps(list);
        for (int i = 0; i < 3; i++) assertEquals("1", value(again, 0, i, "IsDone"));
    }

    @Test
    public void aRiskShowsItsMeasuresAndItsMeasuresAreEditedAddedAndDeleted() throws Exception {
        DynamicActivity list = openFromMenu(Launcher.signIn("demo", "demo123"), "Work orders");
        DynamicActivity screen = workSteps(list);
        View sheet = openRisk(screen);
        String shown = textOf(sheet);
        assertEquals(shown, 1, shown.split("\nGloves\n", -1).length - 1);
        assertTrue(shown, shown.contains("Hot surface"));

        View gloves = measureRow(sheet, R.id.txtItem2Detail, "Gloves");
        tap(gloves.findViewById(R.id.info_edit_icon));
        ((TextView) gloves.findViewById(R.id.editTxtItem2Detail)).setText("Gloves, heat resistant");
        tap(gloves.findViewById(R.id.info_done_icon));
        // a new row in the other section, typed in and confirmed
        addMeasure(sheet, "SE1", "Drip tray");
        tap(sheet.findViewById(R.id.closeIcon));
        tapMenu(screen, R.id.itemSave);
        press(dialogWith("WO-0001 was saved."), true);

        // opened again: the measures as saved; a deleted one is sent marked as deleted, and the server drops it
        screen = workSteps(list);
        sheet = openRisk(screen);
        assertTrue(textOf(sheet), textOf(sheet).contains("\nGloves, heat resistant\n") && textOf(sheet).contains("\nDrip tray\n"));
        tap(measureRow(sheet, R.id.txtItem2Detail, "Gloves, heat resistant").findViewById(R.id.info_clear_icon));
        tap(sheet.findViewById(R.id.closeIcon));
        tapMenu(screen, R.id.itemSave);
        press(dialogWith("WO-0001 was saved."), true);
        shown = textOf(openRisk(workSteps(list)));
        assertFalse(shown, shown.contains("Gloves, heat resistant"));
        assertTrue(shown, shown.contains("\nDrip tray\n"));
    }

    /**
     * A delete while another row is edited leaves the popup working: the rebuilt list keeps its
     * section headers, and Add opens a new row.
     */
    @Test
    public void aMeasureDeletedWhileAnotherIsEditedLeavesThePopupWorking() throws Exception {
        DynamicActivity screen = workSteps(openFromMenu(Launcher.signIn("demo", "demo123"), "Work orders"));
        View sheet = openRisk(screen);
        addMeasure(sheet, "SE1", "Drip tray");
        tap(measureRow(sheet, R.id.txtItem2Detail, "Gloves").findViewById(R.id.info_edit_icon));
        tap(measureRow(sheet, R.id.txtItem2Detail, "Drip tray").findViewById(R.id.info_clear_icon));
        View add = measureRow(sheet, R.id.info_add_txt, "Add Spilling and expansion");
        assertEquals(1, ((RecyclerView) add.getParent()).getItemDecorationCount());

        addMeasure(sheet, "SE2", "Bucket");
        assertNotNull(measureRow(sheet, R.id.txtItem2Detail, "Bucket"));
    }

    /** Adds a spilling and expansion measure in the open popup, typed in and confirmed. */
    private static void addMeasure(View sheet, String code, String name) {
        tap(measureRow(sheet, R.id.info_add_txt, "Add Spilling and expansion").findViewById(R.id.info_add_card));
        View added = measureRow(sheet, R.id.info_done_icon, null);
        ((TextView) added.findViewById(R.id.editTxtItem1Detail)).setText(code);
        ((TextView) added.findViewById(R.id.editTxtItem2Detail)).setText(name);
        tap(added.findViewById(R.id.info_done_icon));
    }

    /** WO-0001's work steps, opened from the long-press menu of its row in the list. */
    private static DynamicActivity workSteps(DynamicActivity list) throws InterruptedException {
        UltimateRecyclerView rows = DynamicScreens.list(DynamicScreens.page(list, 0), R.id.TableListTemplate1RV);
        DynamicScreens.scrollToEnd(rows);
        DynamicScreens.longPress(list, rowWith(rows.mRecyclerView, "WO-0001"), "Work steps");
        return shown((DynamicActivity) Launcher.next());
    }

    /** Opens the first risk's measures popup (on the screen's risks tab) and returns its sheet. */
    private static View openRisk(DynamicActivity screen) throws InterruptedException {
        FilterJobsTest.selectTab(screen, 1);
        SubTemplateFragment risks = (SubTemplateFragment) DynamicScreens.page(screen, 1);
        waitFor(() -> names(risks).size() == 1);
        assertEquals("Hot surface", ((TextView) row(risks, 0).findViewById(R.id.txtItem3)).getText().toString());
        tap(row(risks, 0).findViewById(R.id.btnDetail));
        RiskDetailPopup popup = (RiskDetailPopup) screen.getSupportFragmentManager().findFragmentByTag("Alert");
        assertNotNull(popup);
        return popup.getDialog().getWindow().getDecorView();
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
