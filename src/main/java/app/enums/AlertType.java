/*
 * Maps lowercase type strings to alert constants, with parse returning DEFAULT when nothing
 * matches.
 */
package app.enums;

public enum AlertType {
    DANGER("danger"),
    SUCCESS("success"),
    WARNING("warning"),
    INFO("info"),
    DEFAULT("default"),
    VALIDATION("validation"),
    ERROR("error"),
    INPUT("input"),
    PROGRESS("progress");
    ;
    private final String type;

    AlertType(String status) {
        type = status;
    }

    /**
     * Each stored type is used as a regular expression that must match the whole input, so "info"
     * matches but "Info" or "info2" do not; status must be non-null because matches is called on
     * it.
     */
    public static AlertType parse(String status) {
        var alertType = AlertType.DEFAULT;
        for (var value : AlertType.values()) {
            if (status.matches((value.getType()))) {
                alertType = value;
            }
        }
        return alertType;
    }

    public String getType() {
        return type;
    }
}
