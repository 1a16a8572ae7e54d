// Stand-in for the host scheduler: the kinds of job.
package kd.bos.schedule.api;

public enum JobType {
    BIZ
}
