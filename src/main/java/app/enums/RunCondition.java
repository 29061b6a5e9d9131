/*
 * Maps run condition strings such as "always" and "never" to constants.
 */
package app.enums;

public enum RunCondition {
    AlwaysRunEvent("always"),
    UserRunEvent("onUserChange"),
    SystemRunEvent("onSystemChange"),
    NoRunEvent("never");

    private final String value;

    RunCondition(String status) {
        value = status;
    }

    /**
     * Unknown strings fall back to UserRunEvent ("onUserChange"); status must be non-null because
     * equals is called on it.
     */
    public static RunCondition parse(String status) {
        var runCondition = RunCondition.UserRunEvent;
        for (var runCond : RunCondition.values()) {
            if (status.equals(runCond.getValue())) {
                runCondition = runCond;
            }
        }
        return runCondition;
    }

    public String getValue() {
        return value;
    }
}
