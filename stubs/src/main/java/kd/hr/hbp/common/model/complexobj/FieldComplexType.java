// Stand-in for the HR base layer's field complex types: a base-data number/name field vs. a plain field.
package kd.hr.hbp.common.model.complexobj;

public enum FieldComplexType {

    /**
     * A plain value of the entity (text, number, date, combo, a reference's key...).
     */
    NORMAL("normal"),
    /**
     * The number or name of a referenced base data ("org.name").
     */
    BASE_DATA("basedata");

    private final String value;

    FieldComplexType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
