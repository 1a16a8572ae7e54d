// Stand-in for the host scheduler service: hands out the plan and job daos.
package kd.bos.schedule.server;

import kd.bos.schedule.api.JobDao;
import kd.bos.schedule.api.ScheduleDao;

public class ScheduleService {

    private static final ScheduleService INSTANCE = new ScheduleService();

    private final ObjectFactory objectFactory = new ObjectFactory();

    private ScheduleService() {
    }

    public static ScheduleService getInstance() {
        return INSTANCE;
    }

    public ObjectFactory getObjectFactory() {
        return objectFactory;
    }

    /**
     * Gives the daos over the scheduler's rows (sch_schedule and sch_job).
     */
    public static class ObjectFactory {

        private final ScheduleDao scheduleDao = new ScheduleDao();
        private final JobDao jobDao = new JobDao();

        public ScheduleDao getScheduleDao() {
            return scheduleDao;
        }

        public JobDao getJobDao() {
            return jobDao;
        }
    }
}
