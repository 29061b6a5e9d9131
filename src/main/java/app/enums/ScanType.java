/*
 * Maps scan type strings to constants, with "QR" for QrCode and "NFC" for NFC.
 */
package app.enums;

public enum ScanType {
    NFC("NFC"),
    QrCode("QR"),
    None("");

    private final String value;

    ScanType(String status) {
        value = status;
    }

    /**
     * Matching is exact and case-sensitive; "" and unknown strings return None, and a null status
     * throws because equals is called on it.
     */
    public static ScanType parse(String status) {
        var defaultMode = ScanType.None;
        for (var value : ScanType.values()) {
            if (status.equals(value.getValue())) {
                defaultMode = value;
            }
        }
        return defaultMode;
    }

    public String getValue() {
        return value;
    }

}
