/*
 * Manages report subscription records and the scheduler jobs and plans that those records point
 * to. Each record holds a report, a user, a cycle, a main cron and an optional last cron, plus the
 * ids of a main plan, a "last" plan and a job. Records with the same report, cycle, cron and last
 * cron share those scheduler objects, which is why several lookups filter on exactly those four
 * columns. The expected order is that createScheduleJob builds a job, createSchedulePlan attaches
 * plans to it and writes their ids into the Bo, and saveReportSubscribeConfig persists them.
 * Deletion is reference-counted: a plan or job is removed from the scheduler only when no record
 * outside the given id list still references it.
 */
package kd.hr.hrptc.business.subscribe;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobDao;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.PlanInfo;
import kd.bos.schedule.api.RepeatModeEnum;
import kd.bos.schedule.api.ScheduleDao;
import kd.bos.schedule.formplugin.CronStruct;
import kd.bos.schedule.server.JobDispatcherProxy;
import kd.bos.schedule.server.ScheduleService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrptc.business.servicehelper.ScheduleTaskServiceHelper;
import kd.hr.hrptc.common.constant.subscribe.ReportSubscribeConstants;
import kd.hr.hrptc.common.model.subscribe.ReportSubscribeConfigBo;

public class ReportSubscribeConfigService implements ReportSubscribeConstants {
    /**
     * Every subscription query and save in this class goes through this helper, except
     * getReportName, which reads the report entity.
     */
    private final HRBaseServiceHelper configHelper = new HRBaseServiceHelper("hrptmc_subscriberecord");
    private static final Log LOGGER = LogFactory.getLog(ReportSubscribeConfigService.class);
    /**
     * Stays null until getRandomInt first needs it, then one strong SecureRandom is reused for all
     * later name suffixes of this instance.
     */
    private Random random = null;

    /**
     * Looks up the record by its id and reads only the report reference; returns null when no
     * record matches.
     */
    public Long getSubscribeReportId(long subscribeRecordId) {
        DynamicObject dy = this.configHelper.queryOriginalOne("report.id", subscribeRecordId);
        return dy != null ? dy.getLong("report.id") : null;
    }

    /**
     * Returns the raw row, or null when the id is unknown; the group column may be empty because
     * the group reference is optional.
     */
    public DynamicObject getSubscribeReportDy(long subscribeRecordId) {
        return this.configHelper.queryOriginalOne("report.id, report.name, report.number, reportgroup.id", subscribeRecordId);
    }

    /**
     * Upsert: an existing record is loaded only when the Bo has an id that still exists, otherwise
     * a blank object is filled. All ten columns are overwritten from the Bo, null values included,
     * so callers must pass a fully populated Bo and not a partial one.
     */
    public void saveReportSubscribeConfig(ReportSubscribeConfigBo reportSubscribeConfigBo) {
        DynamicObject reportSubscribeConfigDy = null;
        if (reportSubscribeConfigBo.getId() != null && this.configHelper.isExists(reportSubscribeConfigBo.getId())) {
            reportSubscribeConfigDy = this.configHelper.loadSingle(reportSubscribeConfigBo.getId());
        }

        // Covers both a null Bo id and an id whose record has since been deleted.
        if (reportSubscribeConfigDy == null) {
            reportSubscribeConfigDy = this.configHelper.generateEmptyDynamicObject();
        }

        reportSubscribeConfigDy.set("report", reportSubscribeConfigBo.getReportId());
        reportSubscribeConfigDy.set("reportgroup", reportSubscribeConfigBo.getReportGroupId());
        reportSubscribeConfigDy.set("user", reportSubscribeConfigBo.getUserId());
        reportSubscribeConfigDy.set("cycle", reportSubscribeConfigBo.getCycle());
        reportSubscribeConfigDy.set("cron", reportSubscribeConfigBo.getCronExpr());
        reportSubscribeConfigDy.set("cronlast", reportSubscribeConfigBo.getLastCronExpr());
        reportSubscribeConfigDy.set("scheplan", reportSubscribeConfigBo.getSchedulePlanId());
        reportSubscribeConfigDy.set("scheplanlast", reportSubscribeConfigBo.getSchedulePlanLastId());
        reportSubscribeConfigDy.set("schejob", reportSubscribeConfigBo.getScheduleJobId());
        reportSubscribeConfigDy.set("runstatus", reportSubscribeConfigBo.getRunStatus());
        this.configHelper.saveOne(reportSubscribeConfigDy);
    }

    /**
     * Returns every record sharing one schedule shape, meaning report, cycle, cron and last cron,
     * so that callers can act on all subscribers of the same plans.
     */
    public List<ReportSubscribeConfigBo> getReportSubscribeConfigs(long reportId, String cycle, String cron, String cronLast) {
        // A null or empty cronLast is replaced by a single space, so the equality filter never
        // receives null and matches only rows whose cronlast holds one space.
        if (HRStringUtils.isEmpty(cronLast)) {
            cronLast = " ";
        }

        QFilter[] filters = new QFilter[]{new QFilter("report", "=", reportId), new QFilter("cycle", "=", cycle), new QFilter("cron", "=", cron), new QFilter("cronlast", "=", cronLast)};
        DynamicObject[] configDys = this.configHelper.loadDynamicObjectArray(filters);
        // An empty result array yields an empty list, never null.
        List<ReportSubscribeConfigBo> subscribeConfigBos = Lists.newArrayListWithExpectedSize(configDys.length);

        for (DynamicObject configDy : configDys) {
            ReportSubscribeConfigBo subscribeConfigBo = this.buildSubscribeConfigBo(configDy);
            subscribeConfigBos.add(subscribeConfigBo);
        }

        return subscribeConfigBos;
    }

    /**
     * Returns null when the user has no subscription to this report.
     */
    public ReportSubscribeConfigBo getReportSubscribeConfig(long reportId, long userId) {
        QFilter[] filters = new QFilter[]{new QFilter("report", "=", reportId), new QFilter("user", "=", userId)};
        DynamicObject configDy = this.configHelper.loadDynamicObject(filters);
        return configDy == null ? null : this.buildSubscribeConfigBo(configDy);
    }

    /**
     * The report and user references are read without a null check, so both must be set on the
     * record. The group, both plans and the job are optional and stay unset in the Bo when absent.
     * Plan and job ids are read as strings, while report and user ids are read as longs.
     */
    private ReportSubscribeConfigBo buildSubscribeConfigBo(DynamicObject configDy) {
        ReportSubscribeConfigBo reportSubscribeConfigBo = new ReportSubscribeConfigBo();
        reportSubscribeConfigBo.setId(configDy.getLong("id"));
        reportSubscribeConfigBo.setReportId(configDy.getDynamicObject("report").getLong("id"));
        DynamicObject groupDy = configDy.getDynamicObject("reportgroup");
        if (groupDy != null) {
            reportSubscribeConfigBo.setReportGroupId(groupDy.getLong("id"));
        }

        reportSubscribeConfigBo.setUserId(configDy.getDynamicObject("user").getLong("id"));
        reportSubscribeConfigBo.setCycle(configDy.getString("cycle"));
        reportSubscribeConfigBo.setCronExpr(configDy.getString("cron"));
        reportSubscribeConfigBo.setLastCronExpr(configDy.getString("cronlast"));
        DynamicObject planDy = configDy.getDynamicObject("scheplan");
        if (planDy != null) {
            reportSubscribeConfigBo.setSchedulePlanId(planDy.getString("id"));
        }

        DynamicObject planLastDy = configDy.getDynamicObject("scheplanlast");
        if (planLastDy != null) {
            reportSubscribeConfigBo.setSchedulePlanLastId(planLastDy.getString("id"));
        }

        DynamicObject jobDy = configDy.getDynamicObject("schejob");
        if (jobDy != null) {
            reportSubscribeConfigBo.setScheduleJobId(jobDy.getString("id"));
        }

        reportSubscribeConfigBo.setRunStatus(configDy.getString("runstatus"));
        return reportSubscribeConfigBo;
    }

    /**
     * Decides which plans this subscription uses and writes their ids back into the Bo only;
     * nothing is persisted here. When another record already has the same schedule shape, its
     * plans are reused. Otherwise this subscription's own plans are created or updated. jobInfo
     * must already carry the id returned by createScheduleJob, because each new plan is bound to
     * that job.
     */
    public void createSchedulePlan(ReportSubscribeConfigBo subscribeConfig, JobInfo jobInfo, long userId, String reportNumber, String reportName) {
        List<String> planIds = this.getPlanIdsByReportIdAndCycle(subscribeConfig.getReportId(), subscribeConfig.getCycle(), subscribeConfig.getCronExpr(), subscribeConfig.getLastCronExpr());
        // This single-id list excludes this subscription itself when the delete helpers count who
        // still references a plan.
        List<Long> subscribeIds = Lists.newArrayListWithExpectedSize(1);
        subscribeIds.add(subscribeConfig.getId());
        if (planIds != null) {
            // Example: the shared ids are ["P2", "L2"] while the Bo still points to "P1". P1 is
            // released and is deleted only if no other record uses it, and then the Bo takes P2
            // and L2.
            if (!HRStringUtils.equals(planIds.get(0), subscribeConfig.getSchedulePlanId())) {
                this.deleteSchedulePlanForSubscribe(subscribeConfig.getSchedulePlanId(), subscribeIds);
            }

            if (!HRStringUtils.equals(planIds.get(1), subscribeConfig.getSchedulePlanLastId())) {
                this.deleteSchedulePlanLastForSubscribe(subscribeConfig.getSchedulePlanLastId(), subscribeIds);
            }

            subscribeConfig.setSchedulePlanId(planIds.get(0));
            subscribeConfig.setSchedulePlanLastId(planIds.get(1));
        } else {
            // The lookup returns false for an empty plan id or a null or zero subscription id, so
            // only an existing plan shared with other records triggers the reset below.
            boolean scheduleJobRefByOtherSubscribe = this.isSchedulePlanRefByOtherSubscribe(subscribeConfig.getSchedulePlanId(), subscribeConfig.getId());
            // Clearing both ids makes the calls below create new plans with this cron, instead of
            // updating plans that other subscriptions still run on.
            if (HRStringUtils.isNotEmpty(subscribeConfig.getSchedulePlanId()) && scheduleJobRefByOtherSubscribe) {
                subscribeConfig.setSchedulePlanId(null);
                subscribeConfig.setSchedulePlanLastId(null);
            }

            // With a null id savePlanInfo creates a plan; with an existing id the plan is updated
            // in place.
            PlanInfo planInfo = this.generateSchedulePlanInfo(subscribeConfig.getSchedulePlanId(), jobInfo, subscribeConfig.getCycle(), userId, reportNumber, reportName, false);
            CronStruct cronParser = CronStruct.parse(subscribeConfig.getCronExpr());
            this.setSchedulePlanCron(planInfo, cronParser);
            String planInfoId = this.savePlanInfo(planInfo);
            subscribeConfig.setSchedulePlanId(planInfoId);
            // The last cron is optional; when it is absent, any previous last plan is released and
            // its id cleared.
            if (HRStringUtils.isNotEmpty(subscribeConfig.getLastCronExpr())) {
                PlanInfo planInfoLast = this.generateSchedulePlanInfo(subscribeConfig.getSchedulePlanLastId(), jobInfo, subscribeConfig.getCycle(), userId, reportNumber, reportName, true);
                CronStruct cronLastParser = CronStruct.parse(subscribeConfig.getLastCronExpr());
                this.setSchedulePlanCron(planInfoLast, cronLastParser);
                String planInfoLastId = this.savePlanInfo(planInfoLast);
                subscribeConfig.setSchedulePlanLastId(planInfoLastId);
            } else if (HRStringUtils.isNotEmpty(subscribeConfig.getSchedulePlanLastId())) {
                this.deleteSchedulePlanLastForSubscribe(subscribeConfig.getSchedulePlanLastId(), subscribeIds);
                subscribeConfig.setSchedulePlanLastId(null);
            }
        }

    }

    /**
     * Returns [mainPlanId, lastPlanId] taken from one record with the same schedule shape, or null
     * when none exists. The second element can be empty when that record has no last plan, so
     * callers compare it and do not assume it is set.
     */
    private List<String> getPlanIdsByReportIdAndCycle(long reportId, String cycle, String cron, String cronLast) {
        List<String> planIdList = Lists.newArrayListWithExpectedSize(2);
        if (HRStringUtils.isEmpty(cronLast)) {
            cronLast = " ";
        }

        QFilter[] filters = new QFilter[]{new QFilter("report", "=", reportId), new QFilter("cycle", "=", cycle), new QFilter("cron", "=", cron), new QFilter("cronlast", "=", cronLast)};
        DynamicObject subscribeDy = this.configHelper.queryOriginalOne("scheplan.id, scheplanlast.id", filters);
        if (subscribeDy != null) {
            planIdList.add(subscribeDy.getString("scheplan.id"));
            planIdList.add(subscribeDy.getString("scheplanlast.id"));
            return planIdList;
        } else {
            return null;
        }
    }

    /**
     * Example: records 1, 2 and 3 share plan P. With subscribeIds [1], the remaining set is {2,
     * 3}, so P is kept; with [1, 2, 3] the set is empty and P is deleted from the scheduler. An
     * empty planId does nothing.
     */
    private void deleteSchedulePlanForSubscribe(String planId, List<Long> subscribeIds) {
        if (!HRStringUtils.isEmpty(planId)) {
            QFilter[] filters = new QFilter[]{new QFilter("scheplan", "=", planId)};
            DynamicObjectCollection subscribeDys = this.configHelper.queryOriginalCollection("id", filters);
            Set<Long> refIds = subscribeDys.stream().map(subscribeDy -> subscribeDy.getLong("id")).collect(Collectors.toSet());
            refIds.removeIf(subscribeIds::contains);
            if (refIds.isEmpty()) {
                this.deleteSchedulePlan(planId);
            }

        }
    }

    /**
     * Same reference count as for main plans, but against the scheduplanlast column, so main and
     * last plans are counted independently.
     */
    private void deleteSchedulePlanLastForSubscribe(String planLastId, List<Long> subscribeIds) {
        if (!HRStringUtils.isEmpty(planLastId)) {
            QFilter[] filters = new QFilter[]{new QFilter("scheplanlast", "=", planLastId)};
            DynamicObjectCollection subscribeDys = this.configHelper.queryOriginalCollection("id", filters);
            Set<Long> refIds = subscribeDys.stream().map(subscribeDy -> subscribeDy.getLong("id")).collect(Collectors.toSet());
            refIds.removeIf(subscribeIds::contains);
            if (refIds.isEmpty()) {
                this.deleteSchedulePlan(planLastId);
            }

        }
    }

    /**
     * Removes every subscription of the report. Because the whole id list is passed as excluded,
     * each plan and job referenced only by these records counts as unreferenced and is deleted.
     */
    public void deleteSubscribe(Long reportId) {
        QFilter[] filters = new QFilter[]{new QFilter("report", "=", reportId)};
        DynamicObjectCollection subscribeConfigDys = this.configHelper.queryOriginalCollection("id, scheplan.id, scheplanlast.id, schejob.id", filters);
        if (!subscribeConfigDys.isEmpty()) {
            // Collected outside the transaction block because the record delete and task stops
            // below still need the ids after the block closes.
            List<Long> subscribeConfigIds = subscribeConfigDys.stream().map(dy -> dy.getLong("id")).collect(Collectors.toList());
            // Scheduler deletions run in their own new transaction; on any failure it is rolled
            // back and rethrown as KDBizException, so the records are not deleted.
            try (TXHandle txHandle = TX.requiresNew()) {
                try {
                    List<Long> subscribeIds = subscribeConfigDys.stream().map(dy -> dy.getLong("id")).collect(Collectors.toList());

                    for (DynamicObject subscribeConfigDy : subscribeConfigDys) {
                        String planId = subscribeConfigDy.getString("scheplan.id");
                        String planLastId = subscribeConfigDy.getString("scheplanlast.id");
                        String jobId = subscribeConfigDy.getString("schejob.id");
                        if (HRStringUtils.isNotEmpty(planId)) {
                            this.deleteSchedulePlanForSubscribe(planId, subscribeIds);
                        }

                        if (HRStringUtils.isNotEmpty(planLastId)) {
                            this.deleteSchedulePlanLastForSubscribe(planLastId, subscribeIds);
                        }

                        if (HRStringUtils.isNotEmpty(jobId)) {
                            this.deleteScheduleJobForSubscribe(jobId, subscribeIds);
                        }
                    }
                } catch (Exception exception) {
                    txHandle.markRollback();
                    throw new KDBizException(exception, new ErrorCode("", "delete scheduleJob and schedulePlan error."), new Object[0]);
                }
            }

            // Records are deleted only after scheduler cleanup succeeded, and running tasks for
            // each subscription are stopped afterwards.
            this.configHelper.delete(subscribeConfigIds.toArray(new Object[0]));

            for (Long subscribeConfigId : subscribeConfigIds) {
                ScheduleTaskServiceHelper.stop(subscribeConfigId, false);
            }

        }
    }

    /**
     * Releases the plans and job first, then deletes the record, then stops the running task. Any
     * exception, including KDBizException from deleteSchedulePlanAndJob, is logged and swallowed.
     * The remaining steps are then skipped, and callers do not learn of the failure.
     */
    public void cancelSubscribe(ReportSubscribeConfigBo reportSubscribeConfigBo) {
        try {
            this.deleteSchedulePlanAndJob(reportSubscribeConfigBo.getSchedulePlanId(), reportSubscribeConfigBo.getSchedulePlanLastId(), reportSubscribeConfigBo.getScheduleJobId(), reportSubscribeConfigBo.getId());
            this.configHelper.deleteOne(reportSubscribeConfigBo.getId());
            ScheduleTaskServiceHelper.stop(reportSubscribeConfigBo.getId(), false);
        } catch (Exception exception) {
            LOGGER.error("ReportSubscribeConfigService cancelSubscribe error: ", exception);
        }

    }

    /**
     * Cancels each of the user's subscriptions on the listed reports one at a time. Because
     * cancelSubscribe swallows errors, one failure does not stop the rest.
     */
    public void cancelSubscribeForCancelReportPerm(long userId, List<Long> reportIds) {
        QFilter[] filters = new QFilter[]{new QFilter("report", "in", reportIds), new QFilter("user", "=", userId)};
        DynamicObject[] configDys = this.configHelper.loadDynamicObjectArray(filters);

        for (DynamicObject configDy : configDys) {
            ReportSubscribeConfigBo reportSubscribeConfigBo = this.buildSubscribeConfigBo(configDy);
            this.cancelSubscribe(reportSubscribeConfigBo);
        }

    }

    /**
     * Mirror of the method above: one report, many users, each subscription cancelled on its own.
     */
    public void cancelSubscribeForCancelUserPerm(long reportId, List<Long> userIds) {
        QFilter[] filters = new QFilter[]{new QFilter("report", "=", reportId), new QFilter("user", "in", userIds)};
        DynamicObject[] configDys = this.configHelper.loadDynamicObjectArray(filters);

        for (DynamicObject configDy : configDys) {
            ReportSubscribeConfigBo reportSubscribeConfigBo = this.buildSubscribeConfigBo(configDy);
            this.cancelSubscribe(reportSubscribeConfigBo);
        }

    }

    /**
     * Runs the three reference-counted deletes in a new transaction, rolled back and rethrown on
     * failure. When subscribeId is null, the plan checks exclude no record. The job step then does
     * nothing, because deleteScheduleJobForSubscribe drops null ids and stops on an empty list.
     */
    public void deleteSchedulePlanAndJob(String planId, String planLastId, String jobId, Long subscribeId) {
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                List<Long> subscribeIds = Lists.newArrayListWithExpectedSize(1);
                subscribeIds.add(subscribeId);
                if (HRStringUtils.isNotEmpty(planId)) {
                    this.deleteSchedulePlanForSubscribe(planId, subscribeIds);
                }

                if (HRStringUtils.isNotEmpty(planLastId)) {
                    this.deleteSchedulePlanLastForSubscribe(planLastId, subscribeIds);
                }

                if (HRStringUtils.isNotEmpty(jobId)) {
                    this.deleteScheduleJobForSubscribe(jobId, subscribeIds);
                }
            } catch (Exception exception) {
                txHandle.markRollback();
                LOGGER.error(exception);
                throw new KDBizException("delete scheduleJob and schedulePlan error.");
            }
        }

    }

    /**
     * Deletes unconditionally with no reference check; the ForSubscribe variants call it only once
     * no other record uses the plan.
     */
    public void deleteSchedulePlan(String planId) {
        ScheduleDao scheduleDao = ScheduleService.getInstance().getObjectFactory().getScheduleDao();
        scheduleDao.delete(planId);
    }

    /**
     * Unconditional, like deleteSchedulePlan; reference counting is done by
     * deleteScheduleJobForSubscribe.
     */
    public void deleteScheduleJob(String jobId) {
        JobDao jobDao = ScheduleService.getInstance().getObjectFactory().getJobDao();
        jobDao.delete(jobId);
    }

    /**
     * Builds and registers a BIZ job for the hrptmc app. Its name and number share one 10-digit
     * random suffix and are cut to 50 characters. Example: a 45-character report name gives 7 + 45
     * + 1 + 10 = 63 characters, so the cut leaves only 3 digits of the suffix. The id is generated
     * here, before createJob, so plans can bind to it.
     */
    public JobInfo createScheduleJob(long reportId, ReportSubscribeConfigBo subscribeConfig, String reportNumber, String reportName) {
        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId("hrptmc");
        jobInfo.setJobType(JobType.BIZ);
        String suffix = this.getRandomInt(10);
        jobInfo.setName("hrptmc_" + reportName + "_" + suffix);
        if (jobInfo.getName().length() > 50) {
            jobInfo.setName(jobInfo.getName().substring(0, 50));
        }

        jobInfo.setNumber("hrptmc_" + reportNumber + "_" + suffix);
        if (jobInfo.getNumber().length() > 50) {
            jobInfo.setNumber(jobInfo.getNumber().substring(0, 50));
        }

        String id = ID.genStringId();
        jobInfo.setId(id);
        jobInfo.setTaskDefineId("4917Y29EFG8/");
        this.setScheduleJobParams(jobInfo, reportId, subscribeConfig);
        JobDispatcherProxy proxy = new JobDispatcherProxy();
        proxy.createJob(jobInfo);
        return jobInfo;
    }

    /**
     * Stores the same four values that identify a schedule shape; the report id is stored as a
     * string, and cronLast may be null.
     */
    public void setScheduleJobParams(JobInfo jobInfo, long reportId, ReportSubscribeConfigBo subscribeConfig) {
        Map<String, Object> params = Maps.newHashMapWithExpectedSize(1);
        params.put("reportId", String.valueOf(reportId));
        params.put("cycle", subscribeConfig.getCycle());
        params.put("cron", subscribeConfig.getCronExpr());
        params.put("cronLast", subscribeConfig.getLastCronExpr());
        jobInfo.setParams(params);
    }

    /**
     * Returns the job id of one record with the same schedule shape, so a new subscription can
     * reuse that job; returns null when no record matches.
     */
    public String getScheduleJobByReportAndCycle(long reportId, String cycle, String cron, String cronLast) {
        if (HRStringUtils.isEmpty(cronLast)) {
            cronLast = " ";
        }

        QFilter[] filters = new QFilter[]{new QFilter("report", "=", reportId), new QFilter("cycle", "=", cycle), new QFilter("cron", "=", cron), new QFilter("cronlast", "=", cronLast)};
        DynamicObject subscribeDy = this.configHelper.queryOriginalOne("schejob.id", filters);
        return subscribeDy != null ? subscribeDy.getString("schejob.id") : null;
    }

    /**
     * Removes null entries from the caller's list in place. A null list, or one holding only
     * nulls, deletes nothing. Otherwise the job is deleted only when every record referencing it
     * is in the list.
     */
    public void deleteScheduleJobForSubscribe(String jobId, List<Long> subscribeIds) {
        if (subscribeIds != null) {
            subscribeIds.removeIf(Objects::isNull);
            if (!subscribeIds.isEmpty()) {
                QFilter[] filters = new QFilter[]{new QFilter("schejob", "=", jobId)};
                DynamicObjectCollection subscribeDys = this.configHelper.queryOriginalCollection("id", filters);
                Set<Long> refIds = subscribeDys.stream().map(subscribeDy -> subscribeDy.getLong("id")).collect(Collectors.toSet());
                refIds.removeIf(subscribeIds::contains);
                if (refIds.isEmpty()) {
                    this.deleteScheduleJob(jobId);
                }

            }
        }
    }

    /**
     * Returns true only when some record other than the current one references the plan. An empty
     * plan id, or a null or zero current id, returns false without querying.
     */
    public boolean isSchedulePlanRefByOtherSubscribe(String planId, Long currentSubscribeId) {
        if (!HRStringUtils.isEmpty(planId) && currentSubscribeId != null && currentSubscribeId != 0L) {
            QFilter[] filters = new QFilter[]{new QFilter("scheplan", "=", planId)};
            DynamicObjectCollection subscribeDys = this.configHelper.queryOriginalCollection("id", filters);
            Set<Long> refIds = subscribeDys.stream().map(subscribeDy -> subscribeDy.getLong("id")).collect(Collectors.toSet());
            refIds.removeIf(currentSubscribeId::equals);
            return !refIds.isEmpty();
        } else {
            return false;
        }
    }

    /**
     * Same check as isSchedulePlanRefByOtherSubscribe, but against the job column.
     */
    public boolean isScheduleJobRefByOtherSubscribe(String jobId, Long currentSubscribeId) {
        if (!HRStringUtils.isEmpty(jobId) && currentSubscribeId != null && currentSubscribeId != 0L) {
            QFilter[] filters = new QFilter[]{new QFilter("schejob", "=", jobId)};
            DynamicObjectCollection subscribeDys = this.configHelper.queryOriginalCollection("id", filters);
            Set<Long> refIds = subscribeDys.stream().map(subscribeDy -> subscribeDy.getLong("id")).collect(Collectors.toSet());
            refIds.removeIf(currentSubscribeId::equals);
            return !refIds.isEmpty();
        } else {
            return false;
        }
    }

    /**
     * Reads the localized report name; the result is dereferenced without a null check, so the
     * report must exist.
     */
    public OrmLocaleValue getReportName(long reportId) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrptmc_reportmanage");
        QFilter[] filters = new QFilter[]{new QFilter("id", "=", reportId)};
        DynamicObject reportDy = helper.queryOne("name", filters);
        return (OrmLocaleValue)reportDy.getLocaleString("name");
    }

    /**
     * Updates the plan when it has an id the scheduler still knows, otherwise creates one, so a
     * stale id leads to a new plan. The returned id is the one the proxy reports.
     */
    private String savePlanInfo(PlanInfo planInfo) {
        JobDispatcherProxy proxy = new JobDispatcherProxy();
        ScheduleDao scheduleDao = ScheduleService.getInstance().getObjectFactory().getScheduleDao();
        return HRStringUtils.isNotEmpty(planInfo.getId()) && scheduleDao.existed(planInfo.getId()) ? proxy.updatePlan(planInfo) : proxy.createPlan(planInfo);
    }

    /**
     * In cron, "?" means "no specific value", so it is stored as null. Example: "0 0 8 ? * MON"
     * gives days null, months "*" and weekdays "MON".
     */
    private void setSchedulePlanCron(PlanInfo planInfo, CronStruct cronParser) {
        planInfo.setCronExpression(cronParser.toString());
        planInfo.setDaysExp(HRStringUtils.equals(cronParser.getDayOfMonth(), "?") ? null : cronParser.getDayOfMonth());
        planInfo.setMonthsExp(cronParser.getMonth());
        planInfo.setWeekdaysExp(HRStringUtils.equals(cronParser.getDayOfWeek(), "?") ? null : cronParser.getDayOfWeek());
    }

    /**
     * Name and number follow the job's pattern but take a fresh suffix; last plans get an "L_"
     * prefix before the 50-character cut. The plan starts now. Calendar months are zero-based, so
     * the 11 passed to set selects the last month of the year, and the time of day stays as at
     * creation.
     */
    private PlanInfo generateSchedulePlanInfo(String planId, JobInfo jobInfo, String cycle, long userId, String reportNumber, String reportName, boolean isLast) {
        PlanInfo planInfo = new PlanInfo();
        planInfo.setId(planId);
        planInfo.setJobId(jobInfo.getId());
        String suffix = this.getRandomInt(10);
        String name = "hrptmc_" + reportName + "_" + suffix;
        if (isLast) {
            name = "L_" + name;
        }

        planInfo.setName(name);
        if (planInfo.getName().length() > 50) {
            planInfo.setName(planInfo.getName().substring(0, 50));
        }

        String number = "hrptmc_" + reportNumber + "_" + suffix;
        if (isLast) {
            number = "L_" + number;
        }

        planInfo.setNumber(number);
        if (planInfo.getNumber().length() > 50) {
            planInfo.setNumber(planInfo.getNumber().substring(0, 50));
        }

        Calendar startCalendar = Calendar.getInstance();
        Calendar endCalendar = Calendar.getInstance();
        endCalendar.set(2099, 11, 31);
        planInfo.setStartTime(startCalendar);
        planInfo.setEndTime(endCalendar);
        planInfo.setRepeatMode(this.getRepeatMode(cycle));
        return planInfo;
    }

    /**
     * Quarter and year both map to yearly repetition; any other value maps to NONE. A null cycle
     * throws NullPointerException, because switch on a null String does.
     */
    private RepeatModeEnum getRepeatMode(String cycle) {
        RepeatModeEnum repeatMode = RepeatModeEnum.NONE;
        switch (cycle) {
            case "day":
                repeatMode = RepeatModeEnum.ByDays;
                break;
            case "week":
                repeatMode = RepeatModeEnum.ByWeeks;
                break;
            case "month":
                repeatMode = RepeatModeEnum.ByMonths;
                break;
            case "quarter":
            case "year":
                repeatMode = RepeatModeEnum.ByYears;
                break;
            default:
                break;
        }

        return repeatMode;
    }

    /**
     * Returns len decimal digits as a string, so leading zeros are kept. If the platform has no
     * strong SecureRandom algorithm, a KDBizException is thrown.
     */
    private String getRandomInt(int len) {
        if (this.random == null) {
            try {
                this.random = SecureRandom.getInstanceStrong();
            } catch (NoSuchAlgorithmException exception) {
                throw new KDBizException(exception, new ErrorCode("100", "SecureRandom error."), new Object[]{"SecureRandom error."});
            }
        }

        StringBuilder rs = new StringBuilder();

        for(int i = 0; i < len; ++i) {
            rs.append(this.random.nextInt(10));
        }

        return rs.toString();
    }
}
