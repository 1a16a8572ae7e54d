/*
 * Reads and maintains share records of reports. queryShareData returns a report's share rows whose
 * search index is set, optionally within a creation-time window. clearEsIdx marks rows as cleared
 * by setting their index to a single space, and queryShareData then excludes those rows.
 * queryShareRefAllReportId lists every report id referenced by any share record through direct
 * SQL. One shared instance is reached through getInstance.
 */
package kd.hr.hrptc.business.share;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRBaseUtils;
import kd.hr.hbp.common.util.HRDBUtil;

import org.apache.commons.collections.CollectionUtils;

public class ReportShareService {

    private static final Log LOGGER = LogFactory.getLog(ReportShareService.class);

    private static final String entityNumber = "hrptmc_sharerecord";

    /**
     * Bound to the share record entity and used by both the window query and the index clearing.
     */
    private final HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityNumber);

    /**
     * The nested holder class is loaded on the first call, so the single instance is created
     * lazily without explicit locking.
     */
    public static ReportShareService getInstance() {
        return ReportShareService.Instance.INSTANCE;
    }

    private static class Instance {
        private static final ReportShareService INSTANCE = new ReportShareService();
    }

    public DynamicObject[] queryShareData(Long reportId, Date startTime, Date endTime) {
        // 构建查询参数
        List<QFilter> qFilterList = new ArrayList<>(10);
        qFilterList.add(new QFilter("report", "=", reportId));
        // A single space is the marker clearEsIdx writes, so this drops rows whose index was
        // already cleared.
        qFilterList.add(new QFilter("esindex", "!=", ' '));
        // A null bound leaves that side of the window open; both bounds are inclusive, so null for
        // both returns every uncleared share row of the report.
        if (startTime != null) {
            qFilterList.add(new QFilter("createtime", ">=", startTime));
        }
        if (endTime != null) {
            qFilterList.add(new QFilter("createtime", "<=", endTime));
        }
        return serviceHelper.queryOriginalArray("id,reportname,createtime,shareuser.name,esindex,count", qFilterList.toArray(new QFilter[0]));
    }

    /**
     * 清理索引
     *
     * @param pkSet 需要清理索引的id集合
     */
    public void clearEsIdx(Set<Long> pkSet) {
        LOGGER.info("clearEsIdx pkSet:{}", pkSet);
        // A null or empty id set returns before any query or update.
        if (CollectionUtils.isEmpty(pkSet)) {
            return;
        }
        // 清理索引
        DynamicObject[] dynamicObjects = serviceHelper.query("id,modifier,modifytime,esindex,errormsg", new QFilter[]{new QFilter("id", "in", pkSet)});
        if (dynamicObjects.length == 0) {
            return;
        }
        for (DynamicObject dynamicObject : dynamicObjects) {
            // The single-space marker is what the window query filters out with its "!="
            // condition.
            dynamicObject.set("esindex", " ");
            HRBaseUtils.setModifyField(dynamicObject);
            // The old message is kept behind a "clear;" prefix, so "timeout" becomes
            // "clear;timeout" and each further clear adds another prefix.
            dynamicObject.set("errormsg", "clear;" + dynamicObject.getString("errormsg"));
        }
        serviceHelper.update(dynamicObjects);
    }

    // 查询所有分享中使用的报告id
    public List<Long> queryShareRefAllReportId() {
        // No filter is applied, so every share record counts and distinct removes repeated report
        // ids.
        String sql = "select distinct freportid from t_hrptmc_sharerecord";
        return HRDBUtil.query(DBRoute.of("hmp"), sql, null, rs -> {
            List<Long> reportList = new ArrayList<>(10);
            while (rs.next()) {
                reportList.add(rs.getLong("freportid"));
            }
            return reportList;
        });
    }
}
