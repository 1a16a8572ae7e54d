/*
 * Tells whether report permission data references a given report together with any of the given
 * query fields.
 */
package kd.hr.hrptc.business.util;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrptc.common.constant.permission.EntityConstants;

public class RptDimMapUtil implements EntityConstants {
    private static final HRBaseServiceHelper RPT_PERM_DATA_HELPER = new HRBaseServiceHelper("hrptc_rptpermdata");

    /**
     * True when at least one hrptc_rptpermdata record matches the report id and has a query field
     * in queryFieldIds.
     */
    public static boolean checkDimMapRef(long rptManageId, List<Long> queryFieldIds) {
        return RPT_PERM_DATA_HELPER.isExists(new QFilter[]{
                new QFilter("report", "=", rptManageId),
                new QFilter("queryfield", "in", queryFieldIds)});
    }
}
