/*
 * Maps integer screen depth codes 0 to 4 to levels.
 */
package app.enums;

public enum ScreenLevel {
    Master(0),
    Service(1),
    Module(2),
    Popup(3),
    PopupDetail(4);

    private final Integer value;

    ScreenLevel(int status) {
        value = status;
    }

    /**
     * Unknown codes fall back to Master, the same constant as code 0.
     */
    public static ScreenLevel parse(int status) {
        var alertType = ScreenLevel.Master;
        for (var value : ScreenLevel.values()) {
            if (status == value.getValue()) {
                alertType = value;
            }
        }
        return alertType;
    }

    public Integer getValue() {
        return value;
    }
}
