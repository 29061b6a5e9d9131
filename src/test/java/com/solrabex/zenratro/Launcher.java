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

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import app.zenratro.service.AppSessionManager;
import com.solrabex.zenratro.models.LoginServerItem;

/**
 * Plays Android's part for the program under Robolectric: the application class comes from the
 * manifest (Robolectric creates it), the first screen is the manifest's MAIN/LAUNCHER activity, and
 * each screen that the program starts is created in turn.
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

    /** Waits (up to about 10 s) for the program to start another screen and opens it. */
    public static Activity next() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Intent started = shadowOf(app).getNextStartedActivity();
            if (started != null) {
                return open(started);
            }
            Thread.sleep(20);
        }
        return null;
    }

    private static Activity open(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * From the program's start to the main screen: the launcher activity, then the login screen,
     * where the user name and password are typed and the login button pressed.
     */
    public static Activity signIn(String user, String password) throws InterruptedException {
        Activity login = launch();
        while (login != null && !(login instanceof com.solrabex.zenratro.ui.login.LoginActivity)) {
            login = next();
        }
        if (login == null) {
            throw new IllegalStateException("the start did not reach the login screen");
        }
        // the companies and languages come from the server; the button takes one tap a second
        android.widget.Spinner companies = login.findViewById(com.solrabex.beam.R.id.CmbCompanyId);
        android.widget.TextView language = login.findViewById(com.solrabex.beam.R.id.txtLanguage);
        for (int i = 0; i < 500 && (companies.getCount() == 0 || language.length() == 0); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        ((android.widget.EditText) login.findViewById(com.solrabex.beam.R.id.TxtUserName)).setText(user);
        ((android.widget.EditText) login.findViewById(com.solrabex.beam.R.id.TxtPassword)).setText(password);
        login.findViewById(com.solrabex.beam.R.id.ButtonLogin).performClick();
        return next();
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
