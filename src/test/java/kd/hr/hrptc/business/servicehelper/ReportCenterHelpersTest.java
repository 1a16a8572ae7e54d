/*
 * Exercises the report-center service helpers against freshly saved rows. It covers report lookups
 * by center and group id, ES index and mapping rows saved and read back, subscription records, the
 * running-task query, allocation-permission deletes, dimension-map lookups and the dimension-map
 * reference check. Rows come from ReportCenterExample.save and createReport, and each assertion
 * compares helper results with the ids just saved. Unknown ids such as -1 make the single and list
 * lookups return null rather than an empty result.
 */
package kd.hr.hrptc.business.servicehelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrptc.business.util.RptDimMapUtil;
import kd.hr.hrptc.example.ReportCenterExample;

class ReportCenterHelpersTest {

    /**
     * Finds the analysis-object query field with this path through queryOriginalOne and reads its
     * id directly, so the path must exist in the seeded data or the getLong call fails.
     */
    private static long queryField(String path) {
        return new HRBaseServiceHelper("hrptmc_anobjqueryfield").queryOriginalOne("id", new QFilter("fieldpath", "=", path)).getLong("id");
    }

    @Test
    void reportCenterRowsAndIndexes() {
        long reportId = ReportCenterExample.createReport("ga");
        long group = ReportCenterExample.save("hrptmc_reportgroup", "number", "g1");
        long center = ReportCenterExample.save("hrptc_reportcenter", "reportmanage", reportId, "reportgroup", group);
        assertEquals(reportId, ReportCenterServiceHelper.getRptId(center));
        // -1 matches no center row, so the lookup gives null rather than 0.
        assertNull(ReportCenterServiceHelper.getRptId(-1L));
        assertEquals(Collections.singletonList(reportId), ReportCenterServiceHelper.getRptIdsByGroupIds(Collections.singletonList(group)));
        // An unknown group id gives null, not an empty list.
        assertNull(ReportCenterServiceHelper.getRptIdsByGroupIds(Collections.singletonList(-1L)));

        // The nanoTime suffix gives each run its own index id, so repeated runs do not collide on
        // an existing row.
        String index = "hr_helper_" + System.nanoTime();
        DynamicObject indexRow = ReportCenterServiceHelper.ES_INDEX_HELPER.generateEmptyDynamicObject();
        indexRow.set("id", index);
        indexRow.set("status", "0");
        ReportCenterServiceHelper.saveEsIndex(indexRow);
        assertEquals("0", ReportCenterServiceHelper.queryEsIndex(index).getString("status"));
        DynamicObjectCollection mappings = new DynamicObjectCollection();
        for (String alias : Arrays.asList("name", "dept.name")) {
            DynamicObject mapping = ReportCenterServiceHelper.ES_MAPPINGS_HELPER.generateEmptyDynamicObject();
            mapping.set("esindex", index);
            mapping.set("numberalias", alias);
            mappings.add(mapping);
        }
        ReportCenterServiceHelper.saveEsMappings(mappings);
        // One mapping row was saved per alias, so two come back for this index.
        assertEquals(2, ReportCenterServiceHelper.getEsMappings(index).length);

        long record = ReportCenterExample.save("hrptmc_subscriberecord", "report", reportId, "cycle", "day");
        assertEquals("day", ReportCenterServiceHelper.queryRECORD(record).getString("cycle"));
        // Three tasks are saved with status 0, 5 and 3. getRunningTasks returns only the first
        // two, in save order, so a status 3 row is not in the running list.
        long waiting = ReportCenterExample.save("hrptmc_mysubscribe", "report", reportId, "runstatus", "0");
        long retrying = ReportCenterExample.save("hrptmc_mysubscribe", "report", reportId, "runstatus", "5");
        ReportCenterExample.save("hrptmc_mysubscribe", "report", reportId, "runstatus", "3");
        DynamicObject[] running = ReportCenterServiceHelper.getRunningTasks();
        assertEquals(Arrays.asList(waiting, retrying), Arrays.stream(running).map(task -> task.getLong("id")).collect(Collectors.toList()));
        // Each returned task is set to 3 and saved through saveTasks. The running list is then
        // empty, which shows saveTasks persists the changed status.
        for (DynamicObject task : running) {
            task.set("runstatus", "3");
        }
        ReportCenterServiceHelper.saveTasks(running);
        assertEquals(0, ReportCenterServiceHelper.getRunningTasks().length);
    }

    @Test
    void permissionAndDimensionMaps() {
        long reportId = ReportCenterExample.createReport("gb");
        long other = ReportCenterExample.createReport("gc");
        // Each report gets one permission row. Deleting by one report id leaves the other row,
        // which is then removed through the list form.
        ReportCenterExample.save("hrptc_rptalocperm", "rptmanage", reportId);
        ReportCenterExample.save("hrptc_rptalocperm", "rptmanage", other);
        assertEquals(reportId, RptAlocPermServiceHelper.getAlocPermDy(reportId).getLong("rptmanage"));
        RptAlocPermServiceHelper.deleteByRptId(reportId);
        assertNull(RptAlocPermServiceHelper.getAlocPermDy(reportId));
        RptAlocPermServiceHelper.deleteByRptIds(Collections.singletonList(other));
        assertNull(RptAlocPermServiceHelper.getAlocPermDy(other));

        HRBaseServiceHelper dimMaps = new HRBaseServiceHelper("hrptc_rptdimmap");
        DynamicObject dimMap = dimMaps.generateEmptyDynamicObject();
        dimMap.set("rptmanage", reportId);
        DynamicObjectCollection entries = dimMap.getDynamicObjectCollection("entryentity");
        // Entry rows are built from the collection's own row type so they can be added to
        // entryentity.
        DynamicObject entry = new DynamicObject(entries.getDynamicObjectType());
        entry.set("aoqfield", queryField("dept.name"));
        entry.set("ismust", true);
        entries.add(entry);
        dimMaps.saveOne(dimMap);
        long dimMapId = dimMap.getLong("id");
        // isRptExists leaves out the dimension map whose id is passed. With -1 the new map counts
        // as using the report; with its own id it does not.
        assertTrue(RptDimMapServiceHelper.isRptExists(-1L, reportId));
        assertFalse(RptDimMapServiceHelper.isRptExists(dimMapId, reportId));
        assertTrue(RptDimMapServiceHelper.getAllRpt().contains(reportId));
        assertEquals(reportId, RptDimMapServiceHelper.getRptId(dimMapId));
        assertEquals(Collections.singletonList(reportId), RptDimMapServiceHelper.getRptIds(Collections.singletonList(dimMapId)));
        // The entry was saved with a plain field id and reads back as a query-field object whose
        // fieldpath is dept.name.
        DynamicObject read = RptDimMapServiceHelper.getRptDimByRptId(reportId).getDynamicObjectCollection("entryentity").get(0);
        assertEquals("dept.name", read.getDynamicObject("aoqfield").getString("fieldpath"));
        assertTrue(read.getBoolean("ismust"));

        // checkDimMapRef becomes true only after an hrptc_rptpermdata row links the report to the
        // gender field. It stays false for the other report, which has no such row.
        List<Long> fields = Collections.singletonList(queryField("gender"));
        assertFalse(RptDimMapUtil.checkDimMapRef(reportId, fields));
        ReportCenterExample.save("hrptc_rptpermdata", "report", reportId, "queryfield", fields.get(0));
        assertTrue(RptDimMapUtil.checkDimMapRef(reportId, fields));
        assertFalse(RptDimMapUtil.checkDimMapRef(other, fields));
    }
}
