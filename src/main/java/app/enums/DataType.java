/*
 * Maps integer data type codes 0 to 6 to constants, with parse treating any other code as String.
 */
package app.enums;

public enum DataType {
    String(0),
    Integer(1),
    Double(2),
    Date(3),
    Time(4),
    DateTime(5),
    Bool(6);

    private final Integer value;

    DataType(int status) {
        value = status;
    }

    /**
     * An unknown code such as 9 returns String, the same result as parse(0).
     */
    public static DataType parse(int status) {
        var defaultMode = DataType.String;
        for (var value : DataType.values()) {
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
