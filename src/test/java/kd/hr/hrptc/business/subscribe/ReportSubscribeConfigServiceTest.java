/*
 * Checks how ReportSubscribeConfigService maps subscriptions onto schedule jobs and plans.
 * Subscriptions to one report with the same cron and last cron share one job, one plan and one
 * last plan. Changing a subscription's cron gives it new plans and leaves the shared ones as they
 * were, and clearing the last cron deletes that plan. Cancelling, the two permission-driven
 * cancels and deleting a report's subscriptions remove plans and jobs only once no other
 * subscription refers to them, and they set the stop flag. The second test shows that a delete
 * whose job cannot be removed is rolled back completely.
 */
package kd.hr.hrptc.business.subscribe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.schedule.api.PlanInfo;
import kd.bos.schedule.server.JobDispatcherProxy;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrptc.business.servicehelper.ScheduleTaskServiceHelper;
import kd.hr.hrptc.example.ReportCenterExample;
import kd.hr.hrptc.common.model.subscribe.ReportSubscribeConfigBo;

class ReportSubscribeConfigServiceTest {

    /**
     * Quartz-style cron for 08:00 on day-of-week 2; CRON_LAST is 18:00 on day 6. The weekday 2
     * ends up in the plan's weekdaysexp.
     */
    private static final String CRON = "0 0 8 ? * 2";
    private static final String CRON_LAST = "0 0 18 ? * 6";

    private final ReportSubscribeConfigService service = new ReportSubscribeConfigService();

    private static DynamicObject load(String entity, Object pk) {
        return new HRBaseServiceHelper(entity).loadSingle(pk);
    }

    /**
     * Every subscription made through this helper passes ra as the report number, whatever report
     * id it uses.
     */
    private static ReportSubscribeConfigBo subscribe(long reportId, long userId, String cron, String cronLast) {
        return ReportCenterExample.subscribe(reportId, userId, "ra", cron, cronLast);
    }

    @Test
    void subscriptionsShareJobAndPlansUntilCancelled() {
        long reportA = ReportCenterExample.createReport("ra");
        long reportB = ReportCenterExample.createReport("rb");
        long user1 = ReportCenterExample.user("u1");
        long user2 = ReportCenterExample.user("u2");
        long user3 = ReportCenterExample.user("u3");

        ReportSubscribeConfigBo first = subscribe(reportA, user1, CRON, CRON_LAST);
        DynamicObject job = load("sch_job", first.getScheduleJobId());
        assertEquals("hrptmc", job.getString("appid"));
        assertEquals("BIZ", job.getString("jobtype"));
        assertEquals("4917Y29EFG8/", job.getString("taskdefineid"));
        // The job number and name are both hrptmc_ plus the report number plus ten digits.
        assertTrue(job.getString("number").matches("hrptmc_ra_\\d{10}"), job.getString("number"));
        assertTrue(job.getString("name").matches("hrptmc_ra_\\d{10}"), job.getString("name"));
        // The job params carry the report id as a string value.
        assertTrue(job.getString("params").contains("\"reportId\":\"" + reportA + "\""));
        DynamicObject plan = load("sch_schedule", first.getSchedulePlanId());
        assertEquals("2", plan.getString("weekdaysexp"));
        // The weekly cron leaves daysexp blank and sets repeat mode ByWeeks, and the plan's end
        // time falls in December 2099.
        assertTrue(plan.getString("daysexp").trim().isEmpty());
        assertEquals("ByWeeks", plan.getString("repeatmode"));
        Calendar end = Calendar.getInstance();
        end.setTime(plan.getDate("endtime"));
        assertEquals(2099, end.get(Calendar.YEAR));
        assertEquals(Calendar.DECEMBER, end.get(Calendar.MONTH));
        // The last plan's name is the job-style name with an L_ prefix.
        assertTrue(load("sch_schedule", first.getSchedulePlanLastId()).getString("name").startsWith("L_hrptmc_ra_"));

        // A second user with the same report and crons gets the plan, last plan and job ids
        // already in use instead of new ones.
        ReportSubscribeConfigBo second = subscribe(reportA, user2, CRON, CRON_LAST);
        assertEquals(first.getSchedulePlanId(), second.getSchedulePlanId());
        assertEquals(first.getSchedulePlanLastId(), second.getSchedulePlanLastId());
        assertEquals(first.getScheduleJobId(), second.getScheduleJobId());
        // The lookup by report, week cycle and both crons finds both subscriptions.
        assertEquals(2, service.getReportSubscribeConfigs(reportA, "week", CRON, CRON_LAST).size());
        // Both checks leave out the subscription id passed in, so true means another subscription
        // still uses the plan or job.
        assertTrue(service.isSchedulePlanRefByOtherSubscribe(first.getSchedulePlanId(), first.getId()));
        assertTrue(service.isScheduleJobRefByOtherSubscribe(first.getScheduleJobId(), first.getId()));
        assertEquals(reportA, service.getSubscribeReportId(first.getId()));
        assertEquals("ra", service.getSubscribeReportDy(first.getId()).getString("report.number"));
        assertEquals("Employees", service.getReportName(reportA).get("en_US"));

        // a shared plan is not overwritten: the changed subscription gets plans of its own
        ReportSubscribeConfigBo changed = subscribe(reportA, user2, "0 0 9 ? * 3", CRON_LAST);
        assertNotEquals(first.getSchedulePlanId(), changed.getSchedulePlanId());
        assertEquals("3", load("sch_schedule", changed.getSchedulePlanId()).getString("weekdaysexp"));
        assertEquals("2", load("sch_schedule", first.getSchedulePlanId()).getString("weekdaysexp"));
        // clearing the last cron releases the last plan nobody else uses
        String changedLast = changed.getSchedulePlanLastId();
        // With a null last cron, the Bo loses its last plan id and that plan row is deleted. A
        // lookup with an empty last cron then finds only the changed subscription.
        changed = subscribe(reportA, user2, "0 0 9 ? * 3", null);
        assertNull(changed.getSchedulePlanLastId());
        assertNull(load("sch_schedule", changedLast));
        assertEquals(1, service.getReportSubscribeConfigs(reportA, "week", "0 0 9 ? * 3", "").size());

        // cancelling keeps what another subscription still uses
        ReportSubscribeConfigBo third = subscribe(reportA, user3, CRON, CRON_LAST);
        // third shares first's plan and job. Cancelling first deletes its record and sets its stop
        // flag but keeps both.
        service.cancelSubscribe(first);
        assertNull(service.getReportSubscribeConfig(reportA, user1));
        assertTrue(ScheduleTaskServiceHelper.isStop(ScheduleTaskServiceHelper.getStopKey(first.getId(), false)));
        assertNotNull(load("sch_schedule", third.getSchedulePlanId()));
        assertNotNull(load("sch_job", third.getScheduleJobId()));
        // Removing user3's permission on reportA cancels third. With first already gone no one
        // else uses those plans, so both are deleted.
        service.cancelSubscribeForCancelUserPerm(reportA, Collections.singletonList(user3));
        assertNull(load("sch_schedule", third.getSchedulePlanId()));
        assertNull(load("sch_schedule", third.getSchedulePlanLastId()));

        ReportSubscribeConfigBo other = subscribe(reportB, user1, CRON, null);
        // other has its own job on reportB and no last plan. Losing the report permission deletes
        // the record and the job.
        service.cancelSubscribeForCancelReportPerm(user1, Arrays.asList(reportB));
        assertNull(service.getReportSubscribeConfig(reportB, user1));
        assertNull(load("sch_job", other.getScheduleJobId()));

        // deleteSubscribe removes the remaining subscription to reportA with its plan and job, and
        // sets its stop flag.
        service.deleteSubscribe(reportA);
        assertNull(service.getReportSubscribeConfig(reportA, user2));
        assertNull(load("sch_schedule", changed.getSchedulePlanId()));
        assertNull(load("sch_job", changed.getScheduleJobId()));
        assertTrue(ScheduleTaskServiceHelper.isStop(ScheduleTaskServiceHelper.getStopKey(changed.getId(), false)));
    }

    @Test
    void failedScheduleDeletionRollsBackAndKeepsRecords() {
        long report = ReportCenterExample.createReport("rc");
        long user = ReportCenterExample.user("u4");
        ReportSubscribeConfigBo config = subscribe(report, user, CRON, null);
        // a plan outside the subscriptions still runs the job, so the job cannot be deleted
        PlanInfo foreignPlan = new PlanInfo();
        // The extra plan points at the subscription's own job.
        foreignPlan.setJobId(config.getScheduleJobId());
        new JobDispatcherProxy().createPlan(foreignPlan);

        // The delete throws KDBizException. Afterwards the plan, the subscription record and the
        // clear stop flag are all unchanged, so no part of the delete was kept.
        assertThrows(KDBizException.class, () -> service.deleteSubscribe(report));
        assertNotNull(load("sch_schedule", config.getSchedulePlanId()));
        assertNotNull(service.getReportSubscribeConfig(report, user));
        assertFalse(ScheduleTaskServiceHelper.isStop(ScheduleTaskServiceHelper.getStopKey(config.getId(), false)));
    }
}
