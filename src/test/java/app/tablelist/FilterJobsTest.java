package app.tablelist;

import static com.solrabex.zenratro.ui.dynamic.DynamicScreens.list;
import static com.solrabex.zenratro.ui.dynamic.DynamicScreens.openFromMenu;
import static com.solrabex.zenratro.ui.dynamic.DynamicScreens.row;
import static com.solrabex.zenratro.ui.dynamic.DynamicScreens.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.tabs.TabLayout;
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

/**
 * The filter tab of a list (FilterTemplate1 with the app/filter binders), from the program's start:
 * criteria typed and their operators chosen, then the screen's filter item reloads the list with
 * only the matching records.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1600dp")
public class FilterJobsTest extends ServerTestBase {

    @Test
    public void criteriaAndOperatorsFilterTheList() throws Exception {
        DynamicActivity screen = openFromMenu(Launcher.signIn("demo", "demo123"), "Work orders");
        assertEquals(10, rows(list(DynamicScreens.page(screen, 0), R.id.TableListTemplate1RV)));
        FilterTemplate1Fragment filter = (FilterTemplate1Fragment) DynamicScreens.page(screen, 1);
        selectTab(screen, 1);

        // "Code contains WO-001" and "Urgent only"
        ((EditText) FormScreens.row(filter, "Code").findViewById(R.id.TxtEditable)).setText("WO-001");
        tap(FormScreens.row(filter, "Urgent only"));
        FormScreens.tapMenu(screen, R.id.filterItems);
        assertCodes(screen, List.of("WO-0010"));

        // The code's operator becomes "Equals"; the urgent box, ticked off again, asks for work that is not urgent
        selectTab(screen, 1);
        filter = (FilterTemplate1Fragment) DynamicScreens.page(screen, 1);
        ((EditText) FormScreens.row(filter, "Code").findViewById(R.id.TxtEditable)).setText("WO-0011");
        tap(FormScreens.row(filter, "Urgent only"));
        tap(FormScreens.row(filter, "Code").findViewById(R.id.PnlOperators));
        choose("Equals");
        FormScreens.tapMenu(screen, R.id.filterItems);
        assertCodes(screen, List.of("WO-0011"));
    }

    /** A filter that matches nothing leaves the list empty with its own "Not found." state. */
    @Test
    public void aFilterWithoutMatchesShowsNotFound() throws Exception {
        DynamicActivity screen = openFromMenu(Launcher.signIn("demo", "demo123"), "Work orders");
        list(DynamicScreens.page(screen, 0), R.id.TableListTemplate1RV);
        FilterTemplate1Fragment filter = (FilterTemplate1Fragment) DynamicScreens.page(screen, 1);
        selectTab(screen, 1);
        ((EditText) FormScreens.row(filter, "Code").findViewById(R.id.TxtEditable)).setText("ZZ-404");
        FormScreens.tapMenu(screen, R.id.filterItems);
        waitFor(() -> notFoundShown(screen));
        assertTrue(notFoundShown(screen));
    }

    /** The list page (rebuilt when the filtered tabs come back) shows "Not found.". */
    private static boolean notFoundShown(DynamicActivity screen) {
        TableListFragment3 list = FormScreens.page(screen, TableListFragment3.class);
        return list != null && list.getView() != null && textOf(list.getView()).contains("\nNot found.\n");
    }

    /** Picks an entry of the showing single-choice dialog and confirms it. */
    static void choose(String entry) throws InterruptedException {
        android.app.Dialog shown = dialogWith(entry);
        MaterialDialog dialog = (MaterialDialog) shown;
        androidx.recyclerview.widget.RecyclerView items = dialog.getRecyclerView();
        for (int i = 0; i < items.getChildCount(); i++)
            if (textOf(items.getChildAt(i)).contains("\n" + entry + "\n")) items.getChildAt(i).performClick();
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    static void selectTab(DynamicActivity screen, int index) throws InterruptedException {
        TabLayout tabs = screen.findViewById(R.id.tabs);
        waitFor(() -> tabs.getTabCount() > index);
        tabs.getTabAt(index).select();
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Waits for the list page to show exactly these records (by code, in order) and checks it. */
    static void assertCodes(DynamicActivity screen, List<String> expected) throws InterruptedException {
        waitFor(() -> expected.equals(codes(screen)));
        assertEquals(expected, codes(screen));
    }

    private static List<String> codes(DynamicActivity screen) {
        List<String> codes = new ArrayList<>();
        try {
            UltimateRecyclerView list = DynamicScreens.page(screen, 0).getView().findViewById(R.id.TableListTemplate1RV);
            for (int i = 0; i < rows(list); i++) codes.add(textOf(row(list, i).findViewById(R.id.txtHeader1)).trim());
        } catch (InterruptedException | RuntimeException notShownYet) {
            codes.clear();
        }
        return codes;
    }
}
