/*
 * Collects report data into an ES index for one or more "my subscription" tasks by overriding
 * hooks of the shared center data-store service. It names the data index and the base-data index
 * and builds one stop key per task. It copies the collected row count onto every task. endExecute
 * maps each stop key back to its task through the subscription-record id at the end of the key,
 * sets each task's status, index and end time, and saves all tasks in one call.
 */
package kd.hr.hrptc.business.datastore;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.EsCommonUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrptc.business.servicehelper.ReportCenterServiceHelper;
import kd.hr.hrptc.business.servicehelper.ScheduleTaskServiceHelper;
import kd.hr.hrptc.common.constant.subscribe.ReportSubscribeConstants;

/**
 * 报表中心-我的订阅任务 采集数据写ES公用服务
 */
public class SubscribeDataStoreService extends AbstractCenterDataStoreService implements ReportSubscribeConstants {

    private static final Log LOGGER = LogFactory.getLog(SubscribeDataStoreService.class);

    /**
     * 订阅任务
     * runstatus 运行状态
     * esindex 索引表名
     */
    private final DynamicObject[] tasks;
    /**
     * ES索引停止动作标志缓存key
     */
    private List<String> stopKeyList;

    /**
     * The array is kept as given; endExecute reads tasks[0], so it must hold at least one task.
     */
    public SubscribeDataStoreService(Long reportId, DynamicObject[] tasks, QFilter permissionQFilter,
                                     Map<String, QFilter> f7PermissionQFilter) {
        super(reportId, permissionQFilter, f7PermissionQFilter);
        this.tasks = tasks;
    }

    @Override
    public void endExecute() {
        super.endExecute();

        Date date = new Date();
        List<String> stopKeyList = getStopKeyList();

        // Tasks are keyed by subscription-record id; if two tasks share an id, only the first is
        // kept in the map and receives the status updates.
        Map<String, DynamicObject> taskMap = Arrays.stream(tasks)
                .collect(Collectors.toMap(t -> t.getString("subscriberecord.id"), t -> t, (k1, k2) -> k1));
        // The first task in the array is the top subscription; an empty array throws here.
        String topSubscribeId = tasks[0].getString("subscriberecord.id");
        for (String stopKey : stopKeyList) {
            // getId returns the text after the last underscore, e.g.
            // "stop_center_data_store_subscribe_42" gives "42", which is then looked up among the
            // ids read with getString.
            String id = ScheduleTaskServiceHelper.getId(stopKey);
            DynamicObject task = taskMap.get(id);
            // A stopped task gets status "4" and no ES index. Its cache flag is removed so that a
            // later run of the same subscription does not start out stopped.
            if (ScheduleTaskServiceHelper.isStop(stopKey)) {
                task.set("runstatus", "4");
                ScheduleTaskServiceHelper.removeStopCache(stopKey);
            } else {
                // 首个订阅与其余订阅写入不同的运行状态
                if (HRStringUtils.equals(id, topSubscribeId)) {
                    task.set("runstatus", "3");
                } else {
                    task.set("runstatus", "1");
                }
                task.set("esindex", esIndex);
            }
            // The end time is set in both branches, so stopped tasks also get one.
            task.set("endtime", date);
        }
        ReportCenterServiceHelper.SUBSCRIBE_TASK_HELPER.save(tasks);
    }

    /**
     * For report number "RPT01" this yields the hr prefix, then "_subscribe_rpt01_", then the
     * current millis. Locale.ROOT keeps the lowercasing free of locale-specific case rules.
     */
    @Override
    public String generateEsIndex() {
        // 前缀_subscribe_报表编码_时间戳
        return EsCommonUtils.getIndexNamePrefix("hr") + "_" + "subscribe"
                + "_" + report.getString("number").toLowerCase(Locale.ROOT) + "_" + System.currentTimeMillis();
    }

    @Override
    protected String generateBaseDataEsIndex(String esIndex) {
        // The base-data index is derived by suffix, e.g. "x_subscribe_rpt01_1" becomes
        // "x_subscribe_rpt01_1_basedata".
        return esIndex + "_basedata";
    }

    @Override
    protected List<String> getStopKeyList() {
        // The list is built once and cached, so endExecute sees the same keys in task order.
        // isShare is false, so every key uses the subscribe prefix.
        if (stopKeyList == null) {
            stopKeyList = Lists.newArrayListWithExpectedSize(tasks.length);
            for (DynamicObject task : tasks) {
                long subscribeId = task.getLong("subscriberecord.id");
                String stopKey = ScheduleTaskServiceHelper.getStopKey(subscribeId, false);
                stopKeyList.add(stopKey);
            }
        }
        return stopKeyList;
    }

    /**
     * 回写数据数量
     *
     * @param count 数据数量
     */
    @Override
    protected void writeCount(int count) {
        // The same total is written to every task; it is persisted only when endExecute saves the
        // tasks.
        super.writeCount(count);
        for (DynamicObject task : tasks) {
            task.set("count", count);
        }
    }
}
