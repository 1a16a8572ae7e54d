/*
 * Maps a store type name, case-insensitively, to its comparer; only "ES" is recognized, and any
 * other name throws.
 */
package kd.hr.hrptc.business.datamerge;

import kd.bos.exception.KDBizException;

public class DataCompareFactory {

    public static DataCompareAbstract getDataCompareService(String storeType) {
        if ("ES".equalsIgnoreCase(storeType)) {
            return new EsDataCompare();
        }
        throw new KDBizException("unknown storeType");
    }


}
