/*
 * Maps integer codes for kinds of related data to constants; parse scans all constants and returns
 * the one with an equal code, or None when no constant matches.
 */
package app.enums;

public enum RelatedDataType {
    None(0),
    WorkOrderResources(1),
    WorkOrderMaterials(2),
    WorkOrderServices(3),
    WorkOrderWorkSteps(4),
    MaterialTransactionItems(5),
    WorkOrderMeasurementPackages(6),
    DebtTransferAssets(7),
    WorkOrderEffecteds(8),
    MaterialInventoryMaterials(9),
    ItemTransferMaterials(10),
    MaterialInventory(11),
    WorkOrderWaitingReasons(12),
    WorkOrderAddress(13),
    WorkOrderSpecialCodes(14),
    PurchaseRequestItems(15),
    PurchaseOrderItems(16),
    DailyCheckListFormEquipments(17),
    DailyCheckListFormResources(18),
    /**
     * Codes 19 and 20 are not assigned, so parse(19) and parse(20) both return None, as does any
     * code above 26.
     */
    WorkRequestQuestions(21),
    MaintenanceRisks(22),
    WorkOrderCalibrationDevice(23),
    ViewControllerSubTemplateType(24),
    WorkOrderCounterValues(25),
    WOUsedTools(26);

    /**
     * Boxed code; parse compares it to an int parameter, which unboxes it, so the comparison is by
     * value.
     */
    private final Integer value;

    RelatedDataType(int status) {
        value = status;
    }

    public static RelatedDataType parse(int status) {
        var defaultMode = RelatedDataType.None;
        for (var value : RelatedDataType.values()) {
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
