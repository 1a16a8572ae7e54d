// Stand-in for the report-management module's query result: the rows of one report query page.
package kd.hr.hrptmc.business.repcalculate.model;

import java.util.ArrayList;
import java.util.List;

public class ReportResult {

    private final List<CalResult> calResultList;

    public ReportResult(List<CalResult> calResultList) {
        this.calResultList = new ArrayList<>(calResultList);
    }

    public List<CalResult> getCalResultList() {
        return calResultList;
    }
}
