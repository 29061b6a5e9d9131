package app.tablelist;

import static com.solrabex.zenratro.AppTestBase.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.marshalchen.ultimaterecyclerview.UltimateRecyclerView;
import com.solrabex.beam.R;
import com.solrabex.zenratro.AppTestBase;
import com.solrabex.zenratro.Launcher;
import com.solrabex.zenratro.restApi.models.boysController.Area;
import com.solrabex.zenratro.restApi.models.boysController.Field;
import com.solrabex.zenratro.ui.dynamic.DynamicActivity;
import com.solrabex.zenratro.ui.dynamic.DynamicScreens;

import java.util.List;

/**
 * The form tests' steps: a record's screen opened from its list's row, a form row by its header,
 * a field as the screen holds it, and the screen's own menu items.
 */
public final class FormScreens {

    private FormScreens() {
    }

    /**
     * Taps the row of the record with this code on a list screen (its next page loaded when the
     * record is further down) and waits for the record's screen to build its pages.
     */
    public static DynamicActivity openRecord(DynamicActivity list, String code) throws InterruptedException {
        Fragment page = DynamicScreens.page(list, 0);
        UltimateRecyclerView rows = DynamicScreens.list(page, page instanceof TableListFragment2 ? R.id.TableListTemplate2RV : R.id.TableListTemplate1RV);
        DynamicScreens.scrollToEnd(rows);
        AppTestBase.tap(AppTestBase.rowWith(rows.mRecyclerView, code));
        return shown((DynamicActivity) Launcher.next());
    }

    /** Waits until the screen has loaded its tabs and built its pages. */
    public static DynamicActivity shown(DynamicActivity screen) throws InterruptedException {
        waitFor(() -> screen.tabs.size() > 0 && !screen.getSupportFragmentManager().getFragments().isEmpty());
        return screen;
    }

    /** The first page of the given type. */
    public static <T extends Fragment> T page(DynamicActivity screen, Class<T> type) {
        for (Fragment f : screen.getSupportFragmentManager().getFragments())
            if (type.isInstance(f)) return type.cast(f);
        return null;
    }

    /** The row view of a form, filter or selection page that shows this header (or label), scrolled into view. */
    public static View row(Fragment page, String header) {
        return AppTestBase.rowWith(page.getView().findViewById(R.id.ultimate_list), header);
    }

    public static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The field with this control id on the screen's tab, as the screen will send it. */
    public static Field field(DynamicActivity screen, int tab, String id) {
        for (Area area : screen.getAreasAt(tab))
            for (List<Field> row : area.fields)
                for (Field f : row) if (id.equals(f.control.id)) return f;
        return null;
    }

    /** Taps a menu item of the screen's options menu (built by its pages) the way Android does. */
    public static void tapMenu(Activity screen, int itemId) throws InterruptedException {
        Menu menu = shadowOf(screen).getOptionsMenu();
        if (menu == null || menu.findItem(itemId) == null) {
            screen.invalidateOptionsMenu();
            shadowOf(Looper.getMainLooper()).idle();
            menu = shadowOf(screen).getOptionsMenu();
        }
        if (menu == null || menu.findItem(itemId) == null) throw new AssertionError("no menu item " + screen.getResources().getResourceEntryName(itemId));
        screen.onOptionsItemSelected(menu.findItem(itemId));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
