package com.solrabex.zenratro.ui.zenratro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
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
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.marshalchen.ultimaterecyclerview.UltimateRecyclerView;
import com.solrabex.beam.R;
import com.solrabex.zenratro.Launcher;
import com.solrabex.zenratro.fireBaseCM.service.MyFirebaseMessagingService;
import com.solrabex.zenratro.restApi.models.menu.GetMenuResultItem;
import com.solrabex.zenratro.ui.login.LoginActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.Function;

import app.zenratro.service.AppSessionManager;

/**
 * The user's steps on the main screen for the main-screen tests: open the side menu with the
 * toolbar's menu button, tap a row of a list, answer a dialog; and the host's parts (a push token
 * from Firebase) and a look at what the backend stand-in stored.
 */
public final class MainScreenSteps {

    private MainScreenSteps() {
    }

    /**
     * From the program's start to the main screen, as Launcher.signIn, but the credentials are
     * typed once the login screen has its companies (and language) from the server, with the
     * company "Beam Maintenance" picked.
     */
    public static ZenratroManagementActivity signIn(String user, String password) throws InterruptedException {
        Activity login = Launcher.launch();
        while (login != null && !(login instanceof LoginActivity)) {
            login = Launcher.next();
        }
        Activity screen = login;
        Spinner companies = screen.findViewById(R.id.CmbCompanyId);
        waitUntil(() -> companies.getAdapter() != null && companies.getAdapter().getCount() > 0
                && ((TextView) screen.findViewById(R.id.txtLanguage)).length() > 0);
        for (int i = 0; i < companies.getAdapter().getCount(); i++) {
            if ("Beam Maintenance".equals(companies.getAdapter().getItem(i))) {
                companies.setSelection(i);
            }
        }
        waitUntil(() -> "Beam Maintenance".equals(companies.getSelectedItem()));
        ((EditText) screen.findViewById(R.id.TxtUserName)).setText(user);
        ((EditText) screen.findViewById(R.id.TxtPassword)).setText(password);
        // taps on the login button are debounced by a second
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        screen.findViewById(R.id.ButtonLogin).performClick();
        return (ZenratroManagementActivity) Launcher.next();
    }

    /** Taps the toolbar's menu button, then the side menu row with this header. */
    public static void openMenuItem(ZenratroManagementActivity zm, String header) {
        if (!zm.slidingMenu.isMenuShowing()) {
            Toolbar toolbar = zm.findViewById(R.id.toolbar);
            for (int i = 0; i < toolbar.getChildCount(); i++) {
                if (toolbar.getChildAt(i) instanceof ImageButton) {
                    toolbar.getChildAt(i).performClick();
                }
            }
        }
        UltimateRecyclerView list = zm.findViewById(R.id.ListViewDrawerMenu);
        tapRow(list.mRecyclerView, item -> ((GetMenuResultItem) item).header, header,
                ((ZenratroManagementActivity.MenuAdapter) list.getAdapter())::getItem);
    }

    /** Taps the row of a recycler list whose item has this text. */
    public static <T> void tapRow(RecyclerView list, Function<Object, String> text, String wanted, Function<Integer, T> item) {
        int count = list.getAdapter().getItemCount();
        int position = -1;
        for (int i = 0; i < count && position < 0; i++) {
            Object at = item.apply(i);
            if (at != null && wanted.equals(text.apply(at))) {
                position = i;
            }
        }
        if (position < 0) {
            throw new AssertionError("no row " + wanted);
        }
        list.scrollToPosition(position);
        idle();
        tap(list, list.findViewHolderForAdapterPosition(position).itemView);
    }

    /** Taps the shown row of a recycler list whose view with this id shows this text. */
    public static void tapRow(RecyclerView list, int textId, String wanted) {
        idle();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView shown = list.getChildAt(i).findViewById(textId);
            if (shown != null && wanted.contentEquals(shown.getText())) {
                tap(list, list.getChildAt(i));
                return;
            }
        }
        throw new AssertionError("no row " + wanted);
    }

    /** The texts of the views with this id in the shown rows of a recycler list. */
    public static String rowTexts(RecyclerView list, int textId) {
        idle();
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView shown = list.getChildAt(i).findViewById(textId);
            if (shown != null) {
                out.append(shown.getText()).append(';');
            }
        }
        return out.toString();
    }

    private static void tap(RecyclerView list, View row) {
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        // taps are debounced by a second
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** The text of the view with this id in the activity. */
    public static String text(Activity activity, int id) {
        return String.valueOf(((TextView) activity.findViewById(id)).getText());
    }

    /** Presses the positive (true) or negative button of the dialog on top. */
    public static void answer(boolean yes) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(yes ? R.id.positive_button : R.id.negative_button).performClick();
        idle();
    }

    /** The text shown in the dialog on top, title and message. */
    public static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return "";
        }
        StringBuilder out = new StringBuilder();
        collectText(dialog.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void collectText(View view, StringBuilder out) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectText(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /**
     * Plays Firebase's part: the messaging service gets a new push token, as on a device. The
     * looper then runs for about a second, so the sends of the token it starts are answered before
     * the test goes on.
     */
    public static void deliverPushToken(String token) throws InterruptedException {
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        service.onNewToken(token);
        for (int i = 0; i < 15; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        idle();
    }

    /** Asks the backend stand-in, with the signed-in user's token, whether the device has notifications on. */
    public static boolean serverNotificationStatus(String serverUrl, String deviceId) throws Exception {
        AppSessionManager session = AppSessionManager.getInstance(RuntimeEnvironment.getApplication());
        JsonObject body = new JsonObject();
        body.addProperty("Token", session.getToken());
        body.addProperty("InstanceName", session.getInstanceName());
        body.addProperty("DeviceId", deviceId);
        HttpURLConnection http = (HttpURLConnection) new URL(serverUrl + "api/UserDevice/GetUserDeviceStatus").openConnection();
        http.setRequestMethod("POST");
        http.setDoOutput(true);
        http.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = http.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = http.getInputStream()) {
            JsonObject answer = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            if (answer.get("HasError").getAsBoolean()) {
                throw new AssertionError(answer.get("ErrorMessage").getAsString());
            }
            return answer.get("Result").getAsBoolean();
        }
    }

    /** Waits (up to about 10 s) for the backend stand-in to hold this notification status for the device. */
    public static boolean awaitNotificationStatus(String serverUrl, String deviceId, boolean on) throws InterruptedException {
        boolean[] now = {!on};
        waitUntil(() -> {
            try {
                now[0] = serverNotificationStatus(serverUrl, deviceId);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            return now[0] == on;
        });
        return now[0] == on;
    }

    /** The next screen the program started, without opening it. */
    public static Intent nextStartedIntent() {
        idle();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds or about 10 s have passed. */
    public static void waitUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        idle();
    }

    /** How many rows the side menu lists. */
    public static int menuRows(ZenratroManagementActivity zm) {
        UltimateRecyclerView list = zm.findViewById(R.id.ListViewDrawerMenu);
        return list.getAdapter() == null ? 0 : ((ZenratroManagementActivity.MenuAdapter) list.getAdapter()).getAdapterItemCount();
    }

    /** The headers of the side menu's rows. */
    public static String menuHeaders(ZenratroManagementActivity zm) {
        UltimateRecyclerView list = zm.findViewById(R.id.ListViewDrawerMenu);
        ZenratroManagementActivity.MenuAdapter adapter = (ZenratroManagementActivity.MenuAdapter) list.getAdapter();
        StringBuilder out = new StringBuilder();
        for (int i = 0; adapter != null && i < adapter.getAdapterItemCount(); i++) {
            out.append(adapter.getItem(i).header).append(';');
        }
        return out.toString();
    }
}
