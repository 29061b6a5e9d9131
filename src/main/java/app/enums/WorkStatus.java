/*
 * Maps the string status codes "1" to "4" to work statuses.
 */
package app.enums;

import java.util.Objects;

public enum WorkStatus {
    Open("1"),
    Closed("2"),
    Rejected("3"),
    PartiallyCompleted("4");

    private final String value;

    WorkStatus(String status) {
        value = status;
    }

    /**
     * Returns null, not a constant, when status is null or unlisted, so callers must null-check
     * the result of a call such as parse("5").
     */
    public static WorkStatus parse(String status) {
        var mode = (WorkStatus) null;
        for (var value : WorkStatus.values()) {
            if (Objects.equals(status, value.getValue())) {
                mode = value;
            }
        }
        return mode;
    }

    public String getValue() {
        return value;
    }
}
