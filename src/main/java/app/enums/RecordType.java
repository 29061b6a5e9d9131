/*
 * Maps integer record type codes to constants.
 */
package app.enums;

public enum RecordType {
    Null(-1),
    WorkOrder(1),
    WorkRequest(2),
    AssetTransfer(3),
    Procuration(4),
    DebitTransfer(5),
    ItemTransfer(6),
    PurchaseRequest(7),
    PurchaseOrder(8),
    Material(9);


    private final Integer value;

    RecordType(int status) {
        value = status;
    }

    /**
     * Unlike most enums here, an unmatched code returns null rather than a constant, so callers
     * must check for null; parse(-1) returns the Null constant, while parse(0) returns null.
     */
    public static RecordType parse(int status) {
        var defaultMode = (RecordType) null;
        for (var value : RecordType.values()) {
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
