/*
 * Contract for objects that list names and change an Android component's enabled state through a
 * context.
 */
package app.component;

import android.content.ComponentName;
import android.content.Context;

import java.util.List;

public interface ComponentStateHandler {

    List<String> getNames();

    void setEnabledState(Context context, ComponentName componentName, int newState);
}
