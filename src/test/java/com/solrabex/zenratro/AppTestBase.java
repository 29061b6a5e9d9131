package com.solrabex.zenratro;

import com.google.firebase.FirebaseApp;
import com.squareup.picasso.Picasso;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;

import app.ui.AppHelper;
import app.ui.SecurePrefs;
import app.zenratro.service.AppSessionManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solrabex.beam.R;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Each test is a new start of the program. Robolectric keeps static fields from test to test, so
 * the process-wide state that a real restart clears is cleared after each test: Firebase and the
 * Picasso singleton (set up in ZenratroApplication.onCreate), the cached preference files of the
 * last application, the session flag, the progress dialog of a closed screen, EventBus's
 * subscribers, the file provider's cached roots, and the fragment manager a closed picker screen
 * left in DynamicActivity. Its static helpers are the one home of the steps every test takes: the
 * wait, the dialog, text and view lookups, a tap, and the device's network.
 */
public abstract class AppTestBase {

    @After
    public void clearApplicationStatics() throws Exception {
        FirebaseApp.clearInstancesForTest();
        Field singleton = Picasso.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        singleton.set(null, null);
        clear(SecurePrefs.class, "instances", null);
        AppSessionManager.sessionActive = false;
        Field helper = AppHelper.class.getDeclaredField("INSTANCE");
        helper.setAccessible(true);
        clear(AppHelper.class, "progressDialog", helper.get(null));
        clear(EventBus.class, "defaultInstance", null);
        clear(androidx.core.content.FileProvider.class, "sCache", null); // its roots name the last test's folders
        com.solrabex.zenratro.ui.dynamic.DynamicActivity.fragmentManager = null;
    }

    private static void clear(Class<?> type, String name, Object owner) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        if (java.util.Map.class.isAssignableFrom(field.getType())) {
            ((java.util.Map<?, ?>) field.get(owner)).clear();
        } else {
            field.set(owner, null);
        }
    }

    /** Runs the main looper (advancing the clock) until done() or about 10 s have passed. */
    public static void waitFor(BooleanSupplier done) {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            LockSupport.parkNanos(20_000_000L);
        }
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The latest showing dialog whose text holds this text, waiting for it up to about 10 s; null if none. */
    public static Dialog dialogWith(String text) {
        Dialog[] found = new Dialog[1];
        waitFor(() -> {
            for (Dialog dialog : new ArrayList<>(ShadowDialog.getShownDialogs()))
                if (dialog.isShowing() && textOf(dialog.getWindow().getDecorView()).contains(text)) found[0] = dialog;
            return found[0] != null;
        });
        return found[0];
    }

    /** Presses the dialog's positive (true) or negative button. */
    public static void press(Dialog dialog, boolean positive) {
        dialog.findViewById(positive ? R.id.positive_button : R.id.negative_button).performClick();
        idle();
    }

    /** Every visible text under the view, one a line, the first after a line break too ("\nA\nB\n"). */
    public static String textOf(View view) {
        StringBuilder out = new StringBuilder("\n");
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
    }

    /** The shown text view under root that reads exactly text, waiting for it up to about 10 s; null if none. */
    public static View viewWith(View root, String text) {
        View[] found = new View[1];
        waitFor(() -> (found[0] = find(root, text)) != null);
        return found[0];
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** The row of a list that shows text (the list scrolled to it), waiting for it up to about 10 s; null if none. */
    public static View rowWith(RecyclerView list, String text) {
        View[] found = new View[1];
        waitFor(() -> {
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getItemCount() && found[0] == null; i++) {
                list.scrollToPosition(i);
                idle();
                RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
                if (holder != null && textOf(holder.itemView).contains("\n" + text + "\n")) found[0] = holder.itemView;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /**
     * The user's tap on the view, a second after the last (the screens take one tap a second): a
     * list's row gets a finger's touch (the lists react to touches), any other view its click.
     */
    public static void tap(View view) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        if (view.getParent() instanceof RecyclerView) {
            float x = view.getLeft() + view.getWidth() / 2f, y = view.getTop() + view.getHeight() / 2f;
            long t = SystemClock.uptimeMillis();
            ((View) view.getParent()).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
            ((View) view.getParent()).dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        } else {
            view.performClick();
        }
        idle();
    }

    /** The device's connection comes or goes. */
    public static void setNetwork(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }
}
