// Stand-in for the report-management module's report history: a report's number and name, read from its hrptmc_reportmanage row.
package kd.hr.hrptmc.business.repdesign.hisversion;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.hr.hrptmc.business.repdesign.ReportManageService;

public class ReportHisVersionService {

    private static final ReportHisVersionService INSTANCE = new ReportHisVersionService();

    private ReportHisVersionService() {
    }

    public static ReportHisVersionService getInstance() {
        return INSTANCE;
    }

    /**
     * "number" (String) and "name" (LocaleString) of the report. No history of reports is kept,
     * so the values are the report's current ones whatever the date.
     */
    public Map<String, Object> getReportNumberAndName(long reportId, Date date) {
        DynamicObject report = ReportManageService.getRptManage(reportId);
        Map<String, Object> result = new HashMap<>(4);
        result.put("number", report.getString("number"));
        LocaleString name = new LocaleString();
        ILocaleString stored = report.getLocaleString("name");
        if (stored instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) stored).entrySet()) {
                name.put(String.valueOf(entry.getKey()), entry.getValue() == null ? null : entry.getValue().toString());
            }
        }
        result.put("name", name);
        return result;
    }
}
