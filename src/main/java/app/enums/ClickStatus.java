/*
 * Maps the string click flags "1", "0" and "-1" to constants.
 */
package app.enums;

import java.util.Objects;

public enum ClickStatus {
    Clicked("1"),
    NotClicked("0"),
    CanClick("-1");

    private final String mStatus;

    ClickStatus(String clickStatus) {
        mStatus = clickStatus;
    }

    /**
     * Uses Objects.equals, so a null or unknown status yields CanClick, the same constant as "-1",
     * without throwing.
     */
    public static ClickStatus parse(String status) {
        var clickStatus = ClickStatus.CanClick;
        for (var value : ClickStatus.values()) {
            if (Objects.equals(status, value.getStatus())) {
                clickStatus = value;
            }
        }
        return clickStatus;
    }

    public String getStatus() {
        return mStatus;
    }
}
