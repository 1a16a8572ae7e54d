/*
 * Reads and writes rows of the hrptmc_esindex entity, each of which links an index id to a
 * basedata index and a status. The lookups used by merging and cleanup filter on the normal status
 * "0". The abandoned lookup filters on status "2". Cleanup writes status "1".
 */
package kd.hr.hrptc.business.datamerge;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRBaseUtils;
import kd.hr.hrptc.common.model.datamerge.EsIdxModifyBo;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

public class EsIIndexService {

    private static final Log LOGGER = LogFactory.getLog(EsIIndexService.class);

    /**
     * Both serviceHelper and every query in this class act on this entity.
     */
    private final String entityNumber = "hrptmc_esindex";

    private final HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityNumber);

    public static final String FIELD_BDIDX = "basedataesindex";

    public static final String FIELD_STATUS = "status";

    /**
     * Every lookup here except queryAbandonIdx filters on this value.
     */
    public static final String STATUS_NORMAL = "0";

    public static final String STATUS_DELETE = "1";

    public static final String STATUS_EXP = "2";

    /**
     * 根据基础数据索引获取明细数据索引
     */
    public DynamicObject[] queryByBdIdx(List<String> baseDataIdxList) {
        // An empty input returns an empty array without querying.
        if (CollectionUtils.isEmpty(baseDataIdxList)) {
            return new DynamicObject[0];
        }
        QFilter[] qFilters = new QFilter[]{
                new QFilter(FIELD_BDIDX, "in", baseDataIdxList),
                new QFilter(FIELD_STATUS, "=", STATUS_NORMAL)
        };
        // Only id and basedataesindex are loaded.
        return serviceHelper.queryOriginalArray("id,basedataesindex", qFilters);
    }

    public DynamicObject[] queryByPks(List<String> pkList) {
        if (CollectionUtils.isEmpty(pkList)) {
            return new DynamicObject[0];
        }
        QFilter[] qFilters = new QFilter[]{
                new QFilter("id", "in", pkList),
                new QFilter(FIELD_STATUS, "=", STATUS_NORMAL)
        };
        return serviceHelper.queryOriginalArray("id,basedataesindex", qFilters);
    }

    /**
     * 获取已废弃的索引
     */
    public DynamicObject[] queryAbandonIdx(Date validDate) {
        QFilter[] qFilters = new QFilter[]{
                new QFilter("status", "=", STATUS_EXP),
                new QFilter("createtime", "<=", validDate)
        };
        // Full objects are loaded because cleanup sets status and modify fields on them and saves
        // them back.
        return serviceHelper.loadDynamicObjectArray(qFilters);
    }

    public void updateBdIdx(String id, String baseDataIdx) {
        // Loads the row by id with only the basedata index field, then saves it with the new
        // value.
        DynamicObject dynamicObject = serviceHelper.queryOne(FIELD_BDIDX, id);
        dynamicObject.set(FIELD_BDIDX, baseDataIdx);
        serviceHelper.updateOne(dynamicObject);
    }

    /**
     * 批量删除明细数据对应的索引
     */
    public void deleteEsIdx(Set<String> pkSet) {
        LOGGER.info("batch delete hrptmc_esindex pkSet:{}", pkSet);
        // Deletes by primary key without any status filter.
        serviceHelper.delete(pkSet.toArray());
    }

    /**
     * 清理指定明细关联的基础数据ES索引
     */
    public void clearBdEsIdx(Set<String> pkSet) {
        LOGGER.info("esindex clearBdEsIdx pkSet:{}", pkSet);
        if (CollectionUtils.isEmpty(pkSet)) {
            return;
        }
        QFilter qFilter = new QFilter("id", "in", pkSet);
        // Loads the fields this method writes back, so the update saves them.
        DynamicObject[] dynamicObjects = serviceHelper.query("id,modifier,modifytime,basedataesindex", new QFilter[]{qFilter});
        if (dynamicObjects.length == 0) {
            return;
        }
        for (DynamicObject dynamicObject : dynamicObjects) {
            // The basedata index is set to a single space rather than removed.
            dynamicObject.set(FIELD_BDIDX, " ");
            HRBaseUtils.setModifyField(dynamicObject);
        }
        serviceHelper.update(dynamicObjects);
    }


    /**
     * 查询索引是否存在关联数据
     */
    public boolean existsValidIndex(String index, boolean baseDataIdx) {
        // With baseDataIdx true, checks whether any normal-status row uses index as its basedata
        // index; with false, checks whether a normal-status row has index as its id.
        List<QFilter> qFilterList = new ArrayList<>(2);
        qFilterList.add(new QFilter(FIELD_STATUS, "=", STATUS_NORMAL));
        if (baseDataIdx) {
            qFilterList.add(new QFilter(FIELD_BDIDX, "=", index));
        } else {
            qFilterList.add(new QFilter("id", "=", index));
        }
        return serviceHelper.isExists(qFilterList.toArray(new QFilter[0]));
    }

    /**
     * 更新索引关联的基础数据ES索引
     */
    public void updateBdIdxBatch(List<EsIdxModifyBo> idxModifyBoList) {
        // Collectors.toMap throws IllegalStateException if two records share the same esIdx.
        Map<String, EsIdxModifyBo> modifyBoMap = idxModifyBoList.stream().collect(Collectors.toMap(EsIdxModifyBo::getEsIdx, Function.identity()));
        if (MapUtils.isEmpty(modifyBoMap)) {
            return;
        }
        QFilter qFilter = new QFilter("id", "in", modifyBoMap.keySet());
        DynamicObject[] dynamicObjects = serviceHelper.query(FIELD_BDIDX, new QFilter[]{qFilter});
        for (DynamicObject dynamicObject : dynamicObjects) {
            String pkStr = dynamicObject.getString("id");
            EsIdxModifyBo esIdxModifyBo = modifyBoMap.get(pkStr);
            // Writes the record's replace index as the row's basedata index. Every row returned
            // comes from the map's key set, so the lookup finds a record.
            dynamicObject.set(FIELD_BDIDX, esIdxModifyBo.getReplaceIdx());
        }
        serviceHelper.update(dynamicObjects);
    }

    public void updateOne(DynamicObject dynamicObject) {
        serviceHelper.updateOne(dynamicObject);
    }

}
