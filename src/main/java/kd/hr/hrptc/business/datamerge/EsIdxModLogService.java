/*
 * Records and reads the esIdx modification log kept in the hrptmc_esidxmodlog entity. Each row
 * holds the main esIdx, the base-data idx, the replacing idx and a modify type. writeModLog and
 * writeModLogBatch create rows with these same four fields. allExistsCheck tells whether every
 * value in a set of esIdx has a log row. The two getters select rows whose dataclear flag is still
 * false, and such rows can be written back through updateOne. All access goes through one
 * HRBaseServiceHelper bound to that entity.
 */
package kd.hr.hrptc.business.datamerge;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRBaseUtils;
import kd.hr.hrptc.common.model.datamerge.EsIdxModifyBo;

import org.apache.commons.collections.CollectionUtils;

public class EsIdxModLogService {
    private static final Log LOGGER= LogFactory.getLog(EsIdxModLogService.class);
    private final String entityNumber = "hrptmc_esidxmodlog";

    /**
     * Bound to entityNumber at construction, so every query and save in this class targets the log
     * entity only.
     */
    private final HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityNumber);
    public static final String FIELD_ESIDX="esidx";
    public static final String FIELD_BDIDX="bdidx";
    public static final String FIELD_REPLACEIDX="replaceidx";
    public static final String FIELD_MODIFYTYPE="modifytype";
    public static final String FIELD_DATACLEAR="dataclear";
    public static final String FIELD_DELDATE="deldate";

    public void writeModLog(String mainDataIdx, String bdIdx, String replaceIdx, String modifyType) {
        DynamicObject dynamicObject = serviceHelper.generateEmptyDynamicObject();
        HRBaseUtils.setSysField(dynamicObject);

        dynamicObject.set(FIELD_ESIDX,mainDataIdx);
        dynamicObject.set(FIELD_BDIDX,bdIdx);
        dynamicObject.set(FIELD_REPLACEIDX,replaceIdx);
        dynamicObject.set(FIELD_MODIFYTYPE,modifyType);

        serviceHelper.saveOne(dynamicObject);
    }

    /**
     * 校验esIdx是否已经全部写入日志表。 true 代表已经全部写入 ，false 代表至少一个未写入
     */
    public boolean allExistsCheck(Set<String> esIdxSet){
        // Only the esidx column is read, and several log rows for one esIdx collapse into one
        // entry in the set below.
        DynamicObject[] dynamicObjects = serviceHelper.queryOriginalArray(FIELD_ESIDX
                , new QFilter[]{new QFilter(FIELD_ESIDX, QCP.in, esIdxSet)});
        Set<String> dbExistsEsIdxSet = Arrays.stream(dynamicObjects).map(dyo -> dyo.getString(FIELD_ESIDX)).collect(Collectors.toSet());
        // Equality holds only when every requested value was found. For example, a request for {A,
        // B} with a row only for A yields {A}, which differs, so the result is false.
        return esIdxSet.equals(dbExistsEsIdxSet);
    }

    /**
     * 批量写入idx修改日志
     */
    public void writeModLogBatch(List<EsIdxModifyBo> idxModifyBoList) {
        // A null or empty list writes nothing.
        if(CollectionUtils.isEmpty(idxModifyBoList)){
            return;
        }

        DynamicObjectCollection coll = new DynamicObjectCollection();
        for (EsIdxModifyBo esIdxModifyBo : idxModifyBoList) {
            DynamicObject dynamicObject = serviceHelper.generateEmptyDynamicObject();
            HRBaseUtils.setSysField(dynamicObject);
            dynamicObject.set(FIELD_ESIDX,esIdxModifyBo.getEsIdx());
            dynamicObject.set(FIELD_BDIDX,esIdxModifyBo.getBdEsIdx());
            dynamicObject.set(FIELD_REPLACEIDX,esIdxModifyBo.getReplaceIdx());
            dynamicObject.set(FIELD_MODIFYTYPE,esIdxModifyBo.getModifyType());
            coll.add(dynamicObject);
        }

        // All rows built above are persisted in a single save call.
        serviceHelper.save(coll);
    }

    /**
     * 获取指定时间之前，未删除数据的日志
     */
    public DynamicObject[] getPendDropEsIdxDyoArr(Date validDate){

        // The createtime bound is inclusive, so a row created exactly at validDate is returned.
        // Full rows are loaded here rather than a single column.
        QFilter[] qFilters = new QFilter[]{
                new QFilter(FIELD_DATACLEAR, QCP.equals, false),
                new QFilter("createtime", QCP.less_equals, validDate)
        };
        return serviceHelper.loadDynamicObjectArray(qFilters);
    }

    /**
     * Unlike the previous query there is no time bound: every uncleared row whose modify type is
     * "delete" is returned.
     */
    public DynamicObject[] getUserDelIdxDyoArr(){
        QFilter[] qFilters = new QFilter[]{
                new QFilter(FIELD_DATACLEAR, QCP.equals, false),
                new QFilter(FIELD_MODIFYTYPE, QCP.equals, "delete"),
                };
        return serviceHelper.loadDynamicObjectArray(qFilters);
    }

    public void updateOne(DynamicObject dynamicObject){
        serviceHelper.updateOne(dynamicObject);
    }


}
