/*
 * Maps integer input kind codes 0 to 5 to constants.
 */
package app.enums;

public enum InputType {
    None(0),
    NumericInteger(1),
    NumericDouble(2),
    Email(3),
    Phone(4),
    DateTime(5);

    private final Integer value;

    InputType(int status) {
        value = status;
    }

    /**
     * Any code not listed, such as 6 or -1, resolves to None, the same as code 0.
     */
    public static InputType parse(int status) {
        var defaultMode = InputType.None;
        for (var value : InputType.values()) {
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
