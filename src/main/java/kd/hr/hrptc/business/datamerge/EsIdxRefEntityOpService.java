/*
 * Rewrites and logs esIdx references held by other entities. batchModifyRef finds the rows whose
 * reference field points at any replaced esIdx. For each such record it writes one
 * hrptmc_esrefmodlog row with the old value, the new value and the record id, then points the
 * record at the new esIdx. recordEsIdxClearLog writes the same kind of log row for references that
 * were cleared rather than replaced. Both methods build every log row first and persist them with
 * one save call.
 */
package kd.hr.hrptc.business.datamerge;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRBaseUtils;
import kd.hr.hbp.common.util.HRStringUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

/**
 * esIdx引用实体操作服务
 * 报表共享、订阅等用了esIdx作为索引的，都需要在这里更新对 esIdx的引用
 */
public class EsIdxRefEntityOpService {
    private final static Log LOGGER = LogFactory.getLog(EsIdxRefEntityOpService.class);
    private final String esRefModLogEntityNumber = "hrptmc_esrefmodlog";
    /**
     * Helper bound to the reference-change log entity. Only log rows are written through it, while
     * each referencing entity gets its own helper per call.
     */
    private final HRBaseServiceHelper esRefModLogService = new HRBaseServiceHelper(esRefModLogEntityNumber);

    private EsIdxRefEntityOpService() {
    }

    /**
     * Each call constructs a new instance, which holds no state beyond its log helper.
     */
    public static EsIdxRefEntityOpService getInstance(){
        return new EsIdxRefEntityOpService();
    }

    /**
     * 修改引用
     * @param entityNumber 被修改数据的实体
     * @param refField 数据字段
     * @param oldEsPkList 被替换掉的esPk
     * @param nowEsPk 替换后的esPk
     */
    public void batchModifyRef(String entityNumber, String refField, List<String> oldEsPkList, String nowEsPk){
        LOGGER.info("batchModifyRef param:[entityNumber:{}, refField:{}, nowEsPk:{}, oldEsPkList:{}]", entityNumber, refField, nowEsPk, oldEsPkList);
        // Invalid input is a no-op with a warning rather than an exception, so a caller looping
        // over several entities is not interrupted.
        if(CollectionUtils.isEmpty(oldEsPkList) || HRStringUtils.isEmpty(nowEsPk)
                || HRStringUtils.isEmpty(entityNumber) || HRStringUtils.isEmpty(refField)){
            LOGGER.warn("batchModifyRef param error");
            return;
        }
        QFilter[] qFilters = new QFilter[]{new QFilter(refField, QCP.in, oldEsPkList)};
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityNumber);
        // Only the id and the reference field are loaded. The same array is modified below and
        // saved back.
        DynamicObject[] dynamicObjects = serviceHelper.query("id,"+refField,qFilters);
        if(dynamicObjects.length == 0){
            return;
        }

        DynamicObjectCollection modLogDyoColl=new DynamicObjectCollection();
        for(final DynamicObject dynamicObject : dynamicObjects){
            DynamicObject modLogDyo = esRefModLogService.generateEmptyDynamicObject();

            modLogDyo.set("entitynumber",entityNumber);
            modLogDyo.set("reffield",refField);
            // The reference field is read as a linked object, so the logged old value is that
            // object's primary key.
            modLogDyo.set("oldesidx",dynamicObject.getDynamicObject(refField).getPkValue());
            modLogDyo.set("nowesidx",nowEsPk);
            modLogDyo.set("entitypk",dynamicObject.getLong("id"));
            HRBaseUtils.setSysField(modLogDyo);

            modLogDyoColl.add(modLogDyo);

            // This changes only the in-memory row; nothing is stored until the save below.
            dynamicObject.set(refField,nowEsPk);
        }
        //先记录日志，后更新
        esRefModLogService.save(modLogDyoColl);
        serviceHelper.save(dynamicObjects);

    }

    /**
     * 记录esId清理日志
     * @param entityIdIdxMap k:记录id，v:被引用的esIdx
     */
    public void recordEsIdxClearLog(EsIdxRefConfigEnum esIdxRefConfig, Map<Long, String> entityIdIdxMap) {
        LOGGER.info("recordEsIdxClearLog param:[esIdxRefConfig:{}, entityIdIdxMap:{}]", esIdxRefConfig, entityIdIdxMap);
        // Returns without writing when the map is null or empty, or when the config is null.
        if(MapUtils.isEmpty(entityIdIdxMap) || esIdxRefConfig == null){
            LOGGER.warn("recordEsIdxClearLog param error");
            return;
        }
        DynamicObjectCollection modLogDyoColl=new DynamicObjectCollection();
        // Writes one log row per map entry. The key is the referencing record id, and the value is
        // the esIdx that record pointed to before clearing.
        entityIdIdxMap.forEach((pk,index) -> {
            DynamicObject modLogDyo = esRefModLogService.generateEmptyDynamicObject();

            modLogDyo.set("entitynumber",esIdxRefConfig.getEntityNumber());
            modLogDyo.set("reffield",esIdxRefConfig.getRefField());
            modLogDyo.set("oldesidx",index);
            // A single space marks "no replacement" for a cleared reference; deleteIdxData
            // also uses " " for replaceidx.
            modLogDyo.set("nowesidx"," ");
            modLogDyo.set("entitypk",pk);
            HRBaseUtils.setSysField(modLogDyo);

            modLogDyoColl.add(modLogDyo);
        });
        //记录日志
        esRefModLogService.save(modLogDyoColl);
    }
}
