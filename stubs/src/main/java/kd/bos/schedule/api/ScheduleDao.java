// Stand-in for the host scheduler: reads and deletes plans, kept as rows of sch_schedule.
package kd.bos.schedule.api;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

public class ScheduleDao {

    private final HRBaseServiceHelper planHelper = new HRBaseServiceHelper("sch_schedule");

    public boolean existed(String planId) {
        return HRStringUtils.isNotEmpty(planId) && planHelper.isExists(planId);
    }

    /**
     * Deleting a plan that does not exist does nothing: a plan shared by several records may be
     * released more than once.
     */
    public void delete(String planId) {
        if (existed(planId)) {
            planHelper.deleteOne(planId);
        }
    }
}
