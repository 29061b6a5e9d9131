package com.solrabex.zenratro.ui.dynamic;

import static com.solrabex.zenratro.AppTestBase.idle;
import static com.solrabex.zenratro.AppTestBase.waitFor;

import android.app.Activity;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.marshalchen.ultimaterecyclerview.UltimateRecyclerView;
import com.solrabex.zenratro.AppTestBase;
import com.solrabex.zenratro.Launcher;

import java.lang.reflect.Field;


/**
 * The user's steps to and on a dynamic screen, for the dynamic-screen tests: open a main menu
 * item, a page and its list, scroll or pull the list, pick a record's long-press action.
 */
public final class DynamicScreens {

    private DynamicScreens() {
    }

    /** Taps the side menu's item with this header on the main screen and opens the screen it starts. */
    public static DynamicActivity openFromMenu(Activity main, String header) throws Exception {
        Launcher.tapMenu(main, header);
        return (DynamicActivity) Launcher.next();
    }

    /** The list of a page, by its recycler id, once it shows rows. */
    public static UltimateRecyclerView list(Fragment page, int id) throws InterruptedException {
        waitFor(() -> page.getView() != null && rows(page.getView().findViewById(id)) > 0);
        return page.getView().findViewById(id);
    }

    /** How many records a list holds. */
    public static int rows(UltimateRecyclerView list) {
        return list == null || list.getAdapter() == null ? 0
                : ((com.marshalchen.ultimaterecyclerview.UltimateViewAdapter<?>) list.getAdapter()).getAdapterItemCount();
    }

    /** The row view at adapter position, scrolled into view. */
    public static View row(UltimateRecyclerView list, int position) {
        list.mRecyclerView.scrollToPosition(position);
        idle();
        return list.mRecyclerView.getLayoutManager().findViewByPosition(position);
    }

    /** Scrolls to the last record, which is where a list asks for its next page. */
    public static void scrollToEnd(UltimateRecyclerView list) {
        list.mRecyclerView.scrollToPosition(rows(list) - 1);
        idle();
        list.mRecyclerView.scrollBy(0, 10000);
        idle();
    }

    /** Pulls the list down to refresh it: what the swipe layout does when the pull is released. */
    public static void pull(UltimateRecyclerView list) throws Exception {
        Field listener = androidx.swiperefreshlayout.widget.SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        list.mSwipeRefreshLayout.setRefreshing(true);
        ((androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener) listener.get(list.mSwipeRefreshLayout)).onRefresh();
    }

    /** The page the pager built for tab index, once it is there. */
    public static Fragment page(DynamicActivity activity, int index) throws InterruptedException {
        waitFor(() -> builtPage(activity, index) != null);
        return builtPage(activity, index);
    }

    /** The page the pager built for tab index. */
    private static Fragment builtPage(DynamicActivity activity, int index) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f.getArguments() != null && f.getArguments().getInt("TabPosition", -1) == index) return f;
        return null;
    }

    /** The popup a long press or a list's button opened (tagged "Alert"), once it is there. */
    public static Fragment popup(DynamicActivity screen) throws InterruptedException {
        waitFor(() -> screen.getSupportFragmentManager().findFragmentByTag("Alert") != null);
        return screen.getSupportFragmentManager().findFragmentByTag("Alert");
    }

    /** Holds a finger on the record's card, then taps the action with this text in the menu it opens. */
    public static void longPress(DynamicActivity screen, View row, String action) throws InterruptedException {
        row.findViewById(com.solrabex.beam.R.id.card_view_outer).performLongClick();
        UltimateRecyclerView actions = list(popup(screen), com.solrabex.beam.R.id.GetLongPressPopupRecycler);
        AppTestBase.tap(AppTestBase.rowWith(actions.mRecyclerView, action));
    }
}
