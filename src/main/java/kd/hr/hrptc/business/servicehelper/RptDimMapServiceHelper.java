/*
 * Reads the report dimension-mapping entity, which links a report id in rptmanage to a dimension
 * aggregation record. The methods check whether a report already has another mapping record and
 * list every mapped report id. They also turn aggregation ids into report ids and load one
 * report's mapping entries.
 */
package kd.hr.hrptc.business.servicehelper;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrptc.common.constant.permission.EntityConstants;

/**
 * 报表维度映射-表ServiceHelper
 *
 */
public class RptDimMapServiceHelper implements EntityConstants {
    /**
     * 报表维度映射-表
     */
    public static final HRBaseServiceHelper RPT_DIM_MAP_HELPER = new HRBaseServiceHelper("hrptc_rptdimmap");

    /**
     * 判断该报表是否已存在其他维度映射记录
     *
     * @param id      记录id
     * @param rptManageId 报表id
     */
    public static boolean isRptExists(Long id, Long rptManageId) {
        // The record's own id is excluded, so saving an existing record does not count it as a
        // duplicate of itself; the result is true only if another row points at the same report.
        return RPT_DIM_MAP_HELPER.isExists(new QFilter[]{new QFilter("id", "!=", id),
                new QFilter("rptmanage", "=", rptManageId)});
    }


    /**
     * 获取全部已编辑维度聚合的报表id
     *
     * @return 全部已编辑维度聚合的报表id
     */
    public static List<Long> getAllRpt() {
        // A null filter reads every row. If there are no rows, null is returned instead of an
        // empty list.
        DynamicObjectCollection colls = RPT_DIM_MAP_HELPER.queryOriginalCollection("rptmanage", null);
        if (null != colls && !colls.isEmpty()) {
            return colls.stream().map(dy -> dy.getLong("rptmanage")).collect(Collectors.toList());
        }
        return null;
    }

    /**
     * 从报表维度聚合表获取报表id
     *
     * @param id 报表维度聚合id
     * @return 报表id
     */
    public static Long getRptId(Long id) {
        // Only rptmanage is read; the method returns null when no row has the given id.
        DynamicObject dy = RPT_DIM_MAP_HELPER.queryOriginalOne("rptmanage", new QFilter("id", "=", id));
        if (null != dy) {
            return dy.getLong("rptmanage");
        }
        return null;
    }

    /**
     * 根据报表id查询维度聚合
     *
     * @param rptManageId 报表id
     * @return 维度聚合
     */
    public static DynamicObject getRptDimByRptId(Long rptManageId) {
        // Loads the record id with the aoqfield and ismust values of its entry rows.
        return RPT_DIM_MAP_HELPER.queryOne("id, entryentity.aoqfield, entryentity.ismust", new QFilter[]{new QFilter("rptmanage", "=", rptManageId)});
    }

    /**
     * 从报表维度聚合表获取id
     *
     * @param rptDimMapIds 维度聚合表id
     * @return 报表id
     */
    public static List<Long> getRptIds(List<Long> rptDimMapIds) {
        DynamicObject[] rptDimMapDys = RPT_DIM_MAP_HELPER.queryOriginalArray("rptmanage.id", new QFilter[]{new QFilter("id", "in", rptDimMapIds)});
        // Unlike getAllRpt, an empty result gives an empty list here, not null.
        return Arrays.stream(rptDimMapDys).map(dy -> dy.getLong("rptmanage.id")).collect(Collectors.toList());
    }

}
