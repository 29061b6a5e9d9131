/*
 * Maps integer approval codes to constants; codes run 0 to 7 plus 20 for SendBack, and parse
 * returns Null for any other value, for example parse(8) or parse(-1).
 */
package app.enums;

public enum ApprovalState {
    Null(0),
    Ongoing(1),
    Cancelled(2),
    Timeout(3),
    Send(4),
    Approved(5),
    Rejected(6),
    Cancel(7),
    SendBack(20);

    private final Integer value;

    ApprovalState(int status) {
        value = status;
    }

    public static ApprovalState parse(int status) {
        var defaultMode = ApprovalState.Null;
        for (var value : ApprovalState.values()) {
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
