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
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

/**
 * Each test is a new start of the program. Robolectric keeps static fields from test to test, so
 * the process-wide state that a real restart clears is cleared after each test: Firebase and the
 * Picasso singleton (set up in ZenratroApplication.onCreate), the cached preference files of the
 * last application, the session flag, the progress dialog of a closed screen, EventBus's
 * subscribers, and the fragment manager a closed picker screen left in DynamicActivity.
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
    protected static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
