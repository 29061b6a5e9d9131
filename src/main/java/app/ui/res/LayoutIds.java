/*
 * Holds one fixed integer resource identifier as a compile-time constant.
 */
package app.ui.res;

public final class LayoutIds {
    public static final int resourceId = 2131230818;
}
