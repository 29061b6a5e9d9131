/*
 * Maps integer error codes 0 to 5 to error categories.
 */
package app.enums;

public enum ErrorType {
    Exception(0),
    Authentication(1),
    Business(2),
    Validation(3),
    Authorization(4),
    InvalidToken(5);

    private final Integer value;

    ErrorType(int status) {
        value = status;
    }

    /**
     * Unknown codes fall back to Exception, the constant for code 0, so parse(0) and parse(99)
     * give the same result.
     */
    public static ErrorType parse(int status) {
        var alertType = ErrorType.Exception;
        for (var value : ErrorType.values()) {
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
