package support;

import android.content.Context;

/**
 * Holds the application context from the moment the application is attached, before any
 * component's onCreate runs.
 */
public final class ContextHelper {

    private static Context context;

    private ContextHelper() {
    }

    public static void attach(Context base) {
        context = base;
    }
}
