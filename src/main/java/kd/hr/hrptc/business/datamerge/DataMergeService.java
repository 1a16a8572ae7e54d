/*
 * Template for merging stores that comparisons found identical. doMerge reads the subclass's
 * pending "same" logs, groups them with CompRstParseUtil and has the subclass build index
 * modifications. Then, inside a new transaction, it records those modifications, applies them and
 * marks the logs finished.
 */
package kd.hr.hrptc.business.datamerge;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hrptc.common.model.datamerge.CompDataGroupBo;
import kd.hr.hrptc.common.model.datamerge.EsIdxModifyBo;

/**
 * @Description 数据合并服务
 */
public abstract class DataMergeService {

    private static final Log LOGGER = LogFactory.getLog(DataMergeService.class);

    protected DataCompLogService compLogService = new DataCompLogService();
    protected EsIIndexService esIIndexService = new EsIIndexService();
    protected EsIdxModLogService esIdxModLogService = new EsIdxModLogService();


    public void doMerge() {
        // 获取比对日志
        List<CompDataGroupBo> sameCompareLogList = sameCompareLogList();
        // 按索引分组
        List<List<String>> sortGroupList = CompRstParseUtil.mergeStoreSort(sameCompareLogList);
        // 构造更新索引参数
        List<EsIdxModifyBo> idxModifyBoList = assembleModifyEsIdxList(sortGroupList);

        // 需要更新的比对日志的id
        List<Long> pkList = sameCompareLogList.stream()
                .map(CompDataGroupBo::getPk).collect(Collectors.toList());

        // On any exception the transaction is marked for rollback and the exception is rethrown;
        // close runs in every case.
        TXHandle txHandle = TX.requiresNew();
        try {
            // 记录更新索引日志
            esIdxModLogService.writeModLogBatch(idxModifyBoList);
            // 执行更新索引
            doOperation(idxModifyBoList);
            // 更新比对日志状态
            compLogService.markFinish(pkList);
        } catch (Exception e) {
            txHandle.markRollback();
            throw e;
        } finally {
            txHandle.close();
        }

    }

    /**
     * 执行索引更新
     * @param idxModifyBoList 更新索引bo
     */
    protected abstract void doOperation(List<EsIdxModifyBo> idxModifyBoList);

    /**
     * 构造更新索引bo
     * @param sortGroupList 分组后的索引
     * @return 更新索引bo
     */
    protected abstract List<EsIdxModifyBo> assembleModifyEsIdxList(List<List<String>> sortGroupList);


    /**
     * 获取比对一致的数据
     * @return 比对一致的数据
     */
    protected abstract List<CompDataGroupBo> sameCompareLogList();
}
