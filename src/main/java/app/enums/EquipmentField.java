/*
 * Maps equipment field-name strings to constants whose stored key equals the constant's own name.
 */
package app.enums;

import java.util.Objects;

public enum EquipmentField {
    None(""),
    CalibrationDateOfValidity("CalibrationDateOfValidity"),
    CalibrationType("CalibrationType"),
    EquipmentId("EquipmentId"),
    EquipmentDesc("EquipmentDesc");


    private final String value;

    EquipmentField(String status) {
        value = status;
    }

    /**
     * Compares with Objects.equals, so null, the empty string and any unlisted name all return
     * None; matching is case-sensitive, so "equipmentid" gives None.
     */
    public static EquipmentField parse(String status) {
        var defaultMode = EquipmentField.None;
        for (var value : EquipmentField.values()) {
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
