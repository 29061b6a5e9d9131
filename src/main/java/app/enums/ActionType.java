/*
 * Maps integer action codes to named constants; parse scans every constant and returns the one
 * whose code equals the input, falling back to None, so parse(7) gives OpenQRReader and parse(42)
 * gives None.
 */
package app.enums;

public enum ActionType {
    None(0),
    Dynamic(1),
    UserSetting(2),
    UserLogout(3),
    ShowMessage(4),
    Navigation(5),
    ShowList(6),
    OpenQRReader(7),
    ShowListFromProcessId(8),
    OpenAssetMap(9),
    Offline(10),
    UserOnlineMode(11);


    private final Integer value;

    ActionType(int status) {
        value = status;
    }

    public static ActionType parse(int status) {
        var defaultMode = ActionType.None;
        for (var value : ActionType.values()) {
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
