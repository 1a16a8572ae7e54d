// Stand-in for the report-management module's calculated row: one detail row of a report query.
package kd.hr.hrptmc.business.repcalculate.model;

import kd.bos.algo.Row;

public class CalResult {

    private final Row rowData;

    public CalResult(Row rowData) {
        this.rowData = rowData;
    }

    public Row getRowData() {
        return rowData;
    }
}
