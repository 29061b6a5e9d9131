/*
 * Maps integer request codes to constants.
 */
package app.enums;

public enum RequestCode {
    NULL_REQUEST_CODE(-1),
    /**
     * Real codes occupy 10 to 19; the value -1 is reserved for NULL_REQUEST_CODE.
     */
    BARCODE_REQUEST_CODE(10),
    LIST_REQUEST_CODE(11),
    EDIT_REQUEST_CODE(12),
    FROM_LIST_TO_POPUP_REQUEST_CODE(13),
    FROM_BARCODE_TO_POPUP_REQUEST_CODE(14),
    FORM_CONTROL_TYPE_COMBOBOX(15),
    BARCODE_REQUEST_FOR_ASSET_HISTORY_CODE(16),
    LIST_DATA_RELOAD(17),
    WEB_VIEW_FOR_ASSET_SELECTED(18),
    BARCODE_REQUEST_CODE_FOR_TEXT_BINDER(19);

    private final Integer value;

    RequestCode(int status) {
        value = status;
    }

    /**
     * Any code outside 10 to 19, including 0, returns NULL_REQUEST_CODE; parse(-1) gives the same
     * constant.
     */
    public static RequestCode parse(int status) {
        var defaultMode = RequestCode.NULL_REQUEST_CODE;
        for (var value : RequestCode.values()) {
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
