/*
 * Collapses duplicate detail index records in the sort groups built from "detail" compare logs.
 * assembleModifyEsIdxList turns each group into modify records that point every duplicate at one
 * target id sharing its basedata index. doOperation takes those records, moves every reference
 * from a duplicate to its target, and then deletes the duplicates once deleteEsIdxCheck passes.
 * The modify records are the only data passed from the first step to the second.
 */
package kd.hr.hrptc.business.datamerge;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hrptc.common.model.datamerge.CompDataGroupBo;
import kd.hr.hrptc.common.model.datamerge.EsIdxModifyBo;

import org.apache.commons.collections.CollectionUtils;

/**
 * Merges detail index records that belong to the same sort group: every duplicate is redirected to
 * the group's first index with the same basedata index, then the duplicates are deleted.
 */
public class DetailDataMergeService extends DataMergeService {

    private static final Log LOGGER = LogFactory.getLog(DetailDataMergeService.class);

    /**
     * Groups the records by target so each target gets a single batch reference rewrite. Only ids
     * that appear solely as sources are deleted; any id used as a target in some record is kept.
     * Example: records B→A and C→A rewrite the references of [B, C] to A and delete {B, C}.
     */
    @Override
    protected void doOperation(List<EsIdxModifyBo> idxModifyBoList) {
        //修改索引引用关联的主表和模型的索引ID
        Map<String, List<EsIdxModifyBo>> replaceEsIdxGroupMap = idxModifyBoList.stream()
                .collect(Collectors.groupingBy(EsIdxModifyBo::getReplaceIdx));
        for (Map.Entry<String, List<EsIdxModifyBo>> entry : replaceEsIdxGroupMap.entrySet()) {
            String replaceEsIdx = entry.getKey();
            List<String> oldEsPkList = entry.getValue().stream().map(EsIdxModifyBo::getEsIdx)
                    .collect(Collectors.toList());
            // References are moved before anything is deleted, because deleteEsIdxCheck throws if
            // any reference to a deleted id is still present.
            EsIdxRefEntityHolder.batchModifyRef(oldEsPkList, replaceEsIdx);
        }
        //删除多余的索引数据
        Set<String> allIdxPkList = idxModifyBoList.stream().map(EsIdxModifyBo::getEsIdx).collect(Collectors.toSet());
        Set<String> retainPkList = idxModifyBoList.stream().map(EsIdxModifyBo::getReplaceIdx).collect(Collectors.toSet());
        // Subtracting the targets keeps an id from being deleted when it is a source in one record
        // and a target in another.
        allIdxPkList.removeAll(retainPkList);
        // With no duplicate left, both the check and the delete are skipped.
        if (CollectionUtils.isEmpty(allIdxPkList)) {
            return;
        }
        // 二次校验
        deleteEsIdxCheck(allIdxPkList);
        // This runs only after both checks pass, because either failing check throws first.
        esIIndexService.deleteEsIdx(allIdxPkList);
    }

    /**
     * 1.判断是否存在索引引用，如果存在引用则不进行删除
     * 2.判断索引变更日志中是否存在，如果不存在则阻塞
     */
    private void deleteEsIdxCheck(Set<String> allIdxPkList) {
        // A reference still present means the rewrite above missed it, so the whole delete is
        // refused.
        boolean existsRef = EsIdxRefEntityHolder.existsRef(allIdxPkList);
        if (existsRef) {
            LOGGER.error("exists ref not change allIdxPkList:{}", allIdxPkList);
            throw new KDBizException("exists ref not change");
        }
        // Every id to be deleted must have an entry in the index modify log; if even one is
        // missing, the whole delete is refused.
        boolean allExists = esIdxModLogService.allExistsCheck(allIdxPkList);
        if (!allExists) {
            LOGGER.error("es modifylog lost allIdxPkList:{}", allIdxPkList);
            throw new KDBizException("es modifylog lost");
        }
    }

    /**
     * Skips groups of one id. For each other group it loads the normal-status rows and splits them
     * by basedata index. Each subgroup of two or more rows gets as its target the member that
     * comes first in the sort group's order. Example: group [C, A, B] where A and B share index P
     * and C has Q gives one record, B→A; C's subgroup is skipped.
     */
    @Override
    protected List<EsIdxModifyBo> assembleModifyEsIdxList(List<List<String>> sortGroupList) {
        List<EsIdxModifyBo> idxModifyBoList = new ArrayList<>(10);
        for (List<String> sortGroup : sortGroupList) {
            //只有一条数据时无需合并
            if (sortGroup.size() == 1) {
                continue;
            }
            // The group's first index is logged; each base-data subgroup below picks its own target.
            LOGGER.info("start merge replaceDetailIdx:{}, esIdxs：{}", sortGroup.get(0), sortGroup);
            //查询基础数据索引数据
            DynamicObject[] dynamicObjects = esIIndexService.queryByPks(sortGroup);
            Map<String, List<DynamicObject>> esIdxDyoGroupMap =
                    Arrays.stream(dynamicObjects).collect(Collectors.groupingBy(dyo -> dyo.getString("basedataesindex")));
            for (Map.Entry<String, List<DynamicObject>> entry : esIdxDyoGroupMap.entrySet()) {
                List<DynamicObject> esIdxDyoList = entry.getValue();
                //同一基础数据索引只有一条，不存在重复
                if (esIdxDyoList.size() < 2) {
                    LOGGER.info("detailDataMerge only one bdIdx:{}", entry.getKey());
                    continue;
                }
                Set<String> sameBdIdxs = esIdxDyoList.stream().map(dyo -> dyo.getString("id")).collect(Collectors.toSet());
                // The target is chosen from sortGroup's order, not from the query's row order.
                // Every id in sameBdIdxs came from a query on sortGroup's ids, so findFirst finds
                // a match.
                String replaceIdx = sortGroup.stream().filter(sameBdIdxs::contains).findFirst().get();
                for (DynamicObject esIdxDyo : esIdxDyoList) {
                    //主索引的数据，不处理
                    String mainDataIdx = esIdxDyo.getString("id");
                    String bdIdx = esIdxDyo.getString("basedataesindex");
                    // The first member of the group with this basedata index is the target and
                    // is never redirected to itself.
                    if (replaceIdx.equals(mainDataIdx)) {
                        continue;
                    }
                    // The record keeps the duplicate's own basedata index with type "detail".
                    EsIdxModifyBo esIdxModifyBo = new EsIdxModifyBo(mainDataIdx, bdIdx, replaceIdx, "detail");
                    idxModifyBoList.add(esIdxModifyBo);
                }
            }
        }
        return idxModifyBoList;
    }

    @Override
    protected List<CompDataGroupBo> sameCompareLogList() {
        // Supplies the groups of equal detail data recorded in the compare log under type
        // "detail".
        return compLogService.querySameDetailLog("detail");
    }
}
