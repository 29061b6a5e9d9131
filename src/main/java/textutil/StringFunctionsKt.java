/*
 * A static facade that exposes string helpers under one class. Each method forwards its arguments,
 * unchanged and in the same order, to a static method on DataType, SessionManager, ControlType,
 * LoginService, TextAppendKt or StringBaseKt and returns its result. The class keeps no state and
 * adds no checks, so results, null handling and exceptions all come from the target methods.
 */
package textutil;

import java.io.IOException;

import functions.Callback2;
import predicates.CharPredicate;

/**
 * Final, with only static forwarding methods; it also inherits StringBaseKt's statics.
 */
public final class StringFunctionsKt extends StringBaseKt {
    public StringFunctionsKt() {
    }

    /**
     * The mask and marker arguments of every Default-suffixed method are passed through untouched;
     * this class never reads them.
     */
    public static int indexOfDefault(CharSequence text, String other, int startIndex, boolean ignoreCase, int mask, Object marker) {
        return DataType.indexOfDefault(text, other, startIndex, ignoreCase, mask, marker);
    }

    public static String padStart(String text, int length, char padChar) {
        return DataType.padStart(text, length, padChar);
    }

    public static String substringAfterDefault(String text, char delimiter, String missingDelimiterValue, int mask, Object marker) {
        return DataType.substringAfterDefault(text, delimiter, missingDelimiterValue, mask, marker);
    }

    public static String substringAfterStringDefault(String text, String delimiter, String missingDelimiterValue, int mask, Object marker) {
        return DataType.substringAfterStringDefault(text, delimiter, missingDelimiterValue, mask, marker);
    }

    public static String substringAfterLast(String text, char delimiter, String missingDelimiterValue) {
        return DataType.substringAfterLast(text, delimiter, missingDelimiterValue);
    }

    public static String substringAfterLastDefault(String text, char delimiter, String missingDelimiterValue, int mask, Object marker) {
        return DataType.substringAfterLastDefault(text, delimiter, missingDelimiterValue, mask, marker);
    }

    /**
     * Declares IOException because the forwarded call writes to an Appendable and may throw it.
     */
    public static void append(Appendable appendable, Object element, Callback2 transform) throws IOException {
        TextAppendKt.append(appendable, element, transform);
    }

    public static String substringBeforeDefault(String text, char delimiter, String missingDelimiterValue, int mask, Object marker) {
        return DataType.substringBeforeDefault(text, delimiter, missingDelimiterValue, mask, marker);
    }

    public static String substringBeforeStringDefault(String text, String delimiter, String missingDelimiterValue, int mask, Object marker) {
        return DataType.substringBeforeStringDefault(text, delimiter, missingDelimiterValue, mask, marker);
    }

    public static CharSequence trim(CharSequence text) {
        return DataType.trim(text);
    }

    public static String capitalize(String text) {
        return ControlType.capitalize(text);
    }

    public static Long toLongOrNull(String text) {
        return LoginService.toLongOrNull(text);
    }

    /**
     * The call is qualified with StringBaseKt because an unqualified firstChar(text) here would
     * resolve to this same method and recurse without end.
     */
    public static char firstChar(CharSequence text) {
        return StringBaseKt.firstChar(text);
    }

    /**
     * Qualified for the same reason as firstChar, since this method hides the inherited
     * firstMatching of the same signature.
     */
    public static char firstMatching(CharSequence text, CharPredicate predicate) {
        return StringBaseKt.firstMatching(text, predicate);
    }

    public static byte[] encodeToByteArray(String text) {
        return SessionManager.encodeToByteArray(text);
    }

    public static boolean endsWithDefault(String text, String suffix, boolean ignoreCase, int mask, Object marker) {
        return SessionManager.endsWithDefault(text, suffix, ignoreCase, mask, marker);
    }

    public static String replaceDefault(String text, String oldValue, String newValue, boolean ignoreCase, int mask, Object marker) {
        return SessionManager.replaceDefault(text, oldValue, newValue, ignoreCase, mask, marker);
    }

    public static boolean startsWithDefault(String text, String prefix, boolean ignoreCase, int mask, Object marker) {
        return SessionManager.startsWithDefault(text, prefix, ignoreCase, mask, marker);
    }

    /**
     * Unlike the other Default-suffixed predicates, which go to SessionManager, this one forwards
     * to DataType.
     */
    public static boolean containsDefault(CharSequence text, CharSequence other, boolean ignoreCase, int mask, Object marker) {
        return DataType.containsDefault(text, other, ignoreCase, mask, marker);
    }
}
