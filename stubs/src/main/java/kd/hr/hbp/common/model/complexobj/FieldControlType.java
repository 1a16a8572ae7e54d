// Stand-in for the HR base layer's field control types: how a report field is shown.
package kd.hr.hbp.common.model.complexobj;

public enum FieldControlType {

    TEXT("text"),
    MUL_LANG_TEXT("mullangtext"),
    NUMBER("number"),
    CHECKBOX("checkbox"),
    DATE("date"),
    COMBO("combo"),
    MUL_COMBO("mulcombo");

    private final String value;

    FieldControlType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
