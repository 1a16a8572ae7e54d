/*
 * Mutable bean for one user's subscription to one report: the schedule cycle, current and previous
 * cron expressions, the plan and job ids it runs under, and its run status. It has no behaviour of
 * its own, so every field may be null until set.
 */
package kd.hr.hrptc.common.model.subscribe;

/**
 * 报表订阅配置
 */
public class ReportSubscribeConfigBo {

    private Long id;
    private Long reportId;
    private String reportNumber;
    private Long reportGroupId;
    private Long userId;
    /**
     * The example always stores "week" here.
     */
    private String cycle;
    /**
     * The example's default "0 0 8 ? * 2" is a Quartz-style cron: second 0, minute 0, hour 8, any
     * day of month, every month, day-of-week 2.
     */
    private String cronExpr;
    /**
     * The example passes null here and looks up a job by report, cycle and both cron strings, so
     * subscribers with the same pair end on one job.
     */
    private String lastCronExpr;
    private String schedulePlanId;
    private String schedulePlanLastId;
    /**
     * Several configs can hold the same job id: in the example both users of one report share a
     * job while each gets a plan of its own.
     */
    private String scheduleJobId;
    private String runStatus;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getReportId() {
        return reportId;
    }

    public void setReportId(Long reportId) {
        this.reportId = reportId;
    }

    public String getReportNumber() {
        return reportNumber;
    }

    public void setReportNumber(String reportNumber) {
        this.reportNumber = reportNumber;
    }

    public Long getReportGroupId() {
        return reportGroupId;
    }

    public void setReportGroupId(Long reportGroupId) {
        this.reportGroupId = reportGroupId;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getCycle() {
        return cycle;
    }

    public void setCycle(String cycle) {
        this.cycle = cycle;
    }

    public String getCronExpr() {
        return cronExpr;
    }

    public void setCronExpr(String cronExpr) {
        this.cronExpr = cronExpr;
    }

    public String getLastCronExpr() {
        return lastCronExpr;
    }

    public void setLastCronExpr(String lastCronExpr) {
        this.lastCronExpr = lastCronExpr;
    }

    public String getSchedulePlanId() {
        return schedulePlanId;
    }

    public void setSchedulePlanId(String schedulePlanId) {
        this.schedulePlanId = schedulePlanId;
    }

    public String getSchedulePlanLastId() {
        return schedulePlanLastId;
    }

    public void setSchedulePlanLastId(String schedulePlanLastId) {
        this.schedulePlanLastId = schedulePlanLastId;
    }

    public String getScheduleJobId() {
        return scheduleJobId;
    }

    public void setScheduleJobId(String scheduleJobId) {
        this.scheduleJobId = scheduleJobId;
    }

    public String getRunStatus() {
        return runStatus;
    }

    public void setRunStatus(String runStatus) {
        this.runStatus = runStatus;
    }
}
