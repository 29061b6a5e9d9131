/*
 * Maps integer view action codes to constants, with Null holding -1.
 */
package app.enums;

public enum ViewAction {
    Null(-1),
    AddOrUpdateMainTable(1),
    AddOrUpdateRelationTable(2),
    List(3),
    Filter(4),
    Select(5),
    Search(6),
    FilterPage(7),
    DetailImage(8),
    DetailInfo(9),
    DetailLocation(10),
    DetailGraph(11);

    private final Integer value;

    ViewAction(int status) {
        value = status;
    }

    /**
     * Scans every constant without breaking early; the codes are unique, so at most one matches,
     * and any code outside 1 to 11, including 0, returns Null.
     */
    public static ViewAction parse(int status) {
        var defaultMode = ViewAction.Null;
        for (var value : ViewAction.values()) {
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
