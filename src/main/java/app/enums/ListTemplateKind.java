/*
 * Maps template kind strings, each equal to its constant's name, to constants.
 */
package app.enums;

public enum ListTemplateKind {
    DefaultSelectionList("DefaultSelectionList"),
    SelectableList("SelectableList"),
    FormTemplate("FormTemplate");


    private final String value;
    private ListTemplateKind(String level) {
        value = level;
    }

    /**
     * Calls equals on status, so status must be non-null; an unknown string returns
     * DefaultSelectionList, which is also the first constant.
     */
    public static ListTemplateKind parse(String status) {
        var alertType = ListTemplateKind.DefaultSelectionList;
        for (var value : ListTemplateKind.values()) {
            if (status.equals(value.getValue())) {
                alertType = value;
            }
        }
        return alertType;
    }

    public String getValue() {
        return value;
    }
}
