/*
 * Lists the distinct report ids used by any subscription configuration record, reading the
 * subscription record table directly through the "hmp" database route.
 */
package kd.hr.hrptc.business.subscribe;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DBRoute;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDBUtil;

public class SubscribeRecordService {
    private static final String entitySubscribeRecord = "hrptmc_subscriberecord";
    private static final HRBaseServiceHelper subRecordService = new HRBaseServiceHelper(entitySubscribeRecord);

    // 查询所有订阅中使用的报告id
    public static List<Long> querySubRefAllReportId() {
        // No filter is applied, so every subscription record counts, and distinct leaves each
        // report id once, in result-set order.
        String sql = "select distinct freportid from t_hrptmc_subscriberecord";
        return HRDBUtil.query(DBRoute.of("hmp"), sql, null, rs -> {
            List<Long> reportList = new ArrayList<>(10);
            while (rs.next()) {
                reportList.add(rs.getLong("freportid"));
            }
            return reportList;
        });
    }
}
