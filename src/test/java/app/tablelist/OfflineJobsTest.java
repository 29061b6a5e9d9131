package app.tablelist;

import static app.tablelist.FormScreens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solrabex.beam.R;
import com.solrabex.zenratro.ServerTestBase;
import com.solrabex.zenratro.Launcher;
import com.solrabex.zenratro.ui.dynamic.DynamicActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import app.offline.OfflineDataStore;
import app.zenratro.service.AppSessionManager;

/**
 * The offline jobs from the program's start against the backend stand-in: prepare data for
 * offline work, check records out of a list, work offline, match back and go online again.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineJobsTest extends ServerTestBase {

    static OfflineDataStore store() {
        OfflineDataStore store = new OfflineDataStore(RuntimeEnvironment.getApplication());
        store.openDatabase();
        return store;
    }

    // ---- the jobs ----

    @Test
    public void prepareDownloadsListsAndFormsForOfflineWork() throws Exception {
        Launcher.tapMenu(Launcher.signIn("demo", "demo123"), "Prepare offline data");
        DynamicActivity prepare = (DynamicActivity) Launcher.next();
        waitFor(() -> recycler(prepare) != null && recycler(prepare).getAdapter().getItemCount() >= 3);
        RecyclerView rows = recycler(prepare);
        String imported = prepare.getString(R.string.import_success);

        // row by row: a selection list, then the add forms of each work-order type
        tap(rowWith(rows, "Work order types").findViewById(R.id.card_view_outer));
        waitFor(() -> imported.equals(text(rowWith(rows, "Work order types"), R.id.txtHeader2)));
        assertEquals(imported, text(rowWith(rows, "Work order types"), R.id.txtHeader2));
        assertEquals(3, store().getModule("Definition/GetWorkOrderTypesForSelectList").fields.size());
        tap(rowWith(rows, "Work order forms").findViewById(R.id.card_view_outer));
        waitFor(() -> imported.equals(text(rowWith(rows, "Work order forms"), R.id.txtHeader2)));
        assertEquals(3, store().getAllAddTemplates().size());
        assertEquals(1, store().getEmptyTemplate("WorkOrder").data.get(0).areas.get(0).fields.size());

        // re-import a list with its row's refresh button: the row says so, then shows the import done
        View types = rowWith(rows, "Work order types");
        types.findViewById(R.id.refrestBtn).performClick();
        assertEquals(prepare.getString(R.string.reimport), text(types, R.id.txtHeader2));
        waitFor(() -> imported.equals(text(rowWith(rows, "Work order types"), R.id.txtHeader2)));
        assertEquals(imported, text(rowWith(rows, "Work order types"), R.id.txtHeader2));

        // start all, confirmed twice (the second time because data was imported before)
        prepare.findViewById(R.id.startAllBtn).performClick();
        press(dialogWith(prepare.getString(R.string.offline_content)), true);
        press(dialogWith(prepare.getString(R.string.before_imported)), true);
        press(dialogWith(prepare.getString(R.string.tamamlandi)), true);

        // rows are picked for offline work in a multiple-selection list: all, none, all, then imported
        tap(rowWith(rows, "Assets").findViewById(R.id.card_view_outer));
        DynamicActivity picker = (DynamicActivity) Launcher.next();
        waitFor(() -> recycler(picker) != null);
        rowWith(recycler(picker), "P-101 Feed pump");
        picker.findViewById(R.id.FabSelectableListTemplate1).performClick();
        assertEquals("Assets(4/10)", picker.getSupportActionBar().getTitle().toString());
        picker.findViewById(R.id.FabDeselectBtn).performClick();
        assertEquals("Assets(0/10)", picker.getSupportActionBar().getTitle().toString());
        assertEquals(View.GONE, picker.findViewById(R.id.btnMultipleSelect).getVisibility());
        picker.findViewById(R.id.FabSelectableListTemplate1).performClick();
        tap(picker.findViewById(R.id.btnMultipleSelect));
        press(dialogWith("\nYes\n"), true);
        assertNotNull(dialogWith(imported));
        assertEquals(4, store().getModule("Asset/GetAssetsForSelectList").fields.size());
        // back on the list (the host pauses and resumes it), the row shows the count
        ReflectionHelpers.callInstanceMethod(Activity.class, prepare, "performPause");
        ReflectionHelpers.callInstanceMethod(Activity.class, prepare, "performResume",
                ClassParameter.from(boolean.class, false),
                ClassParameter.from(String.class, "back"));
        waitFor(() -> "(4 / 10)".equals(text(rowWith(rows, "Assets"), R.id.txtHeader2)));
        assertEquals("(4 / 10)", text(rowWith(rows, "Assets"), R.id.txtHeader2));

        // a failed download marks its row with an error
        server.stop();
        tap(rowWith(rows, "Work order forms").findViewById(R.id.refrestBtn));
        String failed = prepare.getString(R.string.import_error);
        waitFor(() -> failed.equals(text(rowWith(rows, "Work order forms"), R.id.txtHeader2)));
        assertEquals(failed, text(rowWith(rows, "Work order forms"), R.id.txtHeader2));
    }

    /** Opens the main menu's "Work orders" list and waits for its rows. */
    static DynamicActivity workOrders(Activity main) throws InterruptedException {
        Launcher.tapMenu(main, "Work orders");
        DynamicActivity list = (DynamicActivity) Launcher.next();
        waitFor(() -> list.findViewById(R.id.btnOfflineSelect) != null && recycler(list) != null);
        rowWith(recycler(list), "WO-0012");
        return list;
    }

    static RecyclerView recycler(Activity activity) {
        RecyclerView found = null;
        java.util.ArrayDeque<View> todo = new java.util.ArrayDeque<>();
        todo.add(activity.getWindow().getDecorView());
        while (!todo.isEmpty() && found == null) {
            View v = todo.poll();
            if (v instanceof RecyclerView && v.isShown() && ((RecyclerView) v).getAdapter() != null) found = (RecyclerView) v;
            if (v instanceof android.view.ViewGroup)
                for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) todo.add(((android.view.ViewGroup) v).getChildAt(i));
        }
        return found;
    }

    @Test
    public void checkOutFromAListStoresTheRecordsAndRefusesLockedOnes() throws Exception {
        Activity main = Launcher.signIn("demo", "demo123");
        DynamicActivity list = workOrders(main);
        TextView select = list.findViewById(R.id.btnOfflineSelect);
        assertEquals(list.getString(R.string.select), select.getText().toString());
        select.performClick();
        tap(rowWith(recycler(list), "WO-0012").findViewById(R.id.cbOffline));
        tap(rowWith(recycler(list), "WO-0005").findViewById(R.id.cbOffline));
        assertEquals(list.getString(R.string.import_module), select.getText().toString());
        select.performClick();
        // the locked record is refused and listed in the error sheet; the other is stored
        assertNotNull(dialogWith("5 : " + list.getString(R.string.already_other_locked)));
        assertEquals("WO-0012", store().getService(12, "WorkOrder").data.get(0).areas.get(0).fields.get(0).get(0).control.text);
        assertEquals(null, store().getService(5, "WorkOrder"));
        assertEquals("12", store().getMasterService("WorkOrder/GetList").id);
        press(dialogWith(list.getString(R.string.tamamlandi)), true);
        list.finish();

        // the same from a TableListTemplate6 list (assets)
        Launcher.tapMenu(main, "Assets");
        DynamicActivity assets = (DynamicActivity) Launcher.next();
        waitFor(() -> recycler(assets) != null);
        selectAndPress(assets, "P-101");
        press(dialogWith(assets.getString(R.string.tamamlandi)), true);
        assertNotNull(store().getService(1, "Asset"));
        assertEquals("1", store().getMasterService("Asset/GetList").id);

        // a second check-out keeps the first record's id beside its own
        selectAndPress(assets, "C-201");
        press(dialogWith(assets.getString(R.string.tamamlandi)), true);
        assertEquals(new HashSet<>(Arrays.asList("1", "2")), storedIds("Asset/GetList"));
        // the list reloads its rows after the check-out; the server stops once they are back
        rowWith(recycler(assets), "G-301");

        // one the server can't answer gives the select button back
        server.stop();
        selectAndPress(assets, "G-301");
        waitFor(() -> assets.findViewById(R.id.btnOfflineSelect).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, assets.findViewById(R.id.btnOfflineSelect).getVisibility());
    }

    /** The ids of the records checked out from the list at this path. */
    static Set<String> storedIds(String path) {
        return new HashSet<>(Arrays.asList(store().getMasterService(path).id.split(",")));
    }

    /** Selects the rows with these texts in select mode and presses the select button again. */
    static void selectAndPress(DynamicActivity list, String... rows) throws InterruptedException {
        TextView select = list.findViewById(R.id.btnOfflineSelect);
        select.performClick();
        for (String row : rows) tap(rowWith(recycler(list), row).findViewById(R.id.cbOffline));
        select.performClick();
    }

    static EditText editTextShowing(View root, String text) {
        if (root instanceof EditText && text.contentEquals(((EditText) root).getText())) return (EditText) root;
        if (root instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                EditText found = editTextShowing(((android.view.ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    @Test
    public void workOfflineThenMatchBackAndGoOnline() throws Exception {
        Activity main = Launcher.signIn("demo", "demo123");
        DynamicActivity list = workOrders(main);
        selectAndPress(list, "WO-0012", "WO-0011");
        waitFor(() -> store().getMasterService("WorkOrder/GetList") != null);
        list.finish();

        // the main menu's Offline item: the offline menu, with counts on the dashboard
        Launcher.tapMenu(main, "Work offline");
        Activity offline = Launcher.next();
        assertTrue(AppSessionManager.getInstance(offline).isOfflineMode());
        assertEquals("Work orders;Back online;Log out;", Launcher.menuHeaders(offline));
        View tile = rowWith(recycler(offline), "Work orders");
        assertEquals("2", text(tile, R.id.txtTotalCount));
        assertEquals("0", text(tile, R.id.txtChangedCount));

        // the stored list (Master), then a record (Service) edited and saved into the store
        Launcher.tapMenu(offline, "Work orders");
        DynamicActivity stored = (DynamicActivity) Launcher.next();
        waitFor(() -> recycler(stored) != null);
        tap(rowWith(recycler(stored), "WO-0012").findViewById(R.id.card_view_outer));
        DynamicActivity record = (DynamicActivity) Launcher.next();
        waitFor(() -> editTextShowing(record.getWindow().getDecorView(), "Conveyor roller lubrication") != null);
        editTextShowing(record.getWindow().getDecorView(), "Conveyor roller lubrication").setText("Rollers greased offline");
        waitFor(() -> new com.google.gson.Gson().toJson(record.tabs).contains("Rollers greased offline"));
        FormScreens.tapMenu(record, R.id.itemSave);
        press(dialogWith("\nYes\n"), true);
        assertEquals(1, store().getService(12, "WorkOrder").changed);
        assertTrue(new com.google.gson.Gson().toJson(store().getService(12, "WorkOrder").data).contains("Rollers greased offline"));
        // the stored list, opened again, shows the edit in the record's row
        Launcher.tapMenu(offline, "Work orders");
        DynamicActivity edited = (DynamicActivity) Launcher.next();
        waitFor(() -> recycler(edited) != null);
        assertNotNull(rowWith(recycler(edited), "Rollers greased offline"));
        edited.finish();

        // going back online is held back while records remain in the store
        Launcher.tapMenu(offline, "Back online");
        press(dialogWith(offline.getString(R.string.unsynchronized_data_content)), false);
        assertTrue(AppSessionManager.getInstance(offline).isOfflineMode());

        // match: the changed record goes to the server and leaves the store
        selectAndPress(stored, "WO-0012");
        press(dialogWith(stored.getString(R.string.match_success)), true);
        assertEquals(null, store().getService(12, "WorkOrder"));
        assertEquals("11", store().getMasterService("WorkOrder/GetList").id);
        stored.finish();

        Launcher.tapMenu(offline, "Back online");
        press(dialogWith(offline.getString(R.string.unsynchronized_data_content)), true);
        Activity online = Launcher.next();
        assertTrue(!AppSessionManager.getInstance(offline).isOfflineMode());
        waitFor(() -> Launcher.menuHeaders(online).split(";").length == 14);
        assertEquals(14, Launcher.menuHeaders(online).split(";").length);
        // online again, the server's list shows the work done offline
        assertTrue(textOf(rowWith(recycler(workOrders(online)), "WO-0012")).contains("\nRollers greased offline\n"));
    }

    @Test
    public void aWorkOrderAddedOfflineIsMatchedBackWithAReferenceNumber() throws Exception {
        Activity main = Launcher.signIn("demo", "demo123");
        Launcher.tapMenu(main, "Prepare offline data");
        DynamicActivity prepare = (DynamicActivity) Launcher.next();
        waitFor(() -> recycler(prepare) != null);
        String imported = prepare.getString(R.string.import_success);
        for (String row : new String[]{"Work order types", "Work order forms"}) {
            tap(rowWith(recycler(prepare), row).findViewById(R.id.card_view_outer));
            waitFor(() -> imported.equals(text(rowWith(recycler(prepare), row), R.id.txtHeader2)));
        }
        prepare.finish();
        DynamicActivity list = workOrders(main);
        selectAndPress(list, "WO-0012");
        waitFor(() -> store().getMasterService("WorkOrder/GetList") != null);
        list.finish();
        Launcher.tapMenu(main, "Work offline");
        Activity offline = Launcher.next();
        Launcher.tapMenu(offline, "Work orders");
        DynamicActivity stored = (DynamicActivity) Launcher.next();
        waitFor(() -> stored.findViewById(R.id.FabTableListTemplate1) != null);
        tap(stored.findViewById(R.id.FabTableListTemplate1));

        // the add popup lists the stored work-order types; one opens its stored form
        waitFor(() -> stored.getSupportFragmentManager().findFragmentByTag("Alert") != null);
        View popup = stored.getSupportFragmentManager().findFragmentByTag("Alert").getView();
        RecyclerView types = ((com.marshalchen.ultimaterecyclerview.UltimateRecyclerView) popup.findViewById(R.id.GetDetailFormPopupRecycler)).mRecyclerView;
        tap(rowWith(types, "(CM) Corrective"));
        DynamicActivity form = FormScreens.shown((DynamicActivity) Launcher.next());
        ((EditText) FormScreens.row(FormScreens.page(form, FormTemplate1Fragment.class), "Description").findViewById(R.id.TxtEditable)).setText("Belt squeaks");
        waitFor(() -> new com.google.gson.Gson().toJson(form.tabs).contains("Belt squeaks"));
        FormScreens.tapMenu(form, R.id.itemSave);
        press(dialogWith("\nYes\n"), true);
        press(dialogWith(form.getString(R.string.tamamlandi)), true);

        // the new record shows in the stored list; ticked, it is matched back and the server gives it a number
        stored.finish();
        Launcher.tapMenu(offline, "Work orders");
        DynamicActivity again = (DynamicActivity) Launcher.next();
        waitFor(() -> recycler(again) != null);
        selectAndPress(again, "Belt squeaks");
        assertNotNull(dialogWith("OFF-1 : WO-0013"));
    }
}
