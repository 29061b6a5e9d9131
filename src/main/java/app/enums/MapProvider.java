/*
 * Maps integer map provider codes to constants, where 0 is Default and 1 is Google; parse returns
 * Default for any other code, such as 2.
 */
package app.enums;

public enum MapProvider {
    Default(0),
    Google(1);

    private final Integer value;

    MapProvider(int status) {
        value = status;
    }

    public static MapProvider parse(int status) {
        var defaultMode = MapProvider.Default;
        for (var value : MapProvider.values()) {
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
