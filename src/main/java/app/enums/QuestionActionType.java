/*
 * Maps integer question action codes 0 to 7 to constants.
 */
package app.enums;

public enum QuestionActionType {
    None(0),
    SetData(1),
    FilterData(2),
    CalculateBeforeSetData(3),
    SetDataFindOtherTab(4),
    QuestionAction(5),
    FilterDataFindOtherTab(6),
    SetEmptyData(7),
    ;

    private final Integer value;

    QuestionActionType(int status) {
        value = status;
    }

    /**
     * Scans every constant and keeps the one whose code equals status; codes outside 0 to 7, for
     * example 8, return None.
     */
    public static QuestionActionType parse(int status) {
        var defaultMode = QuestionActionType.None;
        for (var value : QuestionActionType.values()) {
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
