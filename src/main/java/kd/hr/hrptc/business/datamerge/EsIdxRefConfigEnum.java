/*
 * Maps each entity that stores an esIdx reference to the field holding it. EsIdxRefEntityHolder
 * iterates these values to check or rewrite references in every listed entity.
 */
package kd.hr.hrptc.business.datamerge;

import kd.hr.hbp.common.util.HRStringUtils;

public enum  EsIdxRefConfigEnum {
    SUBSCRIBE("hrptmc_mysubscribe","esindex"),
    SHARERE("hrptmc_sharerecord", "esindex"),
    ;

    private String entityNumber;
    private String refField;

    EsIdxRefConfigEnum(String entityNumber, String refField) {
        this.entityNumber = entityNumber;
        this.refField = refField;
    }

    /**
     * Linear scan over the constants: "hrptmc_sharerecord" returns "esindex", while an empty or
     * unlisted entity number returns null.
     */
    public static String getRefFieldByEntity(String entityNumber){
        if(HRStringUtils.isEmpty(entityNumber)){
            return null;
        }
        for(final EsIdxRefConfigEnum config : EsIdxRefConfigEnum.values()){
            if(entityNumber.equals(config.getEntityNumber())){
                return config.getRefField();
            }
        }
        return null;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public String getRefField() {
        return refField;
    }
}
