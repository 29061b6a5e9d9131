package app.tablelist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.marshalchen.ultimaterecyclerview.UltimateRecyclerView;
import com.solrabex.beam.R;
import com.solrabex.zenratro.ServerTestBase;
import com.solrabex.zenratro.Launcher;
import com.solrabex.zenratro.ui.dynamic.DynamicActivity;
import com.solrabex.zenratro.ui.login.LoginActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import app.offline.OfflineDataStore;

/**
 * The offline jobs from the program's start against the backend stand-in: prepare data for
 * offline work, check records out of a list, work offline, match back, and log in offline.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineJobsTest extends ServerTestBase {

    // ---- steps a user takes ----

    /** From the start through the login screen to the main screen. */
    static Activity signIn(String user, String password) throws InterruptedException {
        Activity main = Launcher.signIn(user, password);
        if (main == null) {
            throw new AssertionError("sign-in did not reach the main screen; dialog: " + dialogText());
        }
        return main;
    }

    /** Taps the drawer menu row whose text is header (the drawer reacts to touches, not clicks). */
    static void tapMenu(Activity main, String header) throws InterruptedException {
        UltimateRecyclerView drawer = main.findViewById(R.id.ListViewDrawerMenu);
        waitFor(() -> rowWithText(drawer.mRecyclerView, header) != null);
        tapRow(drawer.mRecyclerView, header);
    }

    /** Taps the row of a recycler list that shows text, with a touch down and up on it. */
    static void tapRow(RecyclerView list, String text) {
        View row = rowWithText(list, text);
        assertNotNull("no row shows " + text, row);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1100));
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static View rowWithText(RecyclerView list, String text) {
        if (list == null || list.getAdapter() == null) return null;
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 800);
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            if (holder != null && shows(holder.itemView, text)) return holder.itemView;
        }
        return null;
    }

    static boolean shows(View view, String text) {
        if (view instanceof TextView) return text.contentEquals(((TextView) view).getText());
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) if (shows(group.getChildAt(i), text)) return true;
        }
        return false;
    }

    static void dump(View v, StringBuilder out) {
        if (v instanceof TextView) out.append(((TextView) v).getText()).append(" | ");
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) dump(((android.view.ViewGroup) v).getChildAt(i), out);
    }

    /** Clicks the view with this id in a row, after the screens' one-second tap guard. */
    static void click(View row, int id) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1100));
        row.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses yes (positive) or no on the dialog on top. */
    static void answer(boolean yes) throws InterruptedException {
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(yes ? R.id.positive_button : R.id.negative_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts of the dialog on top, or "" when none shows. */
    static String dialogText() {
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        StringBuilder out = new StringBuilder();
        if (d != null && d.isShowing()) dump(d.getWindow().getDecorView(), out);
        return out.toString();
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static OfflineDataStore store() {
        OfflineDataStore store = new OfflineDataStore(RuntimeEnvironment.getApplication());
        store.openDatabase();
        return store;
    }

    // ---- the jobs ----

    @Test
    public void prepareDownloadsListsAndFormsForOfflineWork() throws Exception {
        Activity main = signIn("demo", "demo123");
        tapMenu(main, "Prepare offline data");
        DynamicActivity prepare = (DynamicActivity) Launcher.next();
        UltimateRecyclerView sections = prepare.findViewById(R.id.OfflineListTemplate1RV);
        waitFor(() -> sections != null && sections.mRecyclerView.getAdapter() != null && sections.mRecyclerView.getAdapter().getItemCount() >= 3);
        RecyclerView rows = sections.mRecyclerView;
        String imported = prepare.getString(R.string.import_success);

        // row by row: a selection list, then the add forms of each work-order type
        click(rowWithText(rows, "Work order types"), R.id.card_view_outer);
        waitFor(() -> imported.equals(text(rowWithText(rows, "Work order types"), R.id.txtHeader2)));
        assertEquals(imported, text(rowWithText(rows, "Work order types"), R.id.txtHeader2));
        assertEquals(3, store().getModule("Definition/GetWorkOrderTypesForSelectList").fields.size());
        click(rowWithText(rows, "Work order forms"), R.id.card_view_outer);
        waitFor(() -> imported.equals(text(rowWithText(rows, "Work order forms"), R.id.txtHeader2)));
        assertEquals(3, store().getAllAddTemplates().size());
        assertEquals(1, store().getEmptyTemplate("WorkOrder").data.get(0).areas.get(0).fields.size());

        // re-import a list with its row's refresh button
        store().deleteModule("Definition/GetWorkOrderTypesForSelectList");
        click(rowWithText(rows, "Work order types"), R.id.refrestBtn);
        waitFor(() -> store().getModule("Definition/GetWorkOrderTypesForSelectList") != null);
        assertNotNull(store().getModule("Definition/GetWorkOrderTypesForSelectList"));

        // start all, confirmed twice (the second time because data was imported before)
        prepare.findViewById(R.id.startAllBtn).performClick();
        answer(true);
        answer(true);
        String done = prepare.getString(R.string.tamamlandi);
        waitFor(() -> dialogText().contains(done));
        assertTrue(dialogText(), dialogText().contains(done));
        answer(true);

        // rows are picked for offline work in a multiple-selection list: all, none, all, then imported
        click(rowWithText(rows, "Assets"), R.id.card_view_outer);
        DynamicActivity picker = (DynamicActivity) Launcher.next();
        waitFor(() -> rowWithText(recycler(picker), "P-101 Feed pump") != null);
        picker.findViewById(R.id.FabSelectableListTemplate1).performClick();
        assertEquals("Assets(4/10)", picker.getSupportActionBar().getTitle().toString());
        picker.findViewById(R.id.FabDeselectBtn).performClick();
        assertEquals("Assets(0/10)", picker.getSupportActionBar().getTitle().toString());
        assertEquals(View.GONE, picker.findViewById(R.id.btnMultipleSelect).getVisibility());
        picker.findViewById(R.id.FabSelectableListTemplate1).performClick();
        click(picker.getWindow().getDecorView(), R.id.btnMultipleSelect);
        answer(true);
        waitFor(() -> dialogText().contains(imported));
        assertEquals(4, store().getModule("Asset/GetAssetsForSelectList").fields.size());
        // back on the list (the host pauses and resumes it), the row shows the count
        ReflectionHelpers.callInstanceMethod(Activity.class, prepare, "performPause");
        ReflectionHelpers.callInstanceMethod(Activity.class, prepare, "performResume",
                ClassParameter.from(boolean.class, false),
                ClassParameter.from(String.class, "back"));
        waitFor(() -> "(4 / 10)".equals(text(rowWithText(rows, "Assets"), R.id.txtHeader2)));
        assertEquals("(4 / 10)", text(rowWithText(rows, "Assets"), R.id.txtHeader2));

        // a failed download marks its row with an error
        server.stop();
        click(rowWithText(rows, "Work order forms"), R.id.refrestBtn);
        String failed = prepare.getString(R.string.import_error);
        waitFor(() -> failed.equals(text(rowWithText(rows, "Work order forms"), R.id.txtHeader2)));
        assertEquals(failed, text(rowWithText(rows, "Work order forms"), R.id.txtHeader2));
    }

    /** Opens the main menu's "Work orders" list and waits for its rows. */
    static DynamicActivity workOrders(Activity main) throws InterruptedException {
        tapMenu(main, "Work orders");
        DynamicActivity list = (DynamicActivity) Launcher.next();
        waitFor(() -> list.findViewById(R.id.btnOfflineSelect) != null && rowWithText(recycler(list), "WO-0012") != null);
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
        Activity main = signIn("demo", "demo123");
        DynamicActivity list = workOrders(main);
        TextView select = list.findViewById(R.id.btnOfflineSelect);
        assertEquals(list.getString(R.string.select), select.getText().toString());
        select.performClick();
        click(rowWithText(recycler(list), "WO-0012"), R.id.cbOffline);
        click(rowWithText(recycler(list), "WO-0005"), R.id.cbOffline);
        assertEquals(list.getString(R.string.import_module), select.getText().toString());
        select.performClick();
        // the locked record is refused and listed in the error sheet; the other is stored
        String locked = list.getString(R.string.already_other_locked);
        waitFor(() -> dialogText().contains(locked));
        assertTrue(dialogText(), dialogText().contains("5 : " + locked));
        assertEquals("WO-0012", store().getService(12, "WorkOrder").data.get(0).areas.get(0).fields.get(0).get(0).control.text);
        assertEquals(null, store().getService(5, "WorkOrder"));
        assertEquals("12", store().getMasterService("WorkOrder/GetList").id);
        list.finish();

        // the same from a TableListTemplate6 list (assets)
        tapMenu(main, "Assets");
        DynamicActivity assets = (DynamicActivity) Launcher.next();
        waitFor(() -> rowWithText(recycler(assets), "P-101") != null);
        selectAndPress(assets, "P-101");
        waitFor(() -> store().getMasterService("Asset/GetList") != null);
        assertNotNull(store().getService(1, "Asset"));
        assertEquals("1", store().getMasterService("Asset/GetList").id);
    }

    /** Selects the rows with these texts in select mode and presses the select button again. */
    static void selectAndPress(DynamicActivity list, String... rows) {
        TextView select = list.findViewById(R.id.btnOfflineSelect);
        select.performClick();
        for (String row : rows) click(rowWithText(recycler(list), row), R.id.cbOffline);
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

    static void setNetwork(boolean connected) {
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(connected ? org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED, android.net.ConnectivityManager.TYPE_WIFI, 0, true,
                android.net.NetworkInfo.State.CONNECTED) : null);
    }

    @Test
    public void workOfflineThenMatchBackAndGoOnline() throws Exception {
        Activity main = signIn("demo", "demo123");
        DynamicActivity list = workOrders(main);
        selectAndPress(list, "WO-0012", "WO-0011");
        waitFor(() -> store().getMasterService("WorkOrder/GetList") != null);
        list.finish();

        // the main menu's Offline item: the offline menu, with counts on the dashboard
        tapMenu(main, "Work offline");
        Activity offline = Launcher.next();
        assertTrue(app.zenratro.service.AppSessionManager.getInstance(offline).isOfflineMode());
        View tile = rowWithText(recycler(offline), "Work orders");
        assertEquals("2", text(tile, R.id.txtTotalCount));
        assertEquals("0", text(tile, R.id.txtChangedCount));

        // the stored list (Master), then a record (Service) edited and saved into the store
        tapMenu(offline, "Work orders");
        DynamicActivity stored = (DynamicActivity) Launcher.next();
        waitFor(() -> recycler(stored) != null && rowWithText(recycler(stored), "WO-0011") != null);
        click(rowWithText(recycler(stored), "WO-0012"), R.id.card_view_outer);
        DynamicActivity record = (DynamicActivity) Launcher.next();
        waitFor(() -> editTextShowing(record.getWindow().getDecorView(), "Conveyor roller lubrication") != null);
        editTextShowing(record.getWindow().getDecorView(), "Conveyor roller lubrication").setText("Rollers greased offline");
        waitFor(() -> new com.google.gson.Gson().toJson(record.tabs).contains("Rollers greased offline"));
        record.onOptionsItemSelected(shadowOf(record).getOptionsMenu().findItem(R.id.itemSave));
        answer(true);
        assertEquals(1, store().getService(12, "WorkOrder").changed);
        assertTrue(new com.google.gson.Gson().toJson(store().getService(12, "WorkOrder").data).contains("Rollers greased offline"));
        // the stored list, opened again, shows the edit in the record's row
        tapMenu(offline, "Work orders");
        DynamicActivity edited = (DynamicActivity) Launcher.next();
        waitFor(() -> recycler(edited) != null && rowWithText(recycler(edited), "Rollers greased offline") != null);
        assertNotNull(rowWithText(recycler(edited), "Rollers greased offline"));
        edited.finish();

        // going back online is held back while records remain in the store
        tapMenu(offline, "Back online");
        String unsynced = offline.getString(R.string.unsynchronized_data_content);
        assertTrue(dialogText(), dialogText().contains(unsynced));
        answer(false);
        assertTrue(app.zenratro.service.AppSessionManager.getInstance(offline).isOfflineMode());

        // match: the changed record goes to the server and leaves the store
        selectAndPress(stored, "WO-0012");
        String matched = stored.getString(R.string.match_success);
        waitFor(() -> dialogText().contains(matched));
        assertTrue(dialogText(), dialogText().contains(matched));
        assertEquals(null, store().getService(12, "WorkOrder"));
        assertEquals("11", store().getMasterService("WorkOrder/GetList").id);
        answer(true);
        stored.finish();

        tapMenu(offline, "Back online");
        answer(true);
        assertTrue(!app.zenratro.service.AppSessionManager.getInstance(offline).isOfflineMode());
        // online again, the server's list shows the work done offline
        DynamicActivity online = workOrders(Launcher.next());
        StringBuilder shown = new StringBuilder();
        dump(rowWithText(recycler(online), "WO-0012"), shown);
        assertTrue(shown.toString(), shown.toString().contains("Rollers greased offline"));
    }

    @Test
    public void aWorkOrderAddedOfflineIsMatchedBackWithAReferenceNumber() throws Exception {
        Activity main = Launcher.signIn("demo", "demo123");
        tapMenu(main, "Prepare offline data");
        DynamicActivity prepare = (DynamicActivity) Launcher.next();
        RecyclerView sections = ((UltimateRecyclerView) prepare.findViewById(R.id.OfflineListTemplate1RV)).mRecyclerView;
        String imported = prepare.getString(R.string.import_success);
        for (String row : new String[]{"Work order types", "Work order forms"}) {
            waitFor(() -> rowWithText(sections, row) != null);
            click(rowWithText(sections, row), R.id.card_view_outer);
            waitFor(() -> imported.equals(text(rowWithText(sections, row), R.id.txtHeader2)));
        }
        prepare.finish();
        DynamicActivity list = workOrders(main);
        selectAndPress(list, "WO-0012");
        waitFor(() -> store().getMasterService("WorkOrder/GetList") != null);
        list.finish();
        tapMenu(main, "Work offline");
        Activity offline = Launcher.next();
        tapMenu(offline, "Work orders");
        DynamicActivity stored = (DynamicActivity) Launcher.next();
        waitFor(() -> stored.findViewById(R.id.FabTableListTemplate1) != null);
        click(stored.getWindow().getDecorView(), R.id.FabTableListTemplate1);

        // the add popup lists the stored work-order types; one opens its stored form
        waitFor(() -> stored.getSupportFragmentManager().findFragmentByTag("Alert") != null);
        View popup = stored.getSupportFragmentManager().findFragmentByTag("Alert").getView();
        RecyclerView types = ((UltimateRecyclerView) popup.findViewById(R.id.GetDetailFormPopupRecycler)).mRecyclerView;
        waitFor(() -> rowWithText(types, "(CM) Corrective") != null);
        tapRow(types, "(CM) Corrective");
        DynamicActivity form = FormScreens.shown((DynamicActivity) Launcher.next());
        ((EditText) FormScreens.row(FormScreens.page(form, FormTemplate1Fragment.class), "Description").findViewById(R.id.TxtEditable)).setText("Belt squeaks");
        waitFor(() -> new com.google.gson.Gson().toJson(form.tabs).contains("Belt squeaks"));
        form.onOptionsItemSelected(shadowOf(form).getOptionsMenu().findItem(R.id.itemSave));
        answer(true);
        answer(true);

        // the new record shows in the stored list; ticked, it is matched back and the server gives it a number
        stored.finish();
        tapMenu(offline, "Work orders");
        DynamicActivity again = (DynamicActivity) Launcher.next();
        waitFor(() -> recycler(again) != null && rowWithText(recycler(again), "Belt squeaks") != null);
        selectAndPress(again, "Belt squeaks");
        waitFor(() -> dialogText().contains("WO-0013"));
        assertTrue(dialogText(), dialogText().contains("OFF-1 : WO-0013"));
        assertEquals("Belt squeaks", server.record("WorkOrder", 13).get("Description").getAsString());
    }

    @Test
    public void offlineLoginFromTheStartWithoutNetwork() throws Exception {
        signIn("demo", "demo123").finish();
        setNetwork(false);
        Launcher.launch();
        String goOffline = RuntimeEnvironment.getApplication().getString(R.string.go_offline_mode);
        waitFor(() -> dialogText().contains(goOffline));
        answer(true);
        Activity login = Launcher.next();
        assertTrue(login instanceof LoginActivity);
        assertTrue(login.getIntent().getBooleanExtra("isOffline", false));
        ((EditText) login.findViewById(R.id.TxtUserName)).setText("demo");
        ((EditText) login.findViewById(R.id.TxtPassword)).setText("demo123");
        click(login.getWindow().getDecorView(), R.id.ButtonLogin);
        Activity main = Launcher.next();
        assertTrue(String.valueOf(main), main instanceof com.solrabex.zenratro.ui.zenratro.ZenratroManagementActivity);
        assertTrue(app.zenratro.service.AppSessionManager.getInstance(main).isOfflineMode());
        assertEquals("demo", app.zenratro.service.AppSessionManager.getInstance(main).getOfflineUsername());
        waitFor(() -> rowWithText(((UltimateRecyclerView) main.findViewById(R.id.ListViewDrawerMenu)).mRecyclerView, "Back online") != null);
        assertNotNull(rowWithText(((UltimateRecyclerView) main.findViewById(R.id.ListViewDrawerMenu)).mRecyclerView, "Back online"));
    }
}
