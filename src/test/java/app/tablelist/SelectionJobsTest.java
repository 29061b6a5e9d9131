/*
 * Drives the combo-box selection list end to end under Robolectric: each test signs in, opens Work
 * orders, switches to the filter tab (page 1), taps a filter row and takes the picker activity
 * that starts from Launcher.next. It then checks what the picker hands back to the filter and how
 * the filtered list answers. The helpers read the picker's RecyclerView by scrolling each adapter
 * position into view and idling the main looper so that position's holder is bound. The search box
 * sits in the row at position 0. No state is shared between tests, since each one signs in afresh.
 */
package app.tablelist;

import static app.tablelist.FilterJobsTest.assertCodes;
import static app.tablelist.FilterJobsTest.selectTab;
import static com.solrabex.zenratro.ui.dynamic.DynamicScreens.openFromMenu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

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

/**
 * The selection list behind combo boxes (SelectableListFragment with binder.SearchBoxBinder and
 * binder.LabelBinder), opened from a list's filter tab: a search, a single pick and a multiple pick,
 * each returned to the filter, which then filters the list by it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1600dp")
public class SelectionJobsTest extends ServerTestBase {

    /**
     * The search narrows four records to one, and the single pick closes the picker and writes its
     * label into the filter's Asset row; a time set afterwards must still take part in the filter.
     */
    @Test
    public void searchAndSinglePickReturnToTheFilter() throws Exception {
        DynamicActivity screen = openFromMenu(Launcher.signIn("demo", "demo123"), "Work orders");
        FilterTemplate1Fragment filter = (FilterTemplate1Fragment) DynamicScreens.page(screen, 1);
        selectTab(screen, 1);

        tap(FormScreens.row(filter, "Asset"));
        DynamicActivity picker = FormScreens.shown((DynamicActivity) Launcher.next());
        SelectableListFragment list = FormScreens.page(picker, SelectableListFragment.class);
        // The records load asynchronously, so the count is polled first; the assertEquals then
        // reports the actual count if the wait ended without reaching it.
        waitFor(() -> labels(list).size() == 4);
        assertEquals(4, labels(list).size());

        // the search box reloads the list with the records that match
        EditText search = searchBox(list);
        search.setText("compressor");
        // The text is put in place first and the search editor action is sent after it, so the
        // reload asks for "compressor".
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> labels(list).size() == 1);
        assertEquals(List.of("C-201 Air compressor"), labels(list));

        tap(FormScreens.row(list, "C-201 Air compressor"));
        assertTrue(picker.isFinishing());
        // The picker finishing and the Asset row's TxtDescription showing the label together prove
        // that the pick reached the filter and not only the picker.
        assertEquals("C-201 Air compressor", FormScreens.text(FormScreens.row(filter, "Asset"), R.id.TxtDescription));

        // a time picked after the asset (whose pick hands the filter new fields) filters the list too
        tap(FormScreens.row(filter, "Planned time from"));
        // 9 and 15 are the hour and minute set on the "Planned time from" row, and filterItems
        // applies the filter to the list.
        DateTimeRulesTest.pickTime(screen, "Planned time from", 9, 15);
        FormScreens.tapMenu(screen, R.id.filterItems);
        assertCodes(screen, List.of("WO-0010", "WO-0006"));
    }

    @Test
    public void multiplePickReturnsEveryChosenRowToTheFilter() throws Exception {
        DynamicActivity screen = openFromMenu(Launcher.signIn("demo", "demo123"), "Work orders");
        FilterTemplate1Fragment filter = (FilterTemplate1Fragment) DynamicScreens.page(screen, 1);
        selectTab(screen, 1);

        tap(FormScreens.row(filter, "Type"));
        DynamicActivity picker = FormScreens.shown((DynamicActivity) Launcher.next());
        SelectableListFragment list = FormScreens.page(picker, SelectableListFragment.class);
        // The picker is opened from Type, which lists three rows; the Done button stays GONE until
        // some row is picked.
        waitFor(() -> labels(list).size() == 3);
        TextView done = picker.findViewById(R.id.btnMultipleSelect);
        assertEquals(View.GONE, done.getVisibility());

        // each tap toggles a row; a row tapped twice is left out again
        tap(FormScreens.row(list, "Corrective"));
        tap(FormScreens.row(list, "Preventive"));
        tap(FormScreens.row(list, "Inspection"));
        tap(FormScreens.row(list, "Preventive"));
        // Corrective, Preventive, Inspection, then Preventive again: the second tap drops
        // Preventive, which leaves two rows, Corrective and Inspection.
        assertEquals(2, list.selectedFields.size());
        assertEquals(View.VISIBLE, done.getVisibility());
        assertEquals(picker.getString(R.string.tamam), done.getText().toString());

        tap(done);
        assertTrue(picker.isFinishing());
        String shown = FormScreens.text(FormScreens.row(filter, "Type"), R.id.TxtDescription);
        // The shown text is the assertion message, so a failure prints what the Type row actually
        // holds.
        assertTrue(shown, shown.contains("Corrective") && shown.contains("Inspection") && !shown.contains("Preventive"));

        FormScreens.tapMenu(screen, R.id.filterItems);
        // Eight codes are expected, newest first, for the two types chosen.
        assertCodes(screen, List.of("WO-0011", "WO-0010", "WO-0009", "WO-0008", "WO-0005", "WO-0004", "WO-0003", "WO-0001"));
    }

    /** The texts of the list's record rows (the search row left out). */
    private static List<String> labels(SelectableListFragment page) {
        // Record labels are gathered position by position, because the RecyclerView binds only the
        // holders that are on screen.
        List<String> out = new ArrayList<>();
        RecyclerView rows = page.getView().findViewById(R.id.ultimate_list);
        // The adapter is checked on every pass, so a list with no adapter yet gives an empty
        // result.
        for (int i = 0; rows.getAdapter() != null && i < rows.getAdapter().getItemCount(); i++) {
            rows.scrollToPosition(i);
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
            RecyclerView.ViewHolder holder = rows.findViewHolderForAdapterPosition(i);
            // A holder that is not bound, or a row without TxtLabel such as the search row, adds
            // nothing to the list.
            TextView label = holder == null ? null : holder.itemView.findViewById(R.id.TxtLabel);
            if (label != null) out.add(label.getText().toString());
        }
        return out;
    }

    private static EditText searchBox(SelectableListFragment page) {
        RecyclerView rows = page.getView().findViewById(R.id.ultimate_list);
        rows.scrollToPosition(0);
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        // This relies on position 0 being the search row and being bound once the looper has idled
        // after the scroll.
        return rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.TxtEditable);
    }
}
