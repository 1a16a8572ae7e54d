/*
 * Mutable holder that pairs one report id with the two stores to be compared against each other
 * and the key of the comparison log; it carries data only, with no checks, so any field may be
 * null.
 */
package kd.hr.hrptc.common.model.datamerge;

/**
 * 比对数据分组：同一报表下两个待比对的存储，及比对日志主键
 */
public class CompDataGroupBo {

    private Long reportId;
    private String dataAStore;
    private String dataBStore;
    private Long pk;

    public Long getReportId() {
        return reportId;
    }

    public void setReportId(Long reportId) {
        this.reportId = reportId;
    }

    public String getDataAStore() {
        return dataAStore;
    }

    public void setDataAStore(String dataAStore) {
        this.dataAStore = dataAStore;
    }

    public String getDataBStore() {
        return dataBStore;
    }

    public void setDataBStore(String dataBStore) {
        this.dataBStore = dataBStore;
    }

    public Long getPk() {
        return pk;
    }

    public void setPk(Long pk) {
        this.pk = pk;
    }
}
