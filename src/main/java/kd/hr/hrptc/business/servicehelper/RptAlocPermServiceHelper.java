/*
 * Reads and deletes rows of the report allocation-permission entity, always filtering on the
 * report id held in rptmanage. The delete methods remove every row that matches their filter.
 */
package kd.hr.hrptc.business.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrptc.common.constant.permission.EntityConstants;

/**
 * 报表分配权限分录-表ServiceHelper
 *
 */
public class RptAlocPermServiceHelper implements EntityConstants {
    /**
     * 报表分配权限分录-表
     */
    public static final HRBaseServiceHelper RPT_ALOC_PERM_HELPER = new HRBaseServiceHelper("hrptc_rptalocperm");

    /**
     * 获取报表分配权限对应的分录数据
     *
     * @param rptManageId 报表id
     * @return 获取报表分配权限对应的分录数据
     */
    public static DynamicObject getAlocPermDy(Long rptManageId) {
        // Returns a single row for the report, the result of queryOne with an equality filter on
        // rptmanage.
        return RPT_ALOC_PERM_HELPER.queryOne(new QFilter[]{new QFilter("rptmanage", "=", rptManageId)});
    }

    /**
     * 删除报表分配权限表数据
     *
     * @param rptManageIds 报表id
     */
    public static void deleteByRptIds(List<Long> rptManageIds) {
        // One delete with an "in" filter clears the rows of all listed reports in a single call.
        RPT_ALOC_PERM_HELPER.delete(new QFilter[]{new QFilter("rptmanage", "in", rptManageIds)});
    }


    /**
     * 删除报表分配权限分录表数据
     *
     * @param rptManageId 报表id
     */
    public static void deleteByRptId(Long rptManageId) {
        // This is the single-report form of deleteByRptIds.
        RPT_ALOC_PERM_HELPER.delete(new QFilter[]{new QFilter("rptmanage", "=", rptManageId)});
    }
}
