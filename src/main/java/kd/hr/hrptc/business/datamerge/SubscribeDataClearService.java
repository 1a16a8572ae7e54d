/*
 * Clears esIdx references from subscription or share records and removes any esIdx left with no
 * referrer, all inside one new transaction. doClear empties the reference on the given records,
 * logs the cleared references, then calls deleteIdxData. deleteIdxData re-checks every listed
 * entity for remaining references and deletes only the unreferenced esIdx. It then writes a
 * "delete" row to the esIdx modification log for each deleted esIdx and finally calls
 * EsDataClearService.deleteUserDelData. The clearing runs before the re-check within the same
 * transaction.
 */
package kd.hr.hrptc.business.datamerge;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hrptc.business.share.ReportShareService;
import kd.hr.hrptc.business.subscribe.SubscribeService;
import kd.hr.hrptc.common.model.datamerge.EsIdxModifyBo;

import org.apache.commons.collections.CollectionUtils;

public class SubscribeDataClearService {
    private final static Log LOGGER = LogFactory.getLog(SubscribeDataClearService.class);
    public static void doClear(EsIdxRefConfigEnum esIdxRefConfigEnum, Map<Long, String> subIdIdxMap) {
        LOGGER.info("start doClear SubscribeData subIdIdxMap:{}", subIdIdxMap);
        SubscribeService subscribeService = new SubscribeService();
        EsIIndexService esIIndexService = new EsIIndexService();
        EsIdxModLogService esIdxModLogService = new EsIdxModLogService();
        ReportShareService reportShareService = ReportShareService.getInstance();

        // requiresNew starts a separate transaction, so the clearing, the logs and the deletes
        // commit or roll back together.
        TXHandle txHandle = TX.requiresNew();
        try {
            // Any other enum value clears nothing here. A null value then fails in
            // recordEsIdxClearLog, which rolls the transaction back.
            if(EsIdxRefConfigEnum.SUBSCRIBE == esIdxRefConfigEnum){
                subscribeService.clearEsIdx(subIdIdxMap.keySet());
            }else if(EsIdxRefConfigEnum.SHARERE == esIdxRefConfigEnum){
                reportShareService.clearEsIdx(subIdIdxMap.keySet());
            }
            //记录日志。
            EsIdxRefEntityHolder.recordEsIdxClearLog(esIdxRefConfigEnum, subIdIdxMap);
            //查询esIdx是否已不再被任意一个实体引用，如果无引用，则可以删除数据
            deleteIdxData(subIdIdxMap, esIIndexService, esIdxModLogService);
        }catch (Exception e){
            // Every exception marks the transaction for rollback and is rethrown. The close in
            // finally ends the transaction on both paths.
            txHandle.markRollback();
            throw e;
        }finally {
            txHandle.close();
        }
    }

    private static void deleteIdxData(Map<Long, String> subIdIdxMap, EsIIndexService esIIndexService, EsIdxModLogService esIdxModLogService) {
        // Map values may repeat when several records point at one esIdx. The set built from the
        // query result below holds each id once.
        List<String> esIdxList = new ArrayList<>(subIdIdxMap.values());
        DynamicObject[] esIdxDyoArr = esIIndexService.queryByPks(esIdxList);
        // esIdx集合
        Set<String> deleteIdxList = Arrays.stream(esIdxDyoArr).map(dyo -> dyo.getString("id")).collect(Collectors.toSet());

        //校验上述esIdx是否没有被引用
        Set<String> notExistsRefIdx = EsIdxRefEntityHolder.findNotExistsRefIdx(deleteIdxList);
        LOGGER.info("check can delIdx total:{},candel:{} detail[all:{},del:{}]"
                , deleteIdxList.size(), notExistsRefIdx.size()
                , deleteIdxList, notExistsRefIdx);
        // Nothing is deleted or logged when every esIdx is still referenced.
        if(CollectionUtils.isEmpty(notExistsRefIdx)){
            return;
        }
        // Indexes the queried rows by id so each deletable esIdx can look up its base-data index.
        // Every id in notExistsRefIdx came from these rows, so the lookup below always finds one.
        Map<String, DynamicObject> esIdxDyoMap = Arrays.stream(esIdxDyoArr).collect(Collectors.toMap(dyo -> dyo.getString("id"), Function.identity()));
        //没被关联的 esId 进行 真正删除 。
        esIIndexService.deleteEsIdx(notExistsRefIdx);

        //ES索引相关数据记录
        List<EsIdxModifyBo> idxModifyBoList = new ArrayList<>(esIdxDyoArr.length);
        for(final String esIdx : notExistsRefIdx){
            DynamicObject esIdxDyo = esIdxDyoMap.get(esIdx);
            String mainDataIdx = esIdxDyo.getString("id");
            String bdIdx = esIdxDyo.getString("basedataesindex");
            // Example: with map {1: A, 2: B}, where a share record still references A,
            // notExistsRefIdx is {B}. Only B is deleted, and it is logged as (B, B's
            // basedataesindex, " ", "delete").
            EsIdxModifyBo esIdxModifyBo = new EsIdxModifyBo(mainDataIdx,bdIdx," ","delete");
            idxModifyBoList.add(esIdxModifyBo);
        }
        // These rows carry modify type "delete", the value that getUserDelIdxDyoArr filters on.
        esIdxModLogService.writeModLogBatch(idxModifyBoList);
        EsDataClearService.deleteUserDelData();
    }
}
