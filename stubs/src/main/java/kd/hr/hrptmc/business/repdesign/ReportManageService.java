// Stand-in for the report-management module's report service: reports are hrptmc_reportmanage rows.
package kd.hr.hrptmc.business.repdesign;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class ReportManageService {

    private static final HRBaseServiceHelper REPORT_HELPER = new HRBaseServiceHelper("hrptmc_reportmanage");

    /**
     * The report row (number, name, anobjid, datafilter); throws when there is none.
     */
    public static DynamicObject getRptManage(Long reportId) {
        DynamicObject report = reportId == null ? null : REPORT_HELPER.loadSingle(reportId);
        if (report == null) {
            throw new KDBizException("Report " + reportId + " does not exist.");
        }
        return report;
    }
}
