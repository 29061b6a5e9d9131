package com.solrabex.zenratro;

import com.google.firebase.FirebaseApp;
import com.squareup.picasso.Picasso;

import org.junit.After;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

/**
 * ZenratroApplication sets up Firebase and the Picasso singleton in onCreate; both are statics that
 * outlive one test in Robolectric's sandbox, so they are cleared after each test for the next
 * application start.
 */
public abstract class AppTestBase {

    @After
    public void clearApplicationStatics() throws Exception {
        FirebaseApp.clearInstancesForTest();
        Field singleton = Picasso.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        singleton.set(null, null);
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
