/*
 * Returns a new merge service for "es_detail" or "es_basedata", matched case-insensitively; any
 * other type throws a business exception.
 */
package kd.hr.hrptc.business.datamerge;

import kd.bos.exception.KDBizException;

public class DataMergeFactory {

    public static DataMergeService getDataMergeService(String mergeType) {
        if ("es_detail".equalsIgnoreCase(mergeType)) {
            return new DetailDataMergeService();
        } else if ("es_basedata".equalsIgnoreCase(mergeType)) {
            return new BaseDataMergeService();
        }
        throw new KDBizException("unknown mergeType");
    }


}
