/*
 * Gives static access to five report-center entities through HRBaseServiceHelper constants, each
 * bound to one entity name. The methods are thin wrappers over them: they read and save ES mapping
 * entries by index, save and read ES index records, load running subscription tasks and save
 * tasks, resolve report ids from report-center rows and load a subscription record by primary key.
 * The class holds no state besides these shared helper constants.
 */
package kd.hr.hrptc.business.servicehelper;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrptmc.common.constant.center.ReportCenterConstants;

/**
 * @description 报表中心相关表ServiceHelper
 */
public class ReportCenterServiceHelper implements ReportCenterConstants {

    /**
     * ES映射
     */
    public static final HRBaseServiceHelper ES_MAPPINGS_HELPER = new HRBaseServiceHelper("hrptmc_esmapping");
    /**
     * 我的订阅
     */
    public static final HRBaseServiceHelper SUBSCRIBE_TASK_HELPER = new HRBaseServiceHelper("hrptmc_mysubscribe");
    /**
     * ES索引
     */
    public static final HRBaseServiceHelper ES_INDEX_HELPER = new HRBaseServiceHelper("hrptmc_esindex");
    /**
     * 报表中心
     */
    public static final HRBaseServiceHelper RPT_CENTER_HELPER = new HRBaseServiceHelper("hrptc_reportcenter");
    /**
     * 订阅记录
     */
    public static final HRBaseServiceHelper RECORD_HELPER = new HRBaseServiceHelper("hrptmc_subscriberecord");


    /**
     * 查询ES分录表
     * @param esIndex ES索引
     * @return 返回ES分录根据esIndex查询的数据
     */
    public static DynamicObject[] getEsMappings(String esIndex) {
        // Only mapping rows whose esindex equals the given index are loaded.
        QFilter qFilter = new QFilter("esindex", "=", esIndex);
        return ES_MAPPINGS_HELPER.loadDynamicObjectArray(new QFilter[]{qFilter});
    }

    /**
     * 保存ES分录表
     * @param collection 要保存的esMappings数据
     */
    public static void saveEsMappings(DynamicObjectCollection collection) {
        ES_MAPPINGS_HELPER.save(collection);
    }

    /**
     * 保存ES索引表
     * @param dynamicObject 要保存的esIndex数据
     */
    public static void saveEsIndex(DynamicObject dynamicObject) {
        ES_INDEX_HELPER.saveOne(dynamicObject);
    }

    /**
     * 根据id查ES索引表
     * @param esIndex id(esIndex)
     * @return ES索引表数据
     */
    public static DynamicObject queryEsIndex(String esIndex) {
        // The index string is used as the primary key, and only the id and status columns are
        // read.
        return ES_INDEX_HELPER.queryOne("id,status", esIndex);
    }

    /**
     * 查询运行状态在运行和重试中的数据
     * @return 运行状态在运行和重试中的数据
     */
    public static DynamicObject[] getRunningTasks() {
        // Both status codes that the Javadoc names running and retrying sit in one OR filter, so a
        // task in either state matches.
        QFilter qFilter = new QFilter("runstatus", "=", "0");
        qFilter.or("runstatus", "=", "5");
        return SUBSCRIBE_TASK_HELPER.loadDynamicObjectArray(new QFilter[]{qFilter});
    }

    /**
     * 保存我的订阅
     * @param tasks 要保存的task数据
     */
    public static void saveTasks(DynamicObject[] tasks) {
        // This performs the same save that SubscribeDataStoreService.endExecute calls directly on
        // SUBSCRIBE_TASK_HELPER.
        SUBSCRIBE_TASK_HELPER.save(tasks);
    }

    /**
     * 根据报表中心id获取报表id
     * @param id 报表中心id
     * @return 报表id
     */
    public static Long getRptId(Long id) {
        // Only the reportmanage column is read; null is returned when no row has that id, so
        // callers must handle it.
        DynamicObject dy = RPT_CENTER_HELPER.queryOriginalOne("reportmanage",new QFilter("id","=",id));
        if(null != dy){
            return dy.getLong("reportmanage");
        }
        return null;
    }

    /**
     * 根据订阅记录id加载订阅记录动态对象
     * @param pk 订阅记录id
     * @return 订阅记录动态对象
     */
    public static DynamicObject queryRECORD(Object pk) {
        return RECORD_HELPER.loadSingle(pk);
    }

    /**
     * 根据报表分组查询出报表id
     * @param rptGroupIds 报表分组id
     * @return 该分组下所有的报表id
     */
    public static List<Long> getRptIdsByGroupIds(List<Long> rptGroupIds) {
        String selectProperties = "reportmanage.id";
        DynamicObject[] rptCenterDys = RPT_CENTER_HELPER.queryOriginalArray(selectProperties, new QFilter[]{new QFilter("reportgroup", "in", rptGroupIds)});
        // An empty query result yields null rather than an empty list; otherwise each row
        // contributes its reportmanage.id in query order.
        if (0 != rptCenterDys.length) {
            return Arrays.stream(rptCenterDys).map(dy -> dy.getLong("reportmanage.id")).collect(Collectors.toList());
        }
        return null;
    }
}
