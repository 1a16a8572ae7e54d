// Stand-in for the report-management module's report field: one stored column of a report.
package kd.hr.hrptmc.business.repdesign.info;

import kd.bos.dataentity.entity.LocaleString;

public class FieldInfo {

    /**
     * Field kind: a value read from the main entity by its path.
     */
    public static final String TYPE_QUERY_FIELD = "queryfield";
    /**
     * Field kind: the custom sort position of another field, not read from the entity.
     */
    public static final String TYPE_SORT_INDEX = "sortindex";

    private String number;
    private String numberAlias;
    private LocaleString name;
    private LocaleString displayName;
    private String baseDataNum;
    private String controlType;
    private String valueType;
    private String complexType;
    private String entityNumber;
    private String fieldPath;
    private String type;
    private String rowFieldId;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getNumberAlias() {
        return numberAlias;
    }

    public void setNumberAlias(String numberAlias) {
        this.numberAlias = numberAlias;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    public String getBaseDataNum() {
        return baseDataNum;
    }

    public void setBaseDataNum(String baseDataNum) {
        this.baseDataNum = baseDataNum;
    }

    public String getControlType() {
        return controlType;
    }

    public void setControlType(String controlType) {
        this.controlType = controlType;
    }

    public String getValueType() {
        return valueType;
    }

    public void setValueType(String valueType) {
        this.valueType = valueType;
    }

    public String getComplexType() {
        return complexType;
    }

    public void setComplexType(String complexType) {
        this.complexType = complexType;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getFieldPath() {
        return fieldPath;
    }

    public void setFieldPath(String fieldPath) {
        this.fieldPath = fieldPath;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * The id (as text) of the analysis-object query field this column comes from; custom sort
     * orders are keyed by it.
     */
    public String getRowFieldId() {
        return rowFieldId;
    }

    public void setRowFieldId(String rowFieldId) {
        this.rowFieldId = rowFieldId;
    }

    @Override
    public String toString() {
        return "FieldInfo{" + number + ", " + valueType + ", " + controlType + ", " + complexType + "}";
    }
}
