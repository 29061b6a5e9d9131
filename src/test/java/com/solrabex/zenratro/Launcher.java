package com.solrabex.zenratro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.marshalchen.ultimaterecyclerview.UltimateRecyclerView;
import com.solrabex.beam.R;
import com.solrabex.zenratro.fireBaseCM.service.MyFirebaseMessagingService;
import com.solrabex.zenratro.models.LoginServerItem;
import com.solrabex.zenratro.ui.login.LoginActivity;
import com.solrabex.zenratro.ui.zenratro.ZenratroManagementActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

import app.zenratro.callback.ApiCallback2;
import app.zenratro.service.ApiProvider;
import app.zenratro.service.AppSessionManager;
import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;
import retrofit2.Retrofit;

/**
 * Plays Android's part for the program under Robolectric: the application class comes from the
 * manifest (Robolectric creates it), the first screen is the manifest's MAIN/LAUNCHER activity, and
 * each screen that the program starts is created in turn. Also the one home of the user's steps
 * through the start (the login screen, signing in, the side menu) and of the host's push token.
 */
public final class Launcher {

    private Launcher() {
    }

    /** Saves a server the way the server settings screen does, so the program talks to it. */
    public static void saveServer(String address) {
        Application app = RuntimeEnvironment.getApplication();
        AppSessionManager session = AppSessionManager.getInstance(app);
        LoginServerItem server = new LoginServerItem();
        server.ServerName = "Local";
        server.ServerAddress = address;
        server.InstanceName = "ZENRATRO";
        session.saveServerList(java.util.Collections.singletonList(server));
        session.setServerAddress(address);
    }

    /** Starts the launcher activity of the manifest. */
    public static Activity launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return open(intent);
    }

    /** Waits (up to about 10 s) for the program to start another screen and opens it; null if none. */
    public static Activity next() throws InterruptedException {
        Intent[] started = new Intent[1];
        AppTestBase.waitFor(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return started[0] == null ? null : open(started[0]);
    }

    private static Activity open(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** From the program's start to the login screen, once its companies and language have come from the server. */
    public static LoginActivity loginScreen() throws InterruptedException {
        Activity login = launch();
        while (login != null && !(login instanceof LoginActivity)) {
            login = next();
        }
        if (login == null) {
            throw new AssertionError("the start did not reach the login screen");
        }
        Spinner companies = login.findViewById(R.id.CmbCompanyId);
        TextView language = login.findViewById(R.id.txtLanguage);
        AppTestBase.waitFor(() -> companies.getCount() > 0 && language.length() > 0);
        return (LoginActivity) login;
    }

    /** On the login screen: picks the company (unless null), types the user name and password, sets remember me and taps the login button. */
    public static void logIn(LoginActivity login, String company, String user, String password, boolean remember) throws InterruptedException {
        Spinner companies = login.findViewById(R.id.CmbCompanyId);
        for (int i = 0; company != null && i < companies.getCount(); i++) {
            if (company.equals(companies.getItemAtPosition(i))) {
                companies.setSelection(i);
            }
        }
        AppTestBase.waitFor(() -> company == null || company.equals(companies.getSelectedItem()));
        ((EditText) login.findViewById(R.id.TxtUserName)).setText(user);
        ((EditText) login.findViewById(R.id.TxtPassword)).setText(password);
        if (remember != ((Checkable) login.findViewById(R.id.ChkRememberMe)).isChecked()) {
            login.findViewById(R.id.ChkRememberMe).performClick();
        }
        AppTestBase.tap(login.findViewById(R.id.ButtonLogin));
    }

    /** From the program's start through the login screen (company "Beam Maintenance") to the main screen. */
    public static ZenratroManagementActivity signIn(String user, String password) throws InterruptedException {
        logIn(loginScreen(), "Beam Maintenance", user, password, false);
        return (ZenratroManagementActivity) next();
    }

    /** Taps the toolbar's menu button (unless the side menu shows), then the side menu's row with this header. */
    public static void tapMenu(Activity main, String header) throws InterruptedException {
        UltimateRecyclerView menu = main.findViewById(R.id.ListViewDrawerMenu);
        AppTestBase.waitFor(() -> menuHeaders(main).contains(header + ";"));
        if (!((ZenratroManagementActivity) main).slidingMenu.isMenuShowing()) {
            Toolbar toolbar = main.findViewById(R.id.toolbar);
            for (int i = 0; i < toolbar.getChildCount(); i++) {
                if (toolbar.getChildAt(i) instanceof ImageButton) {
                    toolbar.getChildAt(i).performClick();
                }
            }
        }
        AppTestBase.tap(AppTestBase.rowWith(menu.mRecyclerView, header));
    }

    /** The headers of the side menu's rows, each followed by ';'. */
    public static String menuHeaders(Activity main) {
        UltimateRecyclerView menu = main.findViewById(R.id.ListViewDrawerMenu);
        ZenratroManagementActivity.MenuAdapter adapter = (ZenratroManagementActivity.MenuAdapter) menu.getAdapter();
        StringBuilder out = new StringBuilder();
        for (int i = 0; adapter != null && i < adapter.getAdapterItemCount(); i++) {
            out.append(adapter.getItem(i).header).append(';');
        }
        return out.toString();
    }

    /**
     * Plays Firebase's part: the messaging service gets a new push token, as on a device, and sends
     * it to the server; waits until that send is answered.
     */
    public static void deliverPushToken(String token) throws InterruptedException {
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onNewToken(token);
        AppTestBase.waitFor(Launcher::requestsAnswered);
    }

    /**
     * Whether the server holds notifications on for the device: asked with the signed-in user's
     * session as the settings screen asks it, once the app's earlier requests are answered.
     */
    public static boolean notificationsOn(String deviceId) throws InterruptedException {
        Boolean[] on = {null};
        AppTestBase.waitFor(Launcher::requestsAnswered);
        AppSessionManager.getInstance(RuntimeEnvironment.getApplication()).fetchDeviceStatus(deviceId, new ApiCallback2<Boolean>(null) {
            @Override
            public void onSuccess(Boolean result) {
                on[0] = result;
            }
        });
        AppTestBase.waitFor(() -> on[0] != null);
        return Boolean.TRUE.equals(on[0]);
    }

    /** Whether every request the app sent to its server is answered (its HTTP client runs none). */
    public static boolean requestsAnswered() {
        try {
            Field service = ApiProvider.class.getDeclaredField("apiService");
            service.setAccessible(true);
            if (service.get(null) == null) return true;
            Object handler = Proxy.getInvocationHandler(service.get(null));
            Field retrofit = handler.getClass().getDeclaredField("this$0");
            retrofit.setAccessible(true);
            Dispatcher calls = ((OkHttpClient) ((Retrofit) retrofit.get(handler)).callFactory()).dispatcher();
            return calls.runningCallsCount() + calls.queuedCallsCount() == 0;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Draws what the activity's window shows into target/screens/NAME.png. */
    public static File screenshot(Activity activity, String name) throws IOException {
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView().getRootView();
        int width = root.getWidth() > 0 ? root.getWidth() : 480;
        int height = root.getHeight() > 0 ? root.getHeight() : 800;
        if (root.getWidth() == 0) {
            root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, width, height);
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png").getAbsoluteFile();
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
