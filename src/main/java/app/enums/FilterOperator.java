/*
 * Maps integer filter operator codes to comparison constants, from Equals at 1 through the two
 * null-or-empty checks at 7 and 8.
 */
package app.enums;

public enum FilterOperator {
    None(0),
    Equals(1),
    NotEqual(2),
    BiggerThan(3),
    BiggerThanOrEqual(4),
    LessThan(5),
    LessThanOrEqual(6),
    IsNullOrEmpty(7),
    IsNullOrEmptyNot(8);

    private final Integer value;

    FilterOperator(int status) {
        value = status;
    }

    /**
     * Returns None for code 0 and for any code outside 1 to 8.
     */
    public static FilterOperator parse(int status) {
        var defaultMode = FilterOperator.None;
        for (var value : FilterOperator.values()) {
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
