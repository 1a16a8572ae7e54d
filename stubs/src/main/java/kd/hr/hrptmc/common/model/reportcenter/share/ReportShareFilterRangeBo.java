// Stand-in for the report-management module's share filter range: one field-value filter of a report share.
package kd.hr.hrptmc.common.model.reportcenter.share;

public class ReportShareFilterRangeBo {

    private String fieldAlias;
    private String filterType;
    private String filterRange;
    private String filterDefault;
    private String dateFilterType;
    private String dateFilterText;
    private String filterStartDateDefault;
    private String filterEndDateDefault;
    private String opt;
    private Long userDisplayScheme;
    private Boolean containSub;

    public String getFieldAlias() {
        return fieldAlias;
    }

    public void setFieldAlias(String fieldAlias) {
        this.fieldAlias = fieldAlias;
    }

    public String getFilterType() {
        return filterType;
    }

    public void setFilterType(String filterType) {
        this.filterType = filterType;
    }

    public String getFilterRange() {
        return filterRange;
    }

    public void setFilterRange(String filterRange) {
        this.filterRange = filterRange;
    }

    public String getFilterDefault() {
        return filterDefault;
    }

    public void setFilterDefault(String filterDefault) {
        this.filterDefault = filterDefault;
    }

    public String getDateFilterType() {
        return dateFilterType;
    }

    public void setDateFilterType(String dateFilterType) {
        this.dateFilterType = dateFilterType;
    }

    public String getDateFilterText() {
        return dateFilterText;
    }

    public void setDateFilterText(String dateFilterText) {
        this.dateFilterText = dateFilterText;
    }

    public String getFilterStartDateDefault() {
        return filterStartDateDefault;
    }

    public void setFilterStartDateDefault(String filterStartDateDefault) {
        this.filterStartDateDefault = filterStartDateDefault;
    }

    public String getFilterEndDateDefault() {
        return filterEndDateDefault;
    }

    public void setFilterEndDateDefault(String filterEndDateDefault) {
        this.filterEndDateDefault = filterEndDateDefault;
    }

    public String getOpt() {
        return opt;
    }

    public void setOpt(String opt) {
        this.opt = opt;
    }

    public Long getUserDisplayScheme() {
        return userDisplayScheme;
    }

    public void setUserDisplayScheme(Long userDisplayScheme) {
        this.userDisplayScheme = userDisplayScheme;
    }

    public Boolean getContainSub() {
        return containSub;
    }

    public void setContainSub(Boolean containSub) {
        this.containSub = containSub;
    }
}
