/*
 * Maps integer screen mode codes 0 to 4 to constants, with NULL for code 0.
 */
package app.enums;

public enum ScreenMode {
    NULL(0),
    Main(1),
    ModalFilterMenu(2),
    MainListLongPressMenu(3),
    OfflineMode(4);


    private final Integer value;

    ScreenMode(int status) {
        value = status;
    }

    /**
     * Any other code, such as 5, also returns NULL.
     */
    public static ScreenMode parse(int status) {
        var defaultMode = ScreenMode.NULL;
        for (var value : ScreenMode.values()) {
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
