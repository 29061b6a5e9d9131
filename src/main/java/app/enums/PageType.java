/*
 * Maps integer page codes to constants: 1 for ComboboxPage, 2 for FilterPage, and NULL for 0 or
 * any unlisted code.
 */
package app.enums;

public enum PageType {
    NULL(0),
    ComboboxPage(1),
    FilterPage(2),;

    private final Integer value;

    PageType(int status) {
        value = status;
    }

    public static PageType parse(int status) {
        var defaultMode = PageType.NULL;
        for (var value : PageType.values()) {
            if (status == value.getValue()) {
                defaultMode = value;
            }
        }
        return defaultMode;
    }

    public Integer getValue() {
        return value;
    }
}
