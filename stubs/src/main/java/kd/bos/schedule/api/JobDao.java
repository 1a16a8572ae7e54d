// Stand-in for the host scheduler: deletes jobs, kept as rows of sch_job.
package kd.bos.schedule.api;

import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

public class JobDao {

    private final HRBaseServiceHelper jobHelper = new HRBaseServiceHelper("sch_job");
    private final HRBaseServiceHelper planHelper = new HRBaseServiceHelper("sch_schedule");

    /**
     * A job that a plan still refers to cannot be deleted. Deleting a job that does not exist
     * does nothing.
     */
    public void delete(String jobId) {
        if (HRStringUtils.isEmpty(jobId) || !jobHelper.isExists(jobId)) {
            return;
        }
        QFilter[] planFilters = new QFilter[]{new QFilter("job", "=", jobId)};
        if (planHelper.isExists(planFilters)) {
            throw new KDBizException("The job " + jobId + " is still used by a schedule plan and cannot be deleted.");
        }
        jobHelper.deleteOne(jobId);
    }
}
