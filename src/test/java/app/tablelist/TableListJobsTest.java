/*
 * Exercises each list template the way a user reaches it from the main menu after sign-in: it
 * checks the page fragment's class, row counts, paging and pull-to-refresh, and what a tap, a long
 * press or the add button leads to. Started screens are read in two ways. nextStarted takes the
 * next started intent from the Robolectric application shadow, so its extras can be checked
 * without running the screen. Launcher.next yields the activity itself when the test goes on
 * inside it. saveNewForm types a value, waits until the form's field model holds it, saves, and
 * expects the confirmation dialog. Each test signs in afresh.
 */
package app.tablelist;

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

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.github.mikephil.charting.charts.LineChart;
import com.marshalchen.ultimaterecyclerview.UltimateRecyclerView;
import com.solrabex.beam.R;
import com.solrabex.zenratro.ServerTestBase;
import com.solrabex.zenratro.Launcher;
import com.solrabex.zenratro.ui.dynamic.DynamicActivity;
import com.solrabex.zenratro.ui.dynamic.DynamicScreens;
import com.solrabex.zenratro.ui.zenratro.ZenratroManagementActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.stream.IntStream;

import app.longpress.DetailFormPopupFragment;
import app.zenratro.service.AppSessionManager;

/**
 * The list templates, each opened from the main menu after sign-in as a user would: first page,
 * next page, pull to refresh, and where the template has them a tap on a record and the add button.
 */
@RunWith(RobolectricTestRunner.class)
public class TableListJobsTest extends ServerTestBase {

    /** CV-401's counter readings in the stand-in's data. */
    private static final int COUNTER_READINGS = 3;

    /**
     * The started intent is taken off Robolectric's queue, and the result is null when nothing was
     * started; lockRulesOnTapAndLongPress relies on that null to show that no form opened.
     */
    private static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * The list opens with a first page of 10 rows, newest WO-0012 on top. Scrolling to the end
     * brings in the last 2 rows, for 12 in all, and a pull goes back to the first page of 10.
     */
    @Test
    public void template1WorkOrdersPageRefreshOpenAndAdd() throws Exception {
        DynamicActivity screen = openFromMenu(Launcher.signIn("demo", "demo123"), "Work orders");
        Fragment page = page(screen, 0);
        assertTrue(page instanceof TableListFragment3);
        UltimateRecyclerView list = list(page, R.id.TableListTemplate1RV);
        assertEquals(10, rows(list));
        // Wrapping the code in newlines matches it as a whole text of the row rather than as part
        // of a longer one.
        assertTrue(textOf(row(list, 0)).contains("\nWO-0012\n"));

        DynamicScreens.scrollToEnd(list);
        waitFor(() -> rows(list) == 12);
        assertEquals(12, rows(list));
        assertFalse(list.isLoadMoreEnabled()); // all 12 held: no further page is asked for

        DynamicScreens.pull(list);
        waitFor(() -> rows(list) == 10);
        assertEquals(10, rows(list));

        tap(row(list, 0).findViewById(R.id.card_view_outer));
        Intent open = nextStarted();
        assertEquals("WorkOrder/GetDetailForm", open.getStringExtra("ServicePath"));
        // The tapped top row is WO-0012, so the detail form is asked for with RecordId 12 and that
        // code as its header.
        assertEquals(12, open.getIntExtra("RecordId", -1));
        assertEquals("WO-0012", open.getStringExtra("PageHeader"));

        tap(page.getView().findViewById(R.id.FabTableListTemplate1));
        // The add button opens a popup of work order types; picking Inspection starts the detail
        // form with that type's id, 3, in place of a record id.
        Fragment types = popup(screen);
        assertTrue(types instanceof DetailFormPopupFragment);
        tap(rowWith(list(types, R.id.GetDetailFormPopupRecycler).mRecyclerView, "Inspection"));
        Intent form = nextStarted();
        assertEquals("WorkOrder/GetDetailForm", form.getStringExtra("ServicePath"));
        assertEquals(3, form.getIntExtra("WorkOrderTypeId", -1));
    }

    /** A request opened from the list and rejected there shows its new state in the list. */
    @Test
    public void template2WorkRequestsOpenARecordWhoseSavedStateTheListShows() throws Exception {
        // WR-0002 is listed as Waiting. It is rejected in its approval form, and after a pull the
        // same row reads Rejected.
        DynamicActivity screen = openFromMenu(Launcher.signIn("demo", "demo123"), "Work requests");
        Fragment page = page(screen, 0);
        assertTrue(page instanceof TableListFragment2);
        UltimateRecyclerView list = list(page, R.id.TableListTemplate2RV);
        assertEquals(3, rows(list));
        assertTrue(textOf(row(list, 1)).contains("\nWR-0002\n") && textOf(row(list, 1)).contains("\nWaiting\n"));
        tap(row(list, 1));
        DynamicActivity request = FormScreens.shown((DynamicActivity) Launcher.next());
        assertEquals("WorkRequest/GetApprovalForm", request.getIntent().getStringExtra("ServicePath"));
        assertEquals(2, request.getIntent().getIntExtra("RecordId", -1));
        FormScreens.tapMenu(request, R.id.itemReject);
        assertNotNull(dialogWith("WR-0002 was saved."));
        DynamicScreens.pull(list);
        // The reload can briefly leave position 1 unbound, so the row is null-checked before its
        // text is read.
        waitFor(() -> rows(list) == 3 && row(list, 1) != null && textOf(row(list, 1)).contains("\nRejected\n"));
        assertTrue(textOf(row(list, 1)).contains("\nRejected\n"));
    }

    @Test
    public void template2AddsAWorkRequestOnTheChosenForm() throws Exception {
        DynamicActivity screen = openFromMenu(Launcher.signIn("demo", "demo123"), "Work requests");
        Fragment page = page(screen, 0);
        list(page, R.id.TableListTemplate2RV);
        tap(page.getView().findViewById(R.id.FabTableListTemplate2));
        // The form chooser popup is found through the fragment manager under the tag "Alert".
        UltimateRecyclerView forms = list(screen.getSupportFragmentManager().findFragmentByTag("Alert"), R.id.GetDetailFormPopupRecycler);
        tap(rowWith(forms.mRecyclerView, "Fault report"));
        // A new fault report saved with a description is expected to be created as WR-0004.
        saveNewForm((DynamicActivity) Launcher.next(), "Fault", "Description", "Water on the floor", "WR-0004 was created.");
    }

    @Test
    public void template3StockShowsRecords() throws Exception {
        DynamicActivity screen = openFromMenu(Launcher.signIn("demo", "demo123"), "Stock");
        Fragment page = page(screen, 0);
        assertTrue(page instanceof TableListTemplateFragment);
        UltimateRecyclerView list = list(page, R.id.TableListTemplate3RV);
        assertEquals(5, rows(list));
        assertTrue(textOf(row(list, 0)).contains("\nQuantity\n"));
    }

    @Test
    public void template4NotificationsMarkAllReadAndOpen() throws Exception {
        DynamicActivity screen = openFromMenu(Launcher.signIn("demo", "demo123"), "Notifications");
        Fragment page = page(screen, 0);
        assertTrue(page instanceof RecordListFragment);
        UltimateRecyclerView list = list(page, R.id.TableListTemplate4RV);
        // Three notifications are shown, and the third one starts as Unread.
        assertEquals(3, rows(list));
        assertTrue(textOf(row(list, 2)).contains("\nUnread\n"));
        View allRead = page.getView().findViewById(R.id.AllReadBtn);
        assertEquals(View.VISIBLE, allRead.getVisibility());
        tap(allRead);
        // the server answered: the list reloads with every row read
        waitFor(() -> rows(list) == 3 && IntStream.range(0, 3).allMatch(i -> row(list, i) != null && textOf(row(list, i)).contains("\nRead\n")));
        for (int i = 0; i < 3; i++) assertTrue(textOf(row(list, i)).contains("\nRead\n"));

        tap(row(list, 0).findViewById(R.id.card_view_outer));
        Intent open = nextStarted();
        assertEquals("System/GetNotificationDetail", open.getStringExtra("ServicePath"));
    }

    @Test
    public void template5MaterialsShowsRecordsAndAddsOne() throws Exception {
        // The add button leads straight into a new material form; there is no type popup here, and
        // saving code M-1006 creates that record.
        DynamicActivity screen = openFromMenu(Launcher.signIn("demo", "demo123"), "Materials");
        Fragment page = page(screen, 0);
        assertTrue(page instanceof TableListFragment);
        UltimateRecyclerView list = list(page, R.id.TableListTemplate5RV);
        assertEquals(5, rows(list));
        assertTrue(textOf(row(list, 0)).contains("\nWarehouse\n"));
        tap(page.getView().findViewById(R.id.FabTableListTemplate5));
        saveNewForm((DynamicActivity) Launcher.next(), "Code", "Code", "M-1006", "M-1006 was created.");
    }

    /** A new asset is saved, and the asset map opened from the dashboard lists it. */
    @Test
    public void template6AddsAnAssetThatTheAssetMapShows() throws Exception {
        // The main activity is kept, because the dashboard tile for the asset map is tapped from
        // it later on.
        ZenratroManagementActivity main = Launcher.signIn("demo", "demo123");
        DynamicActivity screen = openFromMenu(main, "Assets");
        Fragment page = page(screen, 0);
        UltimateRecyclerView assets = list(page, R.id.TableListTemplate6RV);
        tap(page.getView().findViewById(R.id.FabTableListTemplate6));
        saveNewForm((DynamicActivity) Launcher.next(), "Name", "Name", "Cooling fan", "AS-0005 was created.");
        // the refreshed list holds it, and its row opens its history page
        DynamicScreens.pull(assets);
        tap(rowWith(assets.mRecyclerView, "AS-0005").findViewById(R.id.card_view_outer));
        DynamicActivity history = (DynamicActivity) Launcher.next();
        list(page(history, 0), R.id.DetailTemplate1RV);
        // The history page's texts must hold the name directly followed by its code.
        assertTrue(textOf(history.getWindow().getDecorView()).contains("\nCooling fan\nAS-0005\n"));

        tap(rowWith(dashboard.DashboardFragmentTest.tiles(main), "Asset map"));
        Activity map = Launcher.next();
        // Location permission is answered as denied, and the map screen is expected to load its
        // page regardless. The request code 34 is passed on as given.
        map.onRequestPermissionsResult(34, new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[]{android.content.pm.PackageManager.PERMISSION_DENIED});
        // the web view's part: the page it was given to load
        String url = shadowOf((android.webkit.WebView) map.findViewById(R.id.WebViewPnl)).getLastLoadedUrl();
        // The URL handed to the WebView is fetched directly, and the page it returns must list the
        // asset just saved.
        try (java.io.InputStream in = new java.net.URL(url).openStream()) {
            String shown = new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
            assertTrue(shown, shown.contains("Cooling fan"));
        }
    }

    /** Types into a new form's text box (by header and control id), saves the form and waits for the answer. */
    private static void saveNewForm(DynamicActivity form, String header, String id, String text, String saved) throws Exception {
        // The value is awaited in the form's field model before Save is tapped, so that the save
        // sends the typed text.
        FormTemplate1Fragment page = FormScreens.page(FormScreens.shown(form), FormTemplate1Fragment.class);
        ((android.widget.EditText) FormScreens.row(page, header).findViewById(R.id.TxtEditable)).setText(text);
        waitFor(() -> text.equals(FormScreens.field(form, 0, id).control.value));
        FormScreens.tapMenu(form, R.id.itemSave);
        // The confirmation dialog's text is the proof that the server took the record.
        assertNotNull(dialogWith(saved));
    }

    @Test
    public void template6AssetsDynamicRowsOpenTheDetailPage() throws Exception {
        DynamicActivity screen = openFromMenu(Launcher.signIn("demo", "demo123"), "Assets");
        Fragment page = page(screen, 0);
        // The Assets list uses TableListFragment4 with 4 rows. Tapping the first row opens the
        // asset history for RecordId 4.
        assertTrue(page instanceof TableListFragment4);
        UltimateRecyclerView list = list(page, R.id.TableListTemplate6RV);
        assertEquals(4, rows(list));
        View info = row(list, 0).findViewById(R.id.PnlInfo);
        assertTrue(textOf(info), textOf(info).contains("\nCategory\nConveyors\n"));
        tap(row(list, 0).findViewById(R.id.card_view_outer));
        DynamicActivity detail = (DynamicActivity) Launcher.next();
        assertEquals("Asset/GetAssetHistory", detail.getIntent().getStringExtra("ServicePath"));
        assertEquals(4, detail.getIntent().getIntExtra("RecordId", -1));

        // the detail page: image, info, location and chart areas, each through its binder
        Fragment detailPage = page(detail, 0);
        assertTrue(detailPage instanceof DetailTemplateFragment);
        UltimateRecyclerView areas = list(detailPage, R.id.DetailTemplate1RV);
        // The detail page has four areas in order: image, info, location map and counter chart.
        assertEquals(4, rows(areas));
        String image = textOf(row(areas, 0));
        assertTrue(image, image.contains("\nConveyor line\n") && image.contains("\nCV-401\n"));
        assertTrue(textOf(row(areas, 1)).contains("\nCategory\nConveyors\n"));
        assertFalse(row(areas, 1).findViewById(R.id.PnlHeader2).isShown()); // only the first header is filled
        assertTrue(row(areas, 2).findViewById(R.id.detailMap) instanceof com.google.android.gms.maps.MapView);
        LineChart chart = row(areas, 3).findViewById(R.id.lineChart);
        // The chart's first data set has one entry per counter reading of CV-401, which is 3.
        assertEquals(COUNTER_READINGS, chart.getData().getDataSets().get(0).getEntryCount());
        assertTrue(textOf(row(areas, 3)).contains("\nCounter readings\n"));
    }

    /**
     * The single delegation row, when tapped, starts the main screen and finishes the list, and
     * the session's username becomes the delegate's.
     */
    @Test
    public void delegationSignsInAsTheDelegateAndGoesOnOnTheMainScreen() throws Exception {
        DynamicActivity screen = openFromMenu(Launcher.signIn("demo", "demo123"), "Delegations");
        Fragment page = page(screen, 0);
        assertTrue(page instanceof DelegationListFragment);
        UltimateRecyclerView list = list(page, R.id.TableListTemplate4RV);
        assertEquals(1, rows(list));
        assertTrue(textOf(row(list, 0)).contains("\nAyşe Kaya\n"));
        tap(row(list, 0));
        Activity main = Launcher.next();
        assertTrue(main instanceof ZenratroManagementActivity);
        assertTrue(screen.isFinishing());
        assertEquals("ayse", AppSessionManager.getInstance(main).getUsername());
    }

    /** A record locked offline by someone else opens neither its form nor its action menu online; an unlocked one does. */
    @Test
    public void lockRulesOnTapAndLongPress() throws Exception {
        // Both pages are loaded so that WO-0005, the record locked by another user, is among the
        // rows before its position is searched for.
        DynamicActivity screen = openFromMenu(Launcher.signIn("demo", "demo123"), "Work orders");
        UltimateRecyclerView list = list(page(screen, 0), R.id.TableListTemplate1RV);
        DynamicScreens.scrollToEnd(list);
        waitFor(() -> rows(list) == 12);
        int locked = -1;
        for (int i = 0; i < rows(list) && locked < 0; i++) if (textOf(row(list, i)).contains("\nWO-0005\n")) locked = i;
        View card = row(list, locked).findViewById(R.id.card_view_outer);
        tap(card);
        // A tap on the locked card starts nothing; instead it shows the locked message, which is
        // then confirmed.
        assertNull(nextStarted());
        press(dialogWith(screen.getString(R.string.already_other_locked)), true);
        card.performLongClick();
        press(dialogWith(screen.getString(R.string.already_other_locked)), true);
        // A long press on the locked card shows the same message and leaves no "Alert" action
        // popup behind.
        assertNull(screen.getSupportFragmentManager().findFragmentByTag("Alert"));

        // The top row is not locked, so its long press opens the long-press action popup.
        row(list, 0).findViewById(R.id.card_view_outer).performLongClick();
        assertTrue(popup(screen) instanceof app.longpress.LongPressPopupDialog);
    }
}
