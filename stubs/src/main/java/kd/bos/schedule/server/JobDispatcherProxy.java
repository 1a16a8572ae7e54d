// Stand-in for the host scheduler: creates jobs and plans as rows of sch_job and sch_schedule.
package kd.bos.schedule.server;

import java.util.Calendar;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.PlanInfo;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

public class JobDispatcherProxy {

    private final HRBaseServiceHelper jobHelper = new HRBaseServiceHelper("sch_job");
    private final HRBaseServiceHelper planHelper = new HRBaseServiceHelper("sch_schedule");

    /**
     * Keeps the job under its own id, or a new one when it has none (written back onto jobInfo).
     * A job whose id is already taken is refused.
     */
    public String createJob(JobInfo jobInfo) {
        if (HRStringUtils.isEmpty(jobInfo.getId())) {
            jobInfo.setId(ID.genStringId());
        } else if (jobHelper.isExists(jobInfo.getId())) {
            throw new KDBizException("The schedule job " + jobInfo.getId() + " already exists.");
        }
        DynamicObject jobDy = jobHelper.generateEmptyDynamicObject();
        jobDy.set("id", jobInfo.getId());
        jobDy.set("number", jobInfo.getNumber());
        jobDy.set("name", jobInfo.getName());
        jobDy.set("appid", jobInfo.getAppId());
        jobDy.set("jobtype", jobInfo.getJobType() == null ? null : jobInfo.getJobType().name());
        jobDy.set("taskdefineid", jobInfo.getTaskDefineId());
        jobDy.set("params", jobInfo.getParams() == null ? null : SerializationUtils.toJsonString(jobInfo.getParams()));
        jobHelper.saveOne(jobDy);
        return jobInfo.getId();
    }

    /**
     * Keeps a new plan. A plan without an id gets a new one, written back onto planInfo.
     */
    public String createPlan(PlanInfo planInfo) {
        if (HRStringUtils.isEmpty(planInfo.getId())) {
            planInfo.setId(ID.genStringId());
        } else if (planHelper.isExists(planInfo.getId())) {
            throw new KDBizException("The schedule plan " + planInfo.getId() + " already exists.");
        }
        DynamicObject planDy = planHelper.generateEmptyDynamicObject();
        planDy.set("id", planInfo.getId());
        fillPlan(planDy, planInfo);
        planHelper.saveOne(planDy);
        return planInfo.getId();
    }

    /**
     * Overwrites every field of an existing plan, its job included. An unknown plan is refused.
     */
    public String updatePlan(PlanInfo planInfo) {
        DynamicObject planDy = HRStringUtils.isEmpty(planInfo.getId()) ? null : planHelper.loadSingle(planInfo.getId());
        if (planDy == null) {
            throw new KDBizException("The schedule plan " + planInfo.getId() + " does not exist.");
        }
        fillPlan(planDy, planInfo);
        planHelper.saveOne(planDy);
        return planInfo.getId();
    }

    private void fillPlan(DynamicObject planDy, PlanInfo planInfo) {
        planDy.set("number", planInfo.getNumber());
        planDy.set("name", planInfo.getName());
        planDy.set("job", HRStringUtils.isEmpty(planInfo.getJobId()) ? null : planInfo.getJobId());
        planDy.set("cronexpression", planInfo.getCronExpression());
        planDy.set("daysexp", planInfo.getDaysExp());
        planDy.set("monthsexp", planInfo.getMonthsExp());
        planDy.set("weekdaysexp", planInfo.getWeekdaysExp());
        planDy.set("repeatmode", planInfo.getRepeatMode() == null ? null : planInfo.getRepeatMode().name());
        planDy.set("starttime", toDate(planInfo.getStartTime()));
        planDy.set("endtime", toDate(planInfo.getEndTime()));
    }

    private static Date toDate(Calendar calendar) {
        return calendar == null ? null : calendar.getTime();
    }
}
