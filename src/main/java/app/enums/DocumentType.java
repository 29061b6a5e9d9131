/*
 * Maps document ids to constants; the ids are not contiguous (0, 1, 5, 8), and parse returns None,
 * whose id is -1, for any id not listed.
 */
package app.enums;

public enum DocumentType {
    None(-1),
    WorkRequest(0),
    WorkOrder(1),
    PurchaseRequest(5),
    PurchaseOrder(8);

    private final Integer mId;

    DocumentType(Integer id) {
        this.mId = id;
    }

    public static DocumentType parse(Integer id) {
        var status = DocumentType.None;
        for (var value : DocumentType.values()) {
            if (id == value.getId()) {
                status = value;
            }
        }
        return status;
    }

    public Integer getId() {
        return mId;
    }
}
