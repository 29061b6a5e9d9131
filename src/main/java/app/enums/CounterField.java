/*
 * Maps field-name strings to counter field constants.
 */
package app.enums;

import java.util.Objects;

public enum CounterField {
    None(""),
    /**
     * The stored key differs from the constant name: parse("CounterUnitName") gives CounterUnit,
     * while parse("CounterUnit") falls back to None.
     */
    CounterUnit("CounterUnitName"),
    LastReadCount("LastReadCount"),
    AverageCount("AverageCount");

    private final String value;

    CounterField(String status) {
        value = status;
    }

    /**
     * Null and the empty string both resolve to None, via Objects.equals.
     */
    public static CounterField parse(String status) {
        var defaultMode = CounterField.None;
        for (var value : CounterField.values()) {
            if (Objects.equals(status, value.getValue())) {
                defaultMode = value;
            }
        }
        return defaultMode;
    }

    public String getValue() {
        return value;
    }
}
