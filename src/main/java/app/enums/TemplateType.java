/*
 * Maps integer template codes to layout constants, grouped by hundreds: 1xx table lists, 200
 * filter, 300 selectable list, 4xx forms, 500 upload, 600 detail, 700 delegation list and 800
 * offline table list.
 */
package app.enums;

public enum TemplateType {
    TableListTemplate1(100),
    TableListTemplate2(101),
    TableListTemplate3(102),
    TableListTemplate4(103),
    TableListTemplate5(104),
    TableListTemplate6(105),
    FilterTemplate1(200),
    SelectableListTemplate1(300),
    FormTemplate1(400),
    FormTemplate2(401),
    FormTemplate3(402),
    UploadTemplate1(500),
    DetailTemplate1(600),
    DelegationListTemplate(700),
    OfflineModeTableListTemplate(800);

    private final Integer value;

    TemplateType(int status) {
        value = status;
    }

    /**
     * Unknown codes return FormTemplate1 (400), so parse(106) yields a form template rather than a
     * table list.
     */
    public static TemplateType parse(int status) {
        var defaultMode = TemplateType.FormTemplate1;
        for (var value : TemplateType.values()) {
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
