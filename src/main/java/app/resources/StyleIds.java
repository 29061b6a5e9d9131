/*
 * Holds one fixed integer style resource identifier as a compile-time constant.
 */
package app.resources;

public final class StyleIds {
    public static final int styleMain = 2131820746;
}
