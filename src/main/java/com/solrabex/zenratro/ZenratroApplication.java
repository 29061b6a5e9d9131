/*
 * Keeps a process-wide static key/value map, puts the application context into it during onCreate,
 * records the instance, initializes Firebase with options built in code and installs a configured
 * Picasso singleton. ContextHelper receives the instance in attachBaseContext, which runs before
 * onCreate. Static readers such as getAppContext and getInstance return null until onCreate has
 * run.
 */
package com.solrabex.zenratro;

import android.app.Application;
import android.content.Context;

import support.ContextHelper;

import com.solrabex.zenratro.helpers.ConnectivityReceiver;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.squareup.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;

import java.util.HashMap;

public class ZenratroApplication extends Application {

    private static ZenratroApplication mInstance;

    /**
     * Shared by all static accessors with no synchronization; putting an existing key replaces its
     * value.
     */
    private static HashMap<String, Object> store = new HashMap<String, Object>();

    public static int activeCount = 0;
    public static boolean enabled = true;

    // Receives all value writes
    public static void putValue(String key, Object value) {
        store.put(key, value);
    }

    // Read back any previously stored value
    public static Object getValue(String key) {
        // Returns null both for an unknown key and for a key stored with a null value.
        return store.get(key);
    }

    // Store the ApplicationContext under the key "applicationcontext"
    private static void storeAppContext(Context ctx) {
        ZenratroApplication.putValue("applicationcontext", ctx);
    }

    public ZenratroApplication() {

    }

    @Override
    protected void attachBaseContext(final Context base) {
        super.attachBaseContext(base);
        // Runs before onCreate, so ContextHelper has the instance before the context is put into
        // the map.
        ContextHelper.attach(this);
    }

    // Quick access method with a little error‑checking
    public static Context getAppContext() {
        Object o = ZenratroApplication.getValue("applicationcontext");
        // The instanceof test alone already rejects null, so a missing entry or a non-Context
        // value stored under the same key both yield null.
        if ((o != null) && (o instanceof Context)) {
            Context ctx = (Context) o;
            return (ctx);
        } else {
            return (null);
        }
    }

    public static synchronized ZenratroApplication getInstance() {
        return mInstance;
    }

    public void setConnectivityListener(ConnectivityReceiver.ConnectivityListener listener) {
        // ConnectivityReceiver holds a single static listener, so each call replaces the previous
        // one.
        ConnectivityReceiver.listener = listener;
    }

    @Override
    public void onCreate() {
        super.onCreate();



        // Immediately store the ApplicationContext
        storeAppContext(getApplicationContext());

        mInstance = this;

        FirebaseOptions options = new FirebaseOptions.Builder()
                .setApplicationId("YOUR_FIREBASE_APPLICATION_ID")
                .setApiKey("YOUR_FIREBASE_API_KEY")
                .setProjectId("YOUR_FIREBASE_PROJECT_ID")
                .build();

        FirebaseApp.initializeApp(this, options);

        Picasso.Builder builder = new Picasso.Builder(this);
        // Integer.MAX_VALUE is passed as the maximum disk cache size in bytes.
        builder.downloader(new OkHttp3Downloader(this, Integer.MAX_VALUE));
        Picasso picasso = builder.build();
        picasso.setIndicatorsEnabled(false);
        picasso.setLoggingEnabled(false);
        // Installed in onCreate so later singleton lookups use this configuration; Picasso refuses
        // a second install once a singleton exists.
        Picasso.setSingletonInstance(picasso);
    }



}
