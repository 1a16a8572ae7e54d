/*
 * Mutable bean for one user's subscription run of a report. It holds who subscribed and when, the
 * run's trace id, start and end times and status, the report's id, number and name, the resulting
 * count, the search indexes holding its data and base data, the filters applied, and any error
 * text. It has no behaviour: getters and setters only read and write fields, so nothing is
 * defaulted and every field may be null.
 */
package kd.hr.hrptc.common.model.subscribe;

import java.util.Date;
import kd.bos.dataentity.entity.LocaleString;

/**
 * 我的订阅
 */
public class ReportMySubscribeBo {

    private Long id;
    /**
     * Per-language name; the example builds such values with the zh_CN and en_US keys.
     */
    private LocaleString subscribeName;
    /**
     * The subscription configuration this run belongs to, which carries the schedule ids; this
     * bean holds only what one run produced.
     */
    private ReportSubscribeConfigBo subscribeRecord;
    private Long subscribeUserId;
    private Date subscribeTime;
    private String traceId;
    /**
     * Nothing here checks that endTime falls after startTime or is set at all.
     */
    private Date startTime;
    private Date endTime;
    private String runStatus;
    private Long reportId;
    private String reportNumber;
    private String reportName;
    private String cycle;
    /**
     * Boxed Integer, so an unset count is null rather than zero, and unboxing it without a check
     * throws NullPointerException.
     */
    private Integer count;
    /**
     * In the tests a run's base-data index is named as its detail index plus "_basedata".
     */
    private String esIndex;
    private String baseDataEsIndex;
    /**
     * The data filter and the two F7 filters are kept as plain strings; nothing in this bean
     * parses or checks them.
     */
    private String dataQFilter;
    private String f7QFilter;
    private String adminOrgF7QFilter;
    /**
     * In the tests a user clear of a record leaves text starting with "clear;" in that record's
     * errormsg field.
     */
    private String errorMsg;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public LocaleString getSubscribeName() {
        return subscribeName;
    }

    public void setSubscribeName(LocaleString subscribeName) {
        this.subscribeName = subscribeName;
    }

    public ReportSubscribeConfigBo getSubscribeRecord() {
        return subscribeRecord;
    }

    public void setSubscribeRecord(ReportSubscribeConfigBo subscribeRecord) {
        this.subscribeRecord = subscribeRecord;
    }

    public Long getSubscribeUserId() {
        return subscribeUserId;
    }

    public void setSubscribeUserId(Long subscribeUserId) {
        this.subscribeUserId = subscribeUserId;
    }

    public Date getSubscribeTime() {
        return subscribeTime;
    }

    public void setSubscribeTime(Date subscribeTime) {
        this.subscribeTime = subscribeTime;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public String getRunStatus() {
        return runStatus;
    }

    public void setRunStatus(String runStatus) {
        this.runStatus = runStatus;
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

    public String getReportName() {
        return reportName;
    }

    public void setReportName(String reportName) {
        this.reportName = reportName;
    }

    public String getCycle() {
        return cycle;
    }

    public void setCycle(String cycle) {
        this.cycle = cycle;
    }

    public Integer getCount() {
        return count;
    }

    public void setCount(Integer count) {
        this.count = count;
    }

    public String getEsIndex() {
        return esIndex;
    }

    public void setEsIndex(String esIndex) {
        this.esIndex = esIndex;
    }

    public String getBaseDataEsIndex() {
        return baseDataEsIndex;
    }

    public void setBaseDataEsIndex(String baseDataEsIndex) {
        this.baseDataEsIndex = baseDataEsIndex;
    }

    public String getDataQFilter() {
        return dataQFilter;
    }

    public void setDataQFilter(String dataQFilter) {
        this.dataQFilter = dataQFilter;
    }

    public String getF7QFilter() {
        return f7QFilter;
    }

    public void setF7QFilter(String f7QFilter) {
        this.f7QFilter = f7QFilter;
    }

    public String getAdminOrgF7QFilter() {
        return adminOrgF7QFilter;
    }

    public void setAdminOrgF7QFilter(String adminOrgF7QFilter) {
        this.adminOrgF7QFilter = adminOrgF7QFilter;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }
}
