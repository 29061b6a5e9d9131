/*
 * Maps integer dialog results 0 to 3 to constants; parse returns NULL for any other code, so
 * callers see NULL both for code 0 and for unknown input.
 */
package app.enums;

public enum DialogResponse {
    NULL(0),
    Default(1),
    DontShowAgain(2),
    Close(3);

    private final Integer value;

    DialogResponse(int status) {
        value = status;
    }

    public static DialogResponse parse(int status) {
        var alertType = DialogResponse.NULL;
        for (var value : DialogResponse.values()) {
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
