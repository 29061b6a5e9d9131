/*
 * Maps integer result codes to constants.
 */
package app.enums;

public enum ResultCode {
    RESULT_NULL(-2000),
    RESULT_SAVED(-1000),
    RESULT_CANCELED(0),
    RESULT_FORM_PRINT(1000);
    ;

    private final Integer value;

    ResultCode(int status) {
        value = status;
    }

    /**
     * Unrecognised codes map to RESULT_NULL (-2000); for example, parse(0) gives RESULT_CANCELED
     * but parse(1) gives RESULT_NULL.
     */
    public static ResultCode parse(int status) {
        var defaultMode = ResultCode.RESULT_NULL;
        for (var value : ResultCode.values()) {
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
