package com.solrabex.zenratro;

import com.google.firebase.FirebaseApp;
import com.squareup.picasso.Picasso;

import org.junit.After;

import java.lang.reflect.Field;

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
}
