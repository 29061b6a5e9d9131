/*
 * Holds two fixed integer dimension resource identifiers as compile-time constants.
 */
package app.resources;

public final class ValueIds {
    public static final int dimenOne = 2131099699;
    public static final int dimenTwo = 2131099700;
}
