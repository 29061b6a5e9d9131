package com.solrabex.zenratro.ui.dynamic;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.marshalchen.ultimaterecyclerview.UltimateRecyclerView;
import com.solrabex.beam.R;
import com.solrabex.zenratro.Launcher;
import com.solrabex.zenratro.ui.zenratro.ZenratroManagementActivity;

import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;


/**
 * The user's steps to and on a dynamic screen, for the dynamic-screen tests: sign in, open a main
 * menu item, tap or hold a list row, find a dialog.
 */
public final class DynamicScreens {

    private DynamicScreens() {
    }

    /** From the start through the login screen to the main screen. */
    public static Activity signIn(String user, String password) throws Exception {
        return Launcher.signIn(user, password);
    }

    /** Signs in, opens the side menu with the toolbar's button, taps the item with this header and opens the screen it starts. */
    public static DynamicActivity openFromMenu(String user, String password, String header) throws Exception {
        return openFromMenu(signIn(user, password), header);
    }

    public static DynamicActivity openFromMenu(Activity main, String header) throws Exception {
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        UltimateRecyclerView menu = main.findViewById(R.id.ListViewDrawerMenu);
        int[] at = {-1};
        waitFor(() -> (at[0] = menuPosition(menu, header)) >= 0);
        for (int i = 0; i < toolbar.getChildCount(); i++)
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        tap(menu.mRecyclerView, at[0], false);
        return (DynamicActivity) Launcher.next();
    }

    private static int menuPosition(UltimateRecyclerView menu, String header) {
        ZenratroManagementActivity.MenuAdapter adapter = (ZenratroManagementActivity.MenuAdapter) menu.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getAdapterItemCount(); i++)
            if (adapter.getItem(i) != null && header.equals(adapter.getItem(i).header)) return i;
        return -1;
    }

    /** The adapter position of the first row showing text, or -1. */
    public static int rowWithText(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (!textOf(row).contains("\n" + text + "\n")) continue;
            return list.getChildAdapterPosition(row);
        }
        return -1;
    }

    /** Every visible text under the view, one a line (each with a line break before and after). */
    public static String textOf(View view) {
        StringBuilder out = new StringBuilder("\n");
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
    }

    /** A finger on the row at position: a tap, or held for a long press (lists with ItemTouchListenerAdapter). */
    public static void tap(RecyclerView list, int position, boolean hold) {
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        View row = list.getLayoutManager().findViewByPosition(position);
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        // taps are debounced by a second
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        if (hold) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        list.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks a view after the one-second click debounce of the lists. */
    public static void click(View view) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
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
        shadowOf(Looper.getMainLooper()).idle();
        return list.mRecyclerView.getLayoutManager().findViewByPosition(position);
    }

    /** Scrolls to the last record, which is where a list asks for its next page. */
    public static void scrollToEnd(UltimateRecyclerView list) {
        list.mRecyclerView.scrollToPosition(rows(list) - 1);
        shadowOf(Looper.getMainLooper()).idle();
        list.mRecyclerView.scrollBy(0, 10000);
        shadowOf(Looper.getMainLooper()).idle();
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

    /** The showing dialog whose text holds this text, waiting for it up to about 10 s; null if none. */
    public static Dialog dialogWith(String text) throws InterruptedException {
        Dialog[] found = new Dialog[1];
        waitFor(() -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs())
                if (dialog.isShowing() && textOf(dialog.getWindow().getDecorView()).contains(text)) {
                    found[0] = dialog;
                    return true;
                }
            return false;
        });
        return found[0];
    }

    /** Runs the main looper until done or about 10 s have passed. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
