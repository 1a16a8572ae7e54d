/*
 * Runs the report center end to end against real rows and search indexes. Rows are built through
 * one generic save, a report is built over three employees in two departments, and two users
 * subscribe to one shared weekly job that is then executed in the current request context. main
 * then shares the report as the restricted clerk, reruns the job, and runs the compare and clear
 * tasks, printing each stage. The polling helpers cap every wait at about 60 seconds and do not
 * report a timeout.
 */
package kd.hr.hrptc.example;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrptc.business.servicehelper.ReportCenterServiceHelper;
import kd.hr.hrptc.business.share.ReportShareConfigService;
import kd.hr.hrptc.business.subscribe.ReportSubscribeConfigService;
import kd.hr.hrptc.business.task.DataCompareTask;
import kd.hr.hrptc.business.task.EsDataClearTask;
import kd.hr.hrptc.business.task.ReportSubscribeTask;
import kd.hr.hrptc.common.model.subscribe.ReportSubscribeConfigBo;
import kd.hr.hrptmc.common.model.reportcenter.share.ReportShareConfigBo;

/**
 * Does the host's part once: a small report over rows it inserts, a subscription of two users run
 * as the scheduler would, a share from the report center, then the compare and the clear tasks.
 */
public class ReportCenterExample {

    /**
     * Quartz-style weekly schedule: second 0, minute 0, hour 8, any day of month, every month,
     * day-of-week 2.
     */
    public static final String CRON = "0 0 8 ? * 2";

    /**
     * Takes alternating field names and values; an odd count throws ArrayIndexOutOfBoundsException
     * on the last name, and a non-String name throws ClassCastException. The id is read from the
     * same row after saveOne.
     */
    public static long save(String entity, Object... namesAndValues) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
        DynamicObject row = helper.generateEmptyDynamicObject();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            row.set((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        helper.saveOne(row);
        return row.getLong("id");
    }

    public static LocaleString names(String zh, String en) {
        LocaleString name = new LocaleString();
        name.put("zh_CN", zh);
        name.put("en_US", en);
        return name;
    }

    /**
     * The number doubles as the user's name.
     */
    public static long user(String number) {
        return save("bos_user", "number", number, "name", number);
    }

    /**
     * A report over employees (name, department selected by name only, gender) of two departments:
     * D1 holds two of the three employees. Returns the report id.
     */
    public static long createReport(String number) {
        // Department numbers derive from the report number, so "emp" gives emp_D1 (Sales) and
        // emp_D2 (HR); limitToFirstDept relies on the _D1 suffix.
        long sales = save("bos_org", "number", number + "_D1", "name", names("销售部", "Sales"));
        long hr = save("bos_org", "number", number + "_D2", "name", names("人事部", "HR"));
        save("hrpi_emp", "number", number + "_E1", "name", "Alice", "dept", sales, "gender", "2");
        save("hrpi_emp", "number", number + "_E2", "name", "Bob", "dept", sales, "gender", "1");
        save("hrpi_emp", "number", number + "_E3", "name", "Carol", "dept", hr, "gender", "2");
        // The filter keeps employees whose number starts with the report number and an underscore,
        // so the three employees above are in and those made for other report numbers are out.
        long anObj = save("hrptmc_anobj", "number", number, "mainentity", "hrpi_emp",
                "filter", new QFilter("number", "like", number + "_%").toSerializedString());
        // dept.name reads the department's name through the reference; the department itself is
        // not a selected field.
        for (String path : Arrays.asList("name", "dept.name", "gender")) {
            save("hrptmc_anobjqueryfield", "anobj", anObj, "fieldpath", path);
        }
        return save("hrptmc_reportmanage", "number", number, "name", names("员工表", "Employees"), "anobjid", anObj);
    }

    /**
     * A permission row: the user sees only the rows of the report's first department.
     */
    public static void limitToFirstDept(long userId, long reportId, String reportNumber) {
        // Matches emp_D1, the Sales department, so for "emp" the clerk sees Alice and Bob but not
        // Carol: 2 of the 3 rows.
        save("hrptmc_rptperm", "user", userId, "report", reportId,
                "datafilter", new QFilter("dept.number", "=", reportNumber + "_D1").toSerializedString());
    }

    /**
     * What the subscription page does: reuse the job of the same schedule or create one, create or
     * move the plans, save the subscription.
     */
    public static ReportSubscribeConfigBo subscribe(long reportId, long userId, String number, String cron, String cronLast) {
        ReportSubscribeConfigService service = new ReportSubscribeConfigService();
        // Reusing an existing config makes a repeated call update the user's subscription instead
        // of adding a second one.
        ReportSubscribeConfigBo config = service.getReportSubscribeConfig(reportId, userId);
        if (config == null) {
            config = new ReportSubscribeConfigBo();
            config.setReportId(reportId);
            config.setUserId(userId);
        }
        config.setCycle("week");
        config.setCronExpr(cron);
        config.setLastCronExpr(cronLast);
        JobInfo job = new JobInfo();
        // A fresh JobInfo carries the looked-up id; a null id means no job with this report, cycle
        // and cron pair exists yet, so one is created.
        job.setId(service.getScheduleJobByReportAndCycle(reportId, "week", cron, cronLast));
        if (job.getId() == null) {
            job = service.createScheduleJob(reportId, config, number, number);
        }
        config.setScheduleJobId(job.getId());
        // The plan is made per user while the job is shared, so main's second subscriber lands on
        // the first subscriber's job.
        service.createSchedulePlan(config, job, userId, number, number);
        service.saveReportSubscribeConfig(config);
        // Reloads so the returned config carries what saving stored, not only the fields set here.
        return service.getReportSubscribeConfig(reportId, userId);
    }

    public static ReportSubscribeConfigBo subscribe(long reportId, long userId, String number) {
        return subscribe(reportId, userId, number, CRON, null);
    }

    /**
     * Runs the job as the scheduler would, with its params, and waits for the pool thread.
     */
    @SuppressWarnings("unchecked")
    public static void runJob(String jobId) throws InterruptedException {
        // The job's params are stored as JSON on its sch_job row; they are turned back into a Map
        // and passed straight to the task with the current request context.
        String params = new HRBaseServiceHelper("sch_job").loadSingle(jobId).getString("params");
        new ReportSubscribeTask().execute(RequestContext.get(), SerializationUtils.fromJsonString(params, Map.class));
        // Without this wait, the records read next could still be those from before the run.
        awaitRuns();
    }

    public static void awaitRuns() throws InterruptedException {
        // Polls every 100 ms up to 600 times, about 60 seconds, and returns quietly on timeout, so
        // a caller cannot tell a finished run from one that timed out.
        for (int i = 0; i < 600 && ReportCenterServiceHelper.getRunningTasks().length > 0; i++) {
            Thread.sleep(100);
        }
    }

    public static DynamicObject awaitShare(long shareId) throws InterruptedException {
        ReportShareConfigService service = new ReportShareConfigService();
        // Status "5" counts as still running; any other status ends the wait, under the same
        // 60-second cap.
        for (int i = 0; i < 600 && "5".equals(service.queryRunStatusAndEsIndex(shareId).getString("runstatus")); i++) {
            Thread.sleep(100);
        }
        // Queries again so the caller gets the status after the wait, not the one from the last
        // loop check.
        return service.queryRunStatusAndEsIndex(shareId);
    }

    private static void printSubscriptions(long reportId) {
        // One line per subscription record of the report, so both users appear after each run.
        for (DynamicObject record : new HRBaseServiceHelper("hrptmc_mysubscribe").queryOriginalArray(
                "user.number, runstatus, count, esindex", new QFilter[]{new QFilter("report", "=", reportId)})) {
            System.out.printf("my-subscribe %s: runstatus %s, count %d, esindex %s%n", record.getString("user.number"),
                    record.getString("runstatus"), record.getInt("count"), record.getString("esindex"));
        }
    }

    public static void main(String[] args) throws Exception {
        long reportId = createReport("emp");
        long manager = user("manager");
        long clerk = user("clerk");
        limitToFirstDept(clerk, reportId, "emp");
        subscribe(reportId, manager, "emp");
        ReportSubscribeConfigBo config = subscribe(reportId, clerk, "emp");

        runJob(config.getScheduleJobId());
        System.out.println("Subscription run (3 rows, the clerk may see 2):");
        printSubscriptions(reportId);

        // Switches the current user to the clerk, who is also the share user set below, so the
        // share is made as the permission-limited user.
        RequestContext.get().setCurrUserId(clerk);
        ReportShareConfigBo share = new ReportShareConfigBo();
        share.setReportId(reportId);
        share.setReportNumber("emp");
        share.setReportName(names("员工表", "Employees"));
        share.setShareUserId(clerk);
        // Receivers are the manager and the user with id 1.
        share.setReceiveUsers(Arrays.asList(manager, 1L));
        share.setNoticeType("email,");
        // Seven days is 7 × 24 × 3600 × 1000 = 604,800,000 ms; the L suffix makes the product long
        // before it is added to the current time.
        share.setExpiration(new Date(System.currentTimeMillis() + 7L * 24 * 3600 * 1000));
        share.setShareSource("ReportCenter");
        new ReportShareConfigService().saveReportShareConfigBo(share, null);
        // The save call returns no id, so the share is looked up by report and share user.
        long shareId = new HRBaseServiceHelper("hrptmc_sharerecord").queryOriginalOne("id", new QFilter[]{
                new QFilter("report", "=", reportId), new QFilter("shareuser", "=", clerk)}).getLong("id");
        DynamicObject shared = awaitShare(shareId);
        System.out.printf("Share by the clerk: runstatus %s, esindex %s%n", shared.getString("runstatus"), shared.getString("esindex"));

        // A second run gives the compare task two indexes of the same report to compare.
        runJob(config.getScheduleJobId());
        new DataCompareTask().execute(RequestContext.get(), new HashMap<>());
        System.out.println("After a second run and the compare task:");
        for (DynamicObject log : new HRBaseServiceHelper("hrptmc_datacomplog").queryOriginalArray(
                "datatype, comprst, dealstatus, dataa, datab", new QFilter[]{new QFilter("reportid", "=", reportId)})) {
            System.out.printf("compare %s %s (%s): %s ~ %s%n", log.getString("datatype"), log.getString("comprst"),
                    log.getString("dealstatus"), log.getString("dataa"), log.getString("datab"));
        }
        printSubscriptions(reportId);

        Map<String, Object> clearParams = new HashMap<>();
        // With "0", even change logs two days old are cleared, as EsDataClearTest checks.
        clearParams.put("beforeday", "0");
        new EsDataClearTask().execute(RequestContext.get(), clearParams);
        // A null filter lists every index change log, not only those of this report.
        for (DynamicObject log : new HRBaseServiceHelper("hrptmc_esidxmodlog").queryOriginalArray(
                "modifytype, esidx, bdidx, dataclear", null)) {
            System.out.printf("index change %s %s (base data %s), cleared: %s%n", log.getString("modifytype"),
                    log.getString("esidx"), log.getString("bdidx"), log.getBoolean("dataclear"));
        }
    }
}
