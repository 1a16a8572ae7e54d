/*
 * Runs subscription tasks for a report on a fixed pool of three threads. The queued job loads the
 * pending tasks for the given config ids and marks them with status "5" and the current trace id.
 * It then works out each user's report row filter and per-field filters, stores them serialized on
 * each task, saves the tasks, and passes them with the combined filters of all users to
 * SubscribeDataStoreService. The two permission methods fill the per-user maps that setQFilter
 * later reads, so they must run first; if anything throws, the loaded tasks are saved with status
 * "2" and the error message.
 */
package kd.hr.hrptc.business.task;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.hr.hrptc.business.datastore.SubscribeDataStoreService;
import kd.hr.hrptc.business.servicehelper.ReportCenterServiceHelper;
import kd.hr.hrptc.business.servicehelper.ScheduleTaskServiceHelper;
import kd.hr.hrptc.common.constant.subscribe.ReportSubscribeConstants;
import kd.hr.hrptmc.business.anobj.AnalyseObjectService;
import kd.hr.hrptmc.business.repdesign.RptPermService;

public class SubscribeScheduleTaskService implements ReportSubscribeConstants {

    private static final Log LOGGER = LogFactory.getLog(SubscribeScheduleTaskService.class);

    /**
     * The pool is static and shared by all instances, so at most three subscription runs execute
     * at the same time.
     */
    private static final ThreadPool THREAD_POOL = ThreadPools.newFixedThreadPool("SubscribeScheduleTaskService#20240715", 3);

    /**
     * Returns at once; the caller gets no result or error, because errors are only logged and
     * written to the tasks.
     */
    public void execute(Map<String, Object> map) {
        THREAD_POOL.execute(() -> {
            // Declared outside the try so that the catch can write the error to tasks already
            // loaded. If getTasks itself fails, tasks stays null and nothing is written.
            DynamicObject[] tasks = null;
            try {
                Long reportId = (Long) map.get("reportId");
                List<Long> subscribeIdList = (List<Long>) map.get("subscribeId");
                tasks = getTasks(subscribeIdList);
                // When no task is still at status "0" for these ids, nothing is saved or queried.
                if (tasks.length != 0) {
                    String traceId = RequestContext.get().getTraceId();
                    for (DynamicObject task : tasks) {
                        // Once saved, a status other than "0" keeps a later getTasks call from
                        // selecting these tasks again.
                        task.set("runstatus", "5");
                        task.set("traceid", traceId);
                    }

                    Map<Long, QFilter> userFilterMap = Maps.newHashMapWithExpectedSize(tasks.length);
                    Map<Long, Map<String, QFilter>> userF7FilterMap = Maps.newHashMapWithExpectedSize(tasks.length);
                    // Seeds both maps with one null entry per distinct user. Several tasks of the
                    // same user share one entry, so permissions are fetched once per user.
                    for (DynamicObject task : tasks) {
                        userFilterMap.put(task.getLong("user.id"), null);
                        userF7FilterMap.put(task.getLong("user.id"), null);
                    }
                    QFilter permissionQFilter = getPermissionQFilter(userFilterMap, reportId);
                    Map<String, QFilter> f7PermissionQFilter = getF7PermissionQFilter(userF7FilterMap, reportId);
                    // Reads the per-user filters that the two calls above wrote into the maps.
                    setQFilter(reportId, tasks, userFilterMap, userF7FilterMap);
                    // The tasks are saved with their status, trace id and filters before the data
                    // store run starts.
                    ReportCenterServiceHelper.saveTasks(tasks);
                    SubscribeDataStoreService subscribeDataStoreService = new SubscribeDataStoreService(reportId, tasks, permissionQFilter, f7PermissionQFilter);
                    subscribeDataStoreService.execute();
                }
            } catch (Exception ex) {
                LOGGER.error("SubscribeScheduleTaskService_execute_error:", ex);
                if (tasks != null) {
                    writeErrorLog(tasks, ex);
                }
            }
        });
    }


    /**
     * 设置任务过滤条件内容
     */
    private void setQFilter(long reportId, DynamicObject[] tasks, Map<Long, QFilter> userFilterMap, Map<Long, Map<String, QFilter>> userF7FilterMap) {
        // Each task gets its own user's filters. A null row filter leaves dataqfilter unset, and
        // null field filters are dropped from the f7qfilter JSON map.
        for (DynamicObject task : tasks) {
            long userId = task.getLong("user.id");
            QFilter qFilter = userFilterMap.get(userId);
            Map<String, QFilter> stringQFilterMap = userF7FilterMap.get(userId);
            if (qFilter != null) {
                task.set("dataqfilter", qFilter.toSerializedString());
            }
            if (stringQFilterMap != null) {
                Map<String, String> serialMap = Maps.newHashMapWithExpectedSize(stringQFilterMap.size());
                for (Map.Entry<String, QFilter> entry : stringQFilterMap.entrySet()) {
                    QFilter value = entry.getValue();
                    if (value != null) {
                        serialMap.put(entry.getKey(), value.toSerializedString());
                    }
                }
                task.set("f7qfilter", SerializationUtils.toJsonString(serialMap));
            }
            setAdminOrgF7QFilter(reportId, userId, stringQFilterMap, task);
        }
    }

    /**
     * 设置行政组织权限
     */
    private void setAdminOrgF7QFilter(long reportId, long userId, Map<String, QFilter> f7QFilterMap, DynamicObject task) {
        // Null means the user had no field filter map, so no admin-org filter is stored.
        if (f7QFilterMap == null) {
            return;
        }
        List<String> fieldAliasList = new ArrayList<>(f7QFilterMap.keySet());
        Map<String, Long> fieldIdMap = AnalyseObjectService.getInstance().queryAdminOrgFieldIdByFieldAlias(reportId, fieldAliasList);
        if (fieldIdMap.isEmpty()) {
            return;
        }
        // A super user gets no structure ids, so each admin-org alias maps to an empty inner map.
        // Because the outer map is then non-empty, admorgf7qfilter is still written; for example,
        // one alias gives one entry with an empty map.
        boolean isSuperUser = PermissionServiceHelper.isSuperUser(userId);
        Map<String, Map<Long, String>> adminOrgF7QFilterMap = Maps.newHashMapWithExpectedSize(16);
        fieldIdMap.forEach((fieldAlias, fieldId) -> {
            LOGGER.info("getReportCenterF7PermQFilters getAdminOrgStruct userId = {},reportId = {},fieldId = {}", userId, reportId, fieldId);
            List<Long> structIds;
            if (!isSuperUser) {
                structIds = Lists.newArrayList(RptPermService.getStructIds(userId, reportId, fieldId));
            } else {
                structIds = Lists.newArrayListWithExpectedSize(0);
            }
            Map<Long, String> structQFilter = Maps.newHashMapWithExpectedSize(structIds.size());
            // Structures whose field filter is null are left out of the inner map.
            for (Long structId : structIds) {
                if (!isSuperUser) {
                    QFilter qFilter = RptPermService.getQueryFieldPerm(userId, reportId, fieldId, structId);
                    LOGGER.info("getReportCenterF7PermQFilters getQueryFieldPerm qFilter={}", qFilter);
                    if (qFilter != null) {
                        structQFilter.put(structId, qFilter.toSerializedString());
                    }
                }
            }
            adminOrgF7QFilterMap.put(fieldAlias, structQFilter);
        });
        LOGGER.info("ReportShareConfigService getReportCenterF7PermQFilters adminorg: {}", adminOrgF7QFilterMap);
        if (!adminOrgF7QFilterMap.isEmpty()) {
            task.set("admorgf7qfilter", SerializationUtils.toJsonString(adminOrgF7QFilterMap));
        }
    }

    /**
     * Returns the OR of all users' report filters for the shared data query. A user with no filter
     * may see every row, so then the union is null. The union is built on a copy, so each user's
     * own filter stays as it is.
     */
    private QFilter getPermissionQFilter(Map<Long, QFilter> userFilterMap, Long reportId) {
        QFilter qFilter = null;
        boolean unrestricted = false;
        for (Map.Entry<Long, QFilter> entry : userFilterMap.entrySet()) {
            QFilter rptPerm = RptPermService.getRptPerm(entry.getKey(), reportId);
            if (rptPerm == null) {
                // One unrestricted user makes the whole union null, but the loop goes on so that
                // every user's own filter is still stored in the map.
                unrestricted = true;
            } else if (qFilter != null) {
                qFilter.or(rptPerm);
            } else {
                qFilter = QFilter.fromSerializedString(rptPerm.toSerializedString());
            }
            // Replaces the seeded null with this user's own filter, which setQFilter later
            // serializes.
            userFilterMap.put(entry.getKey(), rptPerm);
        }
        return unrestricted ? null : qFilter;
    }

    /**
     * Unions the field filters of all users per field alias. An alias that some user may see
     * without a filter (no entry, or a null one) is left out of the union. The union is built on
     * copies, so each user's own filters stay as they are.
     */
    private Map<String, QFilter> getF7PermissionQFilter(Map<Long, Map<String, QFilter>> userF7FilterMap, Long reportId) {
        Map<String, QFilter> qFilterMap = null;
        for (Map.Entry<Long, Map<String, QFilter>> entry : userF7FilterMap.entrySet()) {
            Map<String, QFilter> queryFieldPerm = RptPermService.getQueryFieldPerm(entry.getKey(), reportId);
            if (qFilterMap != null) {
                // An alias kept so far stays only if this user also has a filter for it. For
                // example, if user A filters dept and job and user B filters only dept, job leaves
                // the union.
                qFilterMap.entrySet().removeIf(permFilterEntry -> queryFieldPerm.get(permFilterEntry.getKey()) == null);
                for (Map.Entry<String, QFilter> permFilterEntry : qFilterMap.entrySet()) {
                    permFilterEntry.getValue().or(queryFieldPerm.get(permFilterEntry.getKey()));
                }
            } else {
                // The first user's non-null filters set the candidate aliases. They are copied, so
                // the or() calls for later users never change this user's own filters.
                qFilterMap = Maps.newHashMapWithExpectedSize(queryFieldPerm.size());
                for (Map.Entry<String, QFilter> permFilterEntry : queryFieldPerm.entrySet()) {
                    if (permFilterEntry.getValue() != null) {
                        qFilterMap.put(permFilterEntry.getKey(), QFilter.fromSerializedString(permFilterEntry.getValue().toSerializedString()));
                    }
                }
            }
            // Stores this user's own map, null values included, for setQFilter to read.
            userF7FilterMap.put(entry.getKey(), queryFieldPerm);
        }
        return qFilterMap;
    }

    /**
     * 获取待运行的订阅任务
     *
     * @param subscribeIdList 订阅记录ID列表
     */
    private DynamicObject[] getTasks(List<Long> subscribeIdList) {
        // Loads only tasks still at status "0" for the given config ids, oldest first; the field
        // list covers every column that the run later sets.
        QFilter[] qFilters = new QFilter[]{
                new QFilter("subscriberecord.id", "in", subscribeIdList)
                , new QFilter("runstatus", "=", "0")
        };
        return ReportCenterServiceHelper.SUBSCRIBE_TASK_HELPER.query("id,subscriberecord,user,esindex,runstatus,createtime,starttime,endtime,errormsg,count,traceid,dataqfilter,f7qfilter,admorgf7qfilter", qFilters, "createtime asc");
    }

    /**
     * 记录状态异常信息
     *
     * @param tasks     任务
     * @param exception 异常信息
     */
    private void writeErrorLog(DynamicObject[] tasks, Exception exception) {
        // Every task gets the same message, end time and status "2", and all are saved in one
        // call.
        String errorMsg = ScheduleTaskServiceHelper.getErrorMsg(exception);
        Date date = new Date();
        for (DynamicObject task : tasks) {
            task.set("errormsg", errorMsg);
            task.set("endtime", date);
            task.set("traceid", RequestContext.get().getTraceId());
            task.set("runstatus", "2");
        }
        ReportCenterServiceHelper.saveTasks(tasks);
    }
}
