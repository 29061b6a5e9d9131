/*
 * Maps integer control codes to form control constants.
 */
package app.enums;

public enum ControlType {
    /**
     * Default holds 99, outside the 0 to 13 range, and is what parse returns for any unknown code;
     * None is a separate constant reached only by parse(0).
     */
    Default(99),
    None(0),
    Label(1),
    TextBox(2),
    Combobox(3),
    RadioButton(4),
    Checkbox(5),
    DatePicker(6),
    TimePicker(7),
    DateTimePicker(8),
    SearchBox(9),
    FileUpload(10),
    RadioButtonGroup(11),
    ComboboxWithBarcode(12),
    Attachment(13),
    ;
    private final Integer value;

    ControlType(int status) {
        value = status;
    }

    public static ControlType parse(int status) {
        var defaultMode = ControlType.Default;
        for (var value : ControlType.values()) {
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
