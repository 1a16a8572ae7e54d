// Stand-in for the HR base layer's field value types, as a report field's valueType key.
package kd.hr.hbp.common.model.complexobj;

import kd.bos.exception.KDBizException;

public enum DataTypeEnum {

    LONG("long"),
    INTEGER("integer"),
    BIGDECIMAL("bigdecimal"),
    BOOLEAN("boolean"),
    STRING("string"),
    LOCALESTRING("localestring"),
    DATETIME("datetime");

    private final String dataTypeKey;

    DataTypeEnum(String dataTypeKey) {
        this.dataTypeKey = dataTypeKey;
    }

    public String getDataTypeKey() {
        return dataTypeKey;
    }

    /**
     * The type whose key is given; throws for an unknown key.
     */
    public static DataTypeEnum of(String dataTypeKey) {
        for (DataTypeEnum type : values()) {
            if (type.dataTypeKey.equals(dataTypeKey)) {
                return type;
            }
        }
        throw new KDBizException("Unknown data type: " + dataTypeKey);
    }
}
