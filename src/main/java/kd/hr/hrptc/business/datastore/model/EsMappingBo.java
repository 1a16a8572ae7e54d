/*
 * Holds one field mapping and serves as the value type of CenterEsSaveDataBo's mapping map. It
 * pairs the field alias and the bound-field alias with the ES field key that stores the field. All
 * three are set together in the constructor and can be replaced one by one through the setters.
 */
package kd.hr.hrptc.business.datastore.model;

/**
 * ES字段映射模型
 *
 */
public class EsMappingBo {


    //字段名称
    private String fieldAlias;

    //字段绑定id
    private String fieldNumberAlias;

    //ES字段
    private String esFieldKey;

    /**
     * No value is checked, so a null ES key is accepted and kept.
     */
    public EsMappingBo(String fieldAlias, String fieldNumberAlias, String esFieldKey) {
        this.fieldAlias = fieldAlias;
        this.fieldNumberAlias = fieldNumberAlias;
        this.esFieldKey = esFieldKey;
    }

    public String getFieldAlias() {
        return fieldAlias;
    }

    public void setFieldAlias(String fieldAlias) {
        this.fieldAlias = fieldAlias;
    }

    public String getFieldNumberAlias() {
        return fieldNumberAlias;
    }

    public void setFieldNumberAlias(String fieldNumberAlias) {
        this.fieldNumberAlias = fieldNumberAlias;
    }

    public String getEsFieldKey() {
        return esFieldKey;
    }

    public void setEsFieldKey(String esFieldKey) {
        this.esFieldKey = esFieldKey;
    }
}
