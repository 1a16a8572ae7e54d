/*
 * Checks the clear task and the user clear against real reports and the search store. Logged
 * indexes are dropped once older than the cutoff, expired indexes only once no record points at
 * them, a detail merge leads to dropping only the merged run, and a user clear drops an index with
 * its base data once its last record lets go. The helpers backdate rows through createtime and
 * call the task with or without a beforeday value.
 */
package kd.hr.hrptc.business.datamerge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hrptc.business.task.DataCompareTask;
import kd.hr.hrptc.business.task.EsDataClearTask;
import kd.hr.hrptc.example.ReportCenterExample;
import kd.hr.hrptmc.business.center.es.RptCenterEsStorage;

class EsDataClearTest {

    private static final HRBaseServiceHelper MY_SUBSCRIBE = new HRBaseServiceHelper("hrptmc_mysubscribe");
    private static final HRBaseServiceHelper MOD_LOG = new HRBaseServiceHelper("hrptmc_esidxmodlog");
    private static final HRBaseServiceHelper ES_INDEX = new HRBaseServiceHelper("hrptmc_esindex");
    private final RptCenterEsStorage store = new RptCenterEsStorage();

    private static DynamicObject[] records(long reportId) {
        return MY_SUBSCRIBE.loadDynamicObjectArray(new QFilter[]{new QFilter("report", "=", reportId)});
    }

    private static void age(HRBaseServiceHelper helper, DynamicObject row, int days) {
        // Backdates createtime by the given days, placing rows on either side of the clear task's
        // cutoff.
        row.set("createtime", HRDateTimeUtils.addDays(-days, new java.util.Date()));
        helper.updateOne(row);
    }

    private static void clear(String beforeday) {
        Map<String, Object> params = new HashMap<>();
        // Null omits beforeday entirely, so the task falls back to its default.
        if (beforeday != null) {
            params.put("beforeday", beforeday);
        }
        new EsDataClearTask().execute(RequestContext.get(), params);
    }

    @Test
    void clearTaskDropsOnlyUnusedIndexesOlderThanTheCutoff() throws Exception {
        long reportId = ReportCenterExample.createReport("ca");
        String jobId = ReportCenterExample.subscribe(reportId, ReportCenterExample.user("c1"), "ca").getScheduleJobId();
        ReportCenterExample.runJob(jobId);
        String first = records(reportId)[0].getString("esindex");
        ReportCenterExample.runJob(jobId);
        new DataCompareTask().execute(RequestContext.get(), new HashMap<>());
        String kept = records(reportId)[0].getString("esindex");
        DynamicObject baseDataLog = MOD_LOG.loadDynamicObject(new QFilter[]{new QFilter("esidx", "=", first), new QFilter("modifytype", "=", "basedata")});
        DynamicObject detailLog = MOD_LOG.loadDynamicObject(new QFilter[]{new QFilter("esidx", "=", first), new QFilter("modifytype", "=", "detail")});
        // Forty days lands past the default cutoff and two days within it, as the next two clears
        // show.
        age(MOD_LOG, baseDataLog, 40);
        age(MOD_LOG, detailLog, 2);

        // A non-numeric beforeday acts like the default: the 40-day base-data log is cleared and
        // the 2-day detail log is not.
        clear("x");
        assertFalse(store.isIndexExist(first + "_basedata"));
        assertTrue(MOD_LOG.loadSingle(baseDataLog.getPkValue()).getBoolean("dataclear"));
        assertNotNull(MOD_LOG.loadSingle(baseDataLog.getPkValue()).getDate("deldate"));
        assertTrue(store.isIndexExist(first));
        assertFalse(MOD_LOG.loadSingle(detailLog.getPkValue()).getBoolean("dataclear"));

        // With "0" the 2-day detail log is cleared too, while the index in use and its base data
        // stay.
        clear("0");
        assertFalse(store.isIndexExist(first));
        assertTrue(MOD_LOG.loadSingle(detailLog.getPkValue()).getBoolean("dataclear"));
        assertTrue(store.isIndexExist(kept));
        assertTrue(store.isIndexExist(kept + "_basedata"));

        // an expired index goes with its base data, unless a record still points at it
        DynamicObject keptRow = ES_INDEX.loadSingle(kept);
        // Status "2" marks the index as expired here; once it is dropped the status becomes "1".
        keptRow.set("status", "2");
        age(ES_INDEX, keptRow, 40);
        // Records still point at kept, so nothing is dropped and the status stays "2".
        clear(null);
        assertTrue(store.isIndexExist(kept));
        assertEquals("2", ES_INDEX.loadSingle(kept).getString("status"));
        // Clearing every record's reference leaves the expired index unused.
        for (DynamicObject record : records(reportId)) {
            record.set("esindex", null);
            MY_SUBSCRIBE.updateOne(record);
        }
        clear(null);
        assertFalse(store.isIndexExist(kept));
        assertFalse(store.isIndexExist(kept + "_basedata"));
        assertEquals("1", ES_INDEX.loadSingle(kept).getString("status"));
    }

    private static String run(String jobId, String number) throws Exception {
        // Compares the report's index rows before and after the run; each run is expected to add
        // exactly one index, shared by both users.
        Set<String> before = indexes(number);
        ReportCenterExample.runJob(jobId);
        Set<String> created = indexes(number);
        created.removeAll(before);
        assertEquals(1, created.size());
        return created.iterator().next();
    }

    private static Set<String> indexes(String number) {
        // Index ids follow hr_tenant_subscribe_ plus the report number and an underscore, so a
        // like filter finds one report's runs.
        return Arrays.stream(ES_INDEX.queryOriginalArray("id", new QFilter[]{new QFilter("id", "like", "hr_tenant_subscribe_" + number + "_%")}))
                .map(row -> row.getString("id")).collect(Collectors.toSet());
    }

    @Test
    void detailMergeKeepsEachRunOnItsOwnBaseDataAndTheClearTaskDropsOnlyTheMergedRun() throws Exception {
        long reportId = ReportCenterExample.createReport("cc");
        ReportCenterExample.subscribe(reportId, ReportCenterExample.user("c4"), "cc");
        String jobId = ReportCenterExample.subscribe(reportId, ReportCenterExample.user("c5"), "cc").getScheduleJobId();
        String first = run(jobId, "cc");
        String second = run(jobId, "cc");
        // A new department with no employees leaves the detail rows unchanged but changes run 3's
        // base data.
        ReportCenterExample.save("bos_org", "number", "cc_D3", "name", ReportCenterExample.names("财务部", "Finance"));
        String third = run(jobId, "cc");
        new DataCompareTask().execute(RequestContext.get(), new HashMap<>());
        // the three detail indexes are equal, but run 3's base data differs: runs 1 and 2 end on run 2's index
        assertEquals(new HashSet<>(Arrays.asList(second, third)), Arrays.stream(records(reportId)).map(record -> record.getString("esindex")).collect(Collectors.toSet()));
        // Because base data differs, run 2 stays on its own base-data index instead of moving to
        // the newest one.
        assertEquals(second + "_basedata", ES_INDEX.loadSingle(second).getString("basedataesindex"));
        DynamicObject[] detailLogs = MOD_LOG.loadDynamicObjectArray(new QFilter[]{new QFilter("modifytype", "=", "detail"),
                new QFilter("esidx", "like", "hr_tenant_subscribe_cc_%")});
        // Only run 1 was merged, so there is one detail change log: from first, with run 2's base
        // data and index as the replacement.
        assertEquals(1, detailLogs.length);
        assertEquals(Arrays.asList(first, second + "_basedata", second), Arrays.asList(detailLogs[0].getString("esidx"),
                detailLogs[0].getString("bdidx"), detailLogs[0].getString("replaceidx")));
        for (DynamicObject log : MOD_LOG.loadDynamicObjectArray(new QFilter[]{new QFilter("esidx", "like", "hr_tenant_subscribe_cc_%")})) {
            // Every log is two days old: within the default cutoff but past a beforeday of 0.
            age(MOD_LOG, log, 2);
        }

        // Only run 1's index and its base data go; runs 2 and 3 keep theirs.
        clear("0");
        assertFalse(store.isIndexExist(first + "_basedata"));
        assertFalse(store.isIndexExist(first));
        assertTrue(store.isIndexExist(second));
        assertTrue(store.isIndexExist(second + "_basedata"));
        assertTrue(store.isIndexExist(third));
        assertTrue(store.isIndexExist(third + "_basedata"));
    }

    @Test
    void userClearDropsAnIndexOnceNoRecordUsesIt() throws Exception {
        long reportId = ReportCenterExample.createReport("cb");
        ReportCenterExample.subscribe(reportId, ReportCenterExample.user("c2"), "cb");
        ReportCenterExample.runJob(ReportCenterExample.subscribe(reportId, ReportCenterExample.user("c3"), "cb").getScheduleJobId());
        DynamicObject[] records = records(reportId);
        String index = records[0].getString("esindex");

        // Clears one of the two records: its reference is removed and logged, but the other record
        // still uses the index, so the index stays.
        SubscribeDataClearService.doClear(EsIdxRefConfigEnum.SUBSCRIBE, Collections.singletonMap(records[0].getLong("id"), index));
        DynamicObject cleared = MY_SUBSCRIBE.loadSingle(records[0].getPkValue());
        assertNull(cleared.getDynamicObject("esindex"));
        // The cleared record's errormsg carries a "clear;" prefix.
        assertTrue(cleared.getString("errormsg").startsWith("clear;"));
        assertEquals(1, new HRBaseServiceHelper("hrptmc_esrefmodlog").queryOriginalArray("id", new QFilter[]{
                new QFilter("entitypk", "=", records[0].getLong("id")), new QFilter("oldesidx", "=", index)}).length);
        assertTrue(store.isIndexExist(index));
        assertNotNull(ES_INDEX.loadSingle(index));

        // The last record lets go, so the index row, the stored index and its base data are
        // dropped, with a "delete" change log marked cleared.
        SubscribeDataClearService.doClear(EsIdxRefConfigEnum.SUBSCRIBE, Collections.singletonMap(records[1].getLong("id"), index));
        assertNull(ES_INDEX.loadSingle(index));
        assertFalse(store.isIndexExist(index));
        assertFalse(store.isIndexExist(index + "_basedata"));
        assertTrue(MOD_LOG.loadDynamicObject(new QFilter[]{new QFilter("esidx", "=", index), new QFilter("modifytype", "=", "delete")})
                .getBoolean("dataclear"));
    }
}
