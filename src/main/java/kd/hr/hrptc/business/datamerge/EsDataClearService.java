/*
 * Drops Elasticsearch indices that are no longer used, driven either by index modify log rows or
 * by abandoned index rows. Each path checks whether a normal-status row still uses an index before
 * dropping it. Modify log rows are always flagged as cleared. An abandoned index row is marked
 * deleted only when both of its checks pass.
 */
package kd.hr.hrptc.business.datamerge;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRBaseUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrptmc.business.center.es.RptCenterEsStorage;

public class EsDataClearService {

    private static final Log LOGGER = LogFactory.getLog(EsDataClearService.class);

    /**
     * Runs two passes, both cut off at validDate. The first handles modify log rows pending a
     * drop, and the second handles index rows with status "2" created on or before validDate.
     */
    public static void deleteUselessData(Date validDate) {
        EsIdxModLogService esIdxModLogService = new EsIdxModLogService();
        EsIIndexService esIIndexService = new EsIIndexService();
        RptCenterEsStorage esStorage = new RptCenterEsStorage();
        // A single timestamp is taken so every log row cleared in this run gets the same deldate.
        Date now = new Date();
        //清除索引变更日志中待删除的ES索引
        DynamicObject[] pendDropEsIdxArr = esIdxModLogService.getPendDropEsIdxDyoArr(validDate);
        LOGGER.info("deleteUselessData start clear modlog, size:{}", pendDropEsIdxArr.length);
        for (DynamicObject esIdxModLogDyo : pendDropEsIdxArr) {
            doDeleteEsDataByEsModLog(esIdxModLogService, esIIndexService, esStorage, now, esIdxModLogDyo);
        }
        //清除已经废弃索引
        DynamicObject[] esIdxDyoArr = esIIndexService.queryAbandonIdx(validDate);
        LOGGER.info("deleteUselessData start clear esindex, size:{}", esIdxDyoArr.length);
        for (DynamicObject esIdxDyo : esIdxDyoArr) {
            doDeleteEsDataByEsIdx(esIIndexService, esStorage, esIdxDyo);
        }
    }

    /**
     * Handles only the modify log rows returned by getUserDelIdxDyoArr. It has no abandoned-index
     * pass.
     */
    public static void deleteUserDelData() {
        EsIdxModLogService esIdxModLogService = new EsIdxModLogService();
        EsIIndexService esIIndexService = new EsIIndexService();
        RptCenterEsStorage esStorage = new RptCenterEsStorage();
        Date now = new Date();
        //清除用户删除的ES索引
        DynamicObject[] pendDropEsIdxArr = esIdxModLogService.getUserDelIdxDyoArr();
        LOGGER.info("deleteUserDelData start clear modlog, size:{}", pendDropEsIdxArr.length);
        for (DynamicObject esIdxModLogDyo : pendDropEsIdxArr) {
            doDeleteEsDataByEsModLog(esIdxModLogService, esIIndexService, esStorage, now, esIdxModLogDyo);
        }
    }

    /**
     * The row passed in has status "2", not "0", so the basedata check counts only other normal
     * rows and never this row itself.
     */
    private static void doDeleteEsDataByEsIdx(EsIIndexService esIIndexService, RptCenterEsStorage esStorage, DynamicObject esIdxDyo) {
        //校验索引是否存在基础数据的引用
        String esBdIdx = esIdxDyo.getString("basedataesindex");
        // An empty basedata index skips both this check and the basedata drop below.
        if (HRStringUtils.isNotEmpty(esBdIdx)) {
            boolean existsRefIdx = esIIndexService.existsValidIndex(esBdIdx, true);
            if (existsRefIdx) {
                LOGGER.error("deleteUselessData_existsValidBdIdx_isUsing index:{}", esBdIdx);
                return;
            }
        }
        //校验索引是否存在关联业务表的引用
        String esIdx = esIdxDyo.getString("id");
        Set<String> esIdxSet = new HashSet<>(1);
        esIdxSet.add(esIdx);
        // A business entity that still references the index id keeps the whole row, including its
        // basedata index.
        boolean existsRef = EsIdxRefEntityHolder.existsRef(esIdxSet);
        if (existsRef) {
            LOGGER.error("deleteUselessData_existsValidIdx_isUsing index:{}", esIdx);
            return;
        }
        //修改状态
        esIdxDyo.set("status", EsIIndexService.STATUS_DELETE);
        HRBaseUtils.setModifyField(esIdxDyo);
        //执行删除
        LOGGER.info("deleteUselessData do delete indexName:{}", esIdx);
        esStorage.deleteIndex(esIdx);
        if (HRStringUtils.isNotEmpty(esBdIdx)) {
            LOGGER.info("deleteUselessData do delete bdindexName:{}", esBdIdx);
            esStorage.deleteIndex(esBdIdx);
        }
        LOGGER.info("deleteUselessData update esindex:{}", esIdx);
        esIIndexService.updateOne(esIdxDyo);
    }

    /**
     * Log type decides what is dropped: basedata clears only bdidx, detail and delete both esidx
     * and bdidx, each only once no normal-status row uses it. Any other type drops nothing but is
     * still marked as cleared.
     */
    private static void doDeleteEsDataByEsModLog(EsIdxModLogService esIdxModLogService, EsIIndexService esIIndexService,
                                                 RptCenterEsStorage esStorage, Date updateTime, DynamicObject esIdxModLogDyo) {
        String modifyType = esIdxModLogDyo.getString("modifytype");
        String mainIdx = null;
        String bdIdx = null;
        // For "basedata" logs only bdidx is read, so mainIdx stays null and the main-index step
        // below is skipped.
        if ("basedata".equals(modifyType)) {
            bdIdx = esIdxModLogDyo.getString("bdidx");
        } else if ("detail".equals(modifyType) || "delete".equals(modifyType)) {
            mainIdx = esIdxModLogDyo.getString("esidx");
            bdIdx = esIdxModLogDyo.getString("bdidx");
        }
        //校验明细索引是否存在主表的引用
        if (HRStringUtils.isNotEmpty(mainIdx)) {
            // Checks by row id, so the drop is skipped while a normal-status index row with this
            // id exists.
            boolean exists = esIIndexService.existsValidIndex(mainIdx, false);
            if (exists) {
                LOGGER.error("deleteUselessData_index_isUsing index:{}", mainIdx);
            } else {
                LOGGER.info("deleteUselessData do delete indexName:{}", mainIdx);
                esStorage.deleteIndex(mainIdx);
            }
        }
        //校验基础数据索引是否存在明细索引的引用
        if (HRStringUtils.isNotEmpty(bdIdx)) {
            // Checks by basedata index field, so the drop is skipped while any normal-status index
            // row still points at this index.
            boolean exists = esIIndexService.existsValidIndex(bdIdx, true);
            if (exists) {
                LOGGER.error("deleteUselessData_index_isUsing index:{}", bdIdx);
            } else {
                LOGGER.info("deleteUselessData do delete indexName:{}", bdIdx);
                esStorage.deleteIndex(bdIdx);
            }
        }
        LOGGER.info("deleteUselessData update mainIdx:{},bdIdx：{}", mainIdx, bdIdx);
        //修改删除标志
        esIdxModLogDyo.set("dataclear", true);
        esIdxModLogDyo.set("deldate", updateTime);
        esIdxModLogService.updateOne(esIdxModLogDyo);
    }


}
