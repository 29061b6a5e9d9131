/*
 * Holds three fixed integer resource ids as public constants; instances carry no state.
 */
package app.res;

/**
 * Resource ids.
 */
public final class ResourceIds {

    public static final int firstResId = 2130968625;
    public static final int secondResId = 2130968981;
    public static final int thirdResId = 2130969194;

    public ResourceIds() {
    }

}
