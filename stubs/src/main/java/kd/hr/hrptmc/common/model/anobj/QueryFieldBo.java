// Stand-in for the report-management module's query field: one analysis-object field, typed from the entity metadata.
package kd.hr.hrptmc.common.model.anobj;

import kd.bos.dataentity.entity.LocaleString;

public class QueryFieldBo {

    private Long id;
    private String fieldPath;
    private LocaleString name;
    private String entityNumber;
    private String valueType;
    private String controlType;
    private String complexType;
    private String baseDataNum;

    /**
     * The hrptmc_anobjqueryfield row id.
     */
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /**
     * The property path from the main entity ("number", "org.name"); also the field's alias.
     */
    public String getFieldPath() {
        return fieldPath;
    }

    public void setFieldPath(String fieldPath) {
        this.fieldPath = fieldPath;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    /**
     * The entity holding the field's property; for a base-data field, the entity holding the
     * reference.
     */
    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getValueType() {
        return valueType;
    }

    public void setValueType(String valueType) {
        this.valueType = valueType;
    }

    public String getControlType() {
        return controlType;
    }

    public void setControlType(String controlType) {
        this.controlType = controlType;
    }

    public String getComplexType() {
        return complexType;
    }

    public void setComplexType(String complexType) {
        this.complexType = complexType;
    }

    /**
     * The referenced base-data entity of a base-data field, or of a field ending in a reference.
     */
    public String getBaseDataNum() {
        return baseDataNum;
    }

    public void setBaseDataNum(String baseDataNum) {
        this.baseDataNum = baseDataNum;
    }
}
