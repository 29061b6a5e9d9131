package app.tablelist;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.solrabex.beam.R;
import com.solrabex.zenratro.Launcher;
import com.solrabex.zenratro.restApi.models.boysController.Area;
import com.solrabex.zenratro.restApi.models.boysController.Field;
import com.solrabex.zenratro.ui.dynamic.DynamicActivity;
import com.solrabex.zenratro.ui.login.LoginActivity;

import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import app.ui.AppHelper;
import app.ui.SecurePrefs;
import app.zenratro.service.AppSessionManager;

/**
 * The form tests' steps: the start through the login screen, a record's screen opened the way the
 * lists open it, a form row by its header, the screen's own menu items, and the dialogs shown.
 */
public final class FormScreens {

    private FormScreens() {
    }

    /** Each test is a new start of the program: statics that a new process would clear are cleared. */
    public static void newProcess() throws Exception {
        java.lang.reflect.Field prefs = SecurePrefs.class.getDeclaredField("instances");
        prefs.setAccessible(true);
        ((Map<?, ?>) prefs.get(null)).clear();
        AppSessionManager.sessionActive = false;
        java.lang.reflect.Field instance = AppHelper.class.getDeclaredField("INSTANCE");
        instance.setAccessible(true);
        java.lang.reflect.Field progress = AppHelper.class.getDeclaredField("progressDialog");
        progress.setAccessible(true);
        if (instance.get(null) != null) progress.set(instance.get(null), null);
    }

    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** From the launcher through the login screen to the main screen. */
    public static Activity signIn(String user, String password) throws InterruptedException {
        return Launcher.signIn(user, password);
    }

    /** Opens a record's screen from `from` with the extras a list row gives, and waits for its pages. */
    public static DynamicActivity openRecord(Activity from, String servicePath, int recordId, String header) throws InterruptedException {
        Intent intent = new Intent(from, DynamicActivity.class);
        if (recordId > 0) intent.putExtra("RecordId", recordId);
        intent.putExtra("PageHeader", header);
        intent.putExtra("ServicePath", servicePath);
        from.startActivity(intent);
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

    /** The row view of a form or filter page whose header (or label) reads `header`, scrolled into view. */
    public static View row(Fragment page, String header) {
        RecyclerView list = page.getView().findViewById(R.id.ultimate_list);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            shadowOf(Looper.getMainLooper()).idle();
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            if (holder == null) continue;
            TextView h = holder.itemView.findViewById(R.id.TxtHeader);
            TextView l = holder.itemView.findViewById(R.id.TxtLabel);
            if ((h != null && header.contentEquals(h.getText())) || (l != null && header.contentEquals(l.getText())))
                return holder.itemView;
        }
        throw new AssertionError("no row " + header);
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

    /** All text of the dialog's window. */
    public static String textOf(View view) {
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView && view.isShown()) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.append(textOf(((ViewGroup) view).getChildAt(i)));
        return out.toString();
    }

    /** The showing dialog holding this text (waiting up to about 10 s), or null. */
    public static Dialog dialogWith(String text) throws InterruptedException {
        Dialog[] found = new Dialog[1];
        waitFor(() -> {
            for (Dialog d : new ArrayList<>(ShadowDialog.getShownDialogs()))
                if (d.isShowing() && textOf(d.getWindow().getDecorView()).contains(text)) {
                    found[0] = d;
                    return true;
                }
            return false;
        });
        return found[0];
    }
}
