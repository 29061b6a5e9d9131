/*
 * Signs in with a demo account, opens server-driven dynamic screens from the side menu and checks
 * what they build: the action bar title, one page per tab, tab labels and icons, a toolbar menu
 * that follows the selected page, and lists that fetch more records when scrolled to their end.
 * Pages are found by their TabPosition argument. Background loads finish at their own pace, so
 * waitFor polls for each condition before the assertion that depends on it.
 */
package com.solrabex.zenratro.ui.dynamic;

import static com.solrabex.zenratro.ui.dynamic.DynamicScreens.list;
import static com.solrabex.zenratro.ui.dynamic.DynamicScreens.page;
import static com.solrabex.zenratro.ui.dynamic.DynamicScreens.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.tabs.TabLayout;
import com.marshalchen.ultimaterecyclerview.UltimateRecyclerView;
import com.solrabex.beam.R;
import com.solrabex.zenratro.ServerTestBase;
import com.solrabex.zenratro.Launcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.tablelist.FilterTemplate1Fragment;
import app.tablelist.TableListFragment3;

/** The dynamic screen: a service path's tabs, one page per tab, the title and the page's menu. */
@RunWith(RobolectricTestRunner.class)
public class DynamicActivityTest extends ServerTestBase {

    @Test
    public void menuItemOpensItsTabsPagesTitleAndMenu() throws Exception {
        // signIn returns the main screen, and openFromMenu taps the side-menu item with this
        // header, then casts the next started activity.
        DynamicActivity screen = DynamicScreens.openFromMenu(Launcher.signIn("demo", "demo123"), "Work orders");
        assertEquals("Work orders", screen.getSupportActionBar().getTitle().toString());
        assertTrue(page(screen, 0) instanceof TableListFragment3);
        assertTrue(page(screen, 1) instanceof FilterTemplate1Fragment);
        TabLayout tabs = screen.findViewById(R.id.tabs);
        assertEquals(2, tabs.getTabCount());
        // The label must sit between line breaks in the tab view's collected text, so a longer
        // label that merely contains these words does not match.
        assertTrue(textOf(tabs.getTabAt(0).getCustomView()).contains("\nWork orders\n"));
        assertTrue(textOf(tabs.getTabAt(1).getCustomView()).contains("\nFilter\n"));
        // the menu is the shown page's: the list asks for none, the filter page for its filter item
        Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        // The list page is shown first and adds no menu item of its own.
        assertNull(menu.findItem(R.id.filterItems));
        tabs.getTabAt(1).view.performClick();
        // The menu is rebuilt after the tab switch, not during the click, so the item is polled
        // for.
        waitFor(() -> menu.findItem(R.id.filterItems) != null);
        assertTrue(menu.findItem(R.id.filterItems).isVisible());
    }

    /** Tab icons load from the server in place of the placeholder; lists on later tabs page on. */
    @Test
    public void tabIconsAndTheNextPagesOfListsOnLaterTabs() throws Exception {
        DynamicActivity screen = DynamicScreens.openFromMenu(Launcher.signIn("demo", "demo123"), "Material overview");

        TabLayout tabs = screen.findViewById(R.id.tabs);
        // The tabs arrive with the screen's data, so the count is awaited before any tab is
        // clicked.
        waitFor(() -> tabs.getTabCount() == 3);
        tabs.getTabAt(1).view.performClick();
        // list returns only once rows are present; the first page holds 2.
        UltimateRecyclerView materialList = list(page(screen, 1), R.id.TableListTemplate5RV);
        assertEquals(2, rows(materialList));
        // Each scroll to the end asks for one more page: 2 rows grow to 4, then 4 grow to 5.
        DynamicScreens.scrollToEnd(materialList);
        waitFor(() -> rows(materialList) == 4);
        DynamicScreens.scrollToEnd(materialList);
        waitFor(() -> rows(materialList) == 5);
        assertEquals(5, rows(materialList));

        tabs.getTabAt(2).view.performClick();
        UltimateRecyclerView warehouseList = list(page(screen, 2), R.id.TableListTemplate4RV);
        DynamicScreens.scrollToEnd(warehouseList);
        // A single scroll brings this list to 4 rows.
        waitFor(() -> rows(warehouseList) == 4);
        assertEquals(4, rows(warehouseList));

        for (int i = 0; i < 2; i++) {
            ImageView icon = tabs.getTabAt(i).getCustomView().findViewById(R.id.tab_icon);
            // Polls until the drawable was created from a resource other than the one compared
            // against, because the server's image replaces it later.
            waitFor(() -> shadowOf(icon.getDrawable()).getCreatedFromResId() != 0x7f0800b1);
            assertNotEquals(0x7f0800b1, shadowOf(icon.getDrawable()).getCreatedFromResId());
        }
    }
}
