/*
 * Reads and maintains "my subscription" records. Two methods group the data or base-data search
 * index names of records in run status "3" or "1" by report id. querySubData returns a report's
 * subscriptions whose index is set, optionally within a creation-time window. clearEsIdx blanks
 * indexes to a single space, which querySubData then excludes. One shared instance is reached
 * through getInstance.
 */
package kd.hr.hrptc.business.subscribe;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRBaseUtils;
import kd.hr.hbp.common.util.HRStringUtils;

import org.apache.commons.collections.CollectionUtils;

public class SubscribeService {

    private static final Log LOGGER = LogFactory.getLog(SubscribeService.class);

    private static final String entityMySubscribe = "hrptmc_mysubscribe";

    private final HRBaseServiceHelper mySubService = new HRBaseServiceHelper(entityMySubscribe);

    private static final String fieldRunStatus = "runstatus";

    /**
     * Together with runStatusMerge, these are the only statuses whose indexes the two grouping
     * queries return.
     */
    private static final String runStatusFinish = "3";

    private static final String runStatusMerge = "1";

    /**
     * The holder class creates the single instance on first call.
     */
    public static SubscribeService getInstance() {
        return SubscribeService.Instance.INSTANCE;
    }

    private static class Instance {
        private static final SubscribeService INSTANCE = new SubscribeService();
    }

    public Map<Long, List<String>> queryEffEsIdxGrpByRpt() {
        QFilter statusFilter = new QFilter(fieldRunStatus, "in", new String[]{runStatusFinish, runStatusMerge});
        DynamicObject[] dynamicObjects = mySubService.queryOriginalArray("esindex,report", new QFilter[]{statusFilter});
        // Rows with an empty index are dropped and the rest are grouped by report: (10,"a"),
        // (10,"b"), (11,"") gives {10:["a","b"]}. Report 11 is absent, and duplicate names are
        // kept.
        Map<Long, List<String>> reportEsIdxMap = Arrays.stream(dynamicObjects)
                .filter(dyo -> HRStringUtils.isNotEmpty(dyo.getString("esindex")))
                .collect(Collectors.groupingBy(dyo -> dyo.getLong("report"), // 根据report分组
                        Collectors.mapping(dyo -> dyo.getString("esindex"), Collectors.toList()))); // 对esIndex集合做转化
        return reportEsIdxMap;
    }

    public Map<Long, List<String>> queryEffBdEsIdxGrpByRpt() {
        QFilter statusFilter = new QFilter(fieldRunStatus, "in", new String[]{runStatusFinish, runStatusMerge});
        // The dotted path reads the base-data index name from the referenced esindex record, and
        // rows without one are skipped.
        DynamicObject[] dynamicObjects = mySubService.queryOriginalArray("esindex.basedataesindex,report", new QFilter[]{statusFilter});
        Map<Long, List<String>> reportEsIdxMap = Arrays.stream(dynamicObjects)
                .filter(dyo -> HRStringUtils.isNotEmpty(dyo.getString("esindex.basedataesindex")))
                .collect(Collectors.groupingBy(dyo -> dyo.getLong("report"), // 根据report分组
                        Collectors.mapping(dyo -> dyo.getString("esindex.basedataesindex"), Collectors.toList()))); // 对esIndex集合做转化
        return reportEsIdxMap;
    }


    /**
     * 获取报告的订阅数据
     * @param reportId 报告Id
     * @param startTime 开始时间
     * @param endTime 结束时间
     * @return 符合条件的动态对象
     */
    public DynamicObject[] querySubData(Long reportId, Date startTime, Date endTime) {
        // 构建查询参数
        List<QFilter> qFilterList = new ArrayList<>(10);
        qFilterList.add(new QFilter("report", "=", reportId));
        // Rows cleared by clearEsIdx hold a single space and are excluded here.
        qFilterList.add(new QFilter("esindex", "!=", ' '));
        // A null bound leaves that side of the window open; both bounds are inclusive.
        if (startTime != null) {
            qFilterList.add(new QFilter("createtime", ">=", startTime));
        }
        if (endTime != null) {
            qFilterList.add(new QFilter("createtime", "<=", endTime));
        }
        return mySubService.queryOriginalArray("id,name,createtime,user.name,esindex,count", qFilterList.toArray(new QFilter[0]));
    }

    /**
     * 清理索引
     * @param pkSet 需要清理索引的id集合
     */
    public void clearEsIdx(Set<Long> pkSet) {
        LOGGER.info("clearEsIdx pkSet:{}", pkSet);
        // A null or empty id set returns before any query.
        if (CollectionUtils.isEmpty(pkSet)) {
            return;
        }
        // 清理索引
        DynamicObject[] dynamicObjects = mySubService.query("id,modifier,modifytime,esindex,errormsg", new QFilter[]{new QFilter("id", "in", pkSet)});
        if (dynamicObjects.length == 0) {
            return;
        }
        for (DynamicObject dynamicObject : dynamicObjects) {
            // The single-space marker hides the row from querySubData.
            dynamicObject.set("esindex", " ");
            HRBaseUtils.setModifyField(dynamicObject);
            // The "clear;" prefix is put before the old message and stacks on repeated clears.
            dynamicObject.set("errormsg", "clear;" + dynamicObject.getString("errormsg"));
        }
        mySubService.update(dynamicObjects);
    }
}
