// Stand-in for the report-management module's report-center constants (none is read).
package kd.hr.hrptmc.common.constant.center;

public interface ReportCenterConstants {
}
