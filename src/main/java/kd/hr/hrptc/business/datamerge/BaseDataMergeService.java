/*
 * Rewrites base-data index references so that each group of stores found identical ends up
 * pointing at one store. It reads the pending "basedata" comparison logs, which the parent merge
 * flow turns into sorted groups. It then builds one modification for every stored row that still
 * points at a non-target index, and applies the whole list as a batch update.
 */
package kd.hr.hrptc.business.datamerge;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hrptc.common.model.datamerge.CompDataGroupBo;
import kd.hr.hrptc.common.model.datamerge.EsIdxModifyBo;

/**
 * @Description 基础数据合并服务
 */
public class BaseDataMergeService extends DataMergeService {

    private static final Log LOGGER = LogFactory.getLog(BaseDataMergeService.class);

    @Override
    protected void doOperation(List<EsIdxModifyBo> idxModifyBoList) {
        esIIndexService.updateBdIdxBatch(idxModifyBoList);
    }

    @Override
    protected List<EsIdxModifyBo> assembleModifyEsIdxList(List<List<String>> sortGroupList) {
        // 构造更新索引参数
        List<EsIdxModifyBo> idxModifyBoList = new ArrayList<>(10);
        for (List<String> sortGroup : sortGroupList) {
            // A group of one has no other store to merge into; it arises only when a log pairs a
            // store with itself.
            if (sortGroup.size() == 1) {
                continue;
            }

            // Groups arrive in descending order, so the target is the greatest name: for
            // ["idx_3","idx_2","idx_1"] every row moves to "idx_3".
            String replaceBdIdx = sortGroup.get(0);
            LOGGER.info("start merge replaceBdIdx:{}, databaseidx：{}", replaceBdIdx, sortGroup);

            // 查询数据库表中的所有索引信息
            DynamicObject[] dynamicObjects = esIIndexService.queryByBdIdx(sortGroup);
            for (DynamicObject esIdxDyo : dynamicObjects) {
                String mainDataIdx = esIdxDyo.getString("id");
                String bdIdx = esIdxDyo.getString("basedataesindex");
                // 已是目标索引的数据无需更新
                if (!replaceBdIdx.equals(bdIdx)) {
                    EsIdxModifyBo esIdxModifyBo = new EsIdxModifyBo(mainDataIdx, bdIdx, replaceBdIdx,
                            "basedata");
                    idxModifyBoList.add(esIdxModifyBo);
                }
            }
        }
        return idxModifyBoList;
    }

    @Override
    protected List<CompDataGroupBo> sameCompareLogList() {
        // 获取比对日志
        return compLogService.querySameDetailLog("basedata");
    }
}
