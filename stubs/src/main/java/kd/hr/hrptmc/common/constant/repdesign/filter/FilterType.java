// Stand-in for the report-management module's filter types, as stored in a share filter range's "filtertype".
package kd.hr.hrptmc.common.constant.repdesign.filter;

public enum FilterType {

    ADMIN_ORG("adminorg"),
    BASE_DATA_ENUM("basedataenum"),
    BASE_DATA("basedata"),
    HIS_BASE_DATA("hisbasedata");

    private final String value;

    FilterType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
