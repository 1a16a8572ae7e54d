/*
 * Static entry points that apply an esIdx operation to every entity listed in EsIdxRefConfigEnum.
 * Reference rewriting and clear logging are handed to EsIdxRefEntityOpService. The lookups that
 * decide whether an esIdx is still referenced query each listed entity directly through a fresh
 * HRBaseServiceHelper. Adding a constant to the enum therefore extends every loop here without
 * changing this class.
 */
package kd.hr.hrptc.business.datamerge;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

import org.apache.commons.collections.CollectionUtils;

public class EsIdxRefEntityHolder {
    private final static Log LOGGER = LogFactory.getLog(EsIdxRefEntityHolder.class);

    /**
     * 变更引用
     * @param oldEsPkList 被替换的esIdx
     * @param nowEsPk 替换后的esIdx
     */
    public static void batchModifyRef(List<String> oldEsPkList, String nowEsPk){
        // esIndex引用 配置
        EsIdxRefEntityOpService instance = EsIdxRefEntityOpService.getInstance();
        // Each listed entity is rewritten in turn through the same service instance, and the
        // service returns early for an entity with no matching rows.
        for(final EsIdxRefConfigEnum esIdxRefConfig : EsIdxRefConfigEnum.values()){
            String entityNumber = esIdxRefConfig.getEntityNumber();
            String refField = esIdxRefConfig.getRefField();
            instance.batchModifyRef(entityNumber, refField, oldEsPkList, nowEsPk);
        }
    }

    /**
     * 记录删除数据的日志
     */
    public static void recordEsIdxClearLog(EsIdxRefConfigEnum esIdxRefConfig, Map<Long, String> entityIdIdxMap) {
        EsIdxRefEntityOpService instance = EsIdxRefEntityOpService.getInstance();
        // The service only logs a warning for a null config, but this entry point rejects it with
        // an exception.
        if(esIdxRefConfig == null){
            throw new KDBizException("EsIdxRefConfigEnum is null");
        }
        instance.recordEsIdxClearLog(esIdxRefConfig, entityIdIdxMap);
    }

    /**
     * 找到还没被引用的主id
     * 比如只要有报表共享或订阅，哪怕是已经停用，也不可复用主id
     * @param refEsIdx 待检查的esIdx
     */
    public static Set<String> findNotExistsRefIdx(Set<String> refEsIdx){
        // Works on a copy, so the caller's set is untouched. For example, for {A, B, C}, if
        // subscriptions reference A and share records reference C, the result is {B}. Disabled
        // rows still count as references because the query filters on the reference field only.
        Set<String> notExistsIdx = new HashSet<>(refEsIdx);
        for(final EsIdxRefConfigEnum esIdxRefConfig : EsIdxRefConfigEnum.values()){
            String entityNumber = esIdxRefConfig.getEntityNumber();
            String refField = esIdxRefConfig.getRefField();
            Set<String> existsIdx = findExistsIdx(entityNumber, refField, refEsIdx);
            notExistsIdx.removeAll(existsIdx);
        }
        return notExistsIdx;
    }

    /**
     * Returns the distinct refField values found among the requested ones. An empty set or blank
     * names raise KDBizException, so findNotExistsRefIdx also throws when given an empty set.
     */
    private static Set<String> findExistsIdx(String entityNumber, String refField, Set<String> refEsIdx){
        LOGGER.info("findNotExistsRefIdx param:[entityNumber:{}, refField:{}, refEsIdx:{}]", entityNumber,refField,refEsIdx);
        if(CollectionUtils.isEmpty(refEsIdx) || HRStringUtils.isEmpty(entityNumber) || HRStringUtils.isEmpty(refField)){
            throw new KDBizException("findNotExistsRefIdx param error");
        }
        QFilter[] qFilters = new QFilter[]{new QFilter(refField, QCP.in, refEsIdx)};
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityNumber);
        DynamicObject[] dynamicObjects = serviceHelper.queryOriginalArray(refField,qFilters);
        return Arrays.stream(dynamicObjects).map(dyo->dyo.getString(refField)).collect(Collectors.toSet());
    }

    /**
     * Stops at the first listed entity that holds any of the values, so later entities are not
     * queried once a reference is found.
     */
    public static boolean existsRef(Set<String> refEsIdx) {
        for(final EsIdxRefConfigEnum esIdxRefConfig : EsIdxRefConfigEnum.values()){
            String entityNumber = esIdxRefConfig.getEntityNumber();
            String refField = esIdxRefConfig.getRefField();
            boolean exists = existsRef(entityNumber, refField, refEsIdx);
            if(exists){
                return true;
            }
        }
        return false;
    }

    /**
     * Checks existence only, without loading rows, and applies the same empty-input rule as
     * findExistsIdx.
     */
    private static boolean existsRef(String entityNumber, String refField, Set<String> refEsIdx) {
        LOGGER.info("existsRef param:[entityNumber:{}, refField:{}, refEsIdx:{}]", entityNumber,refField,refEsIdx);
        if(CollectionUtils.isEmpty(refEsIdx) || HRStringUtils.isEmpty(entityNumber) || HRStringUtils.isEmpty(refField)){
            throw new KDBizException("existsRef param error");
        }
        QFilter[] qFilters = new QFilter[]{new QFilter(refField, QCP.in, refEsIdx)};
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityNumber);
        return serviceHelper.isExists(qFilters);
    }
}
