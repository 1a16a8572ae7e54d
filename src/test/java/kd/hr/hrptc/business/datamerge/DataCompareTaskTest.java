/*
 * Checks the compare task and the detail merge behind it on real reports. Equal runs of a
 * subscription end on one index with every reference move logged, a missing index yields a failed
 * log entry, and a merge that would delete an index still referenced, or one without a change log,
 * is refused and rolled back. The helpers read the distinct indexes of a report's subscription
 * records and the compare log as sorted strings, so the assertions do not depend on row order.
 */
package kd.hr.hrptc.business.datamerge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrptc.business.task.DataCompareTask;
import kd.hr.hrptc.common.model.datamerge.EsIdxModifyBo;
import kd.hr.hrptc.example.ReportCenterExample;
import kd.hr.hrptmc.business.center.es.RptCenterEsStorage;

class DataCompareTaskTest {

    private static final HRBaseServiceHelper MY_SUBSCRIBE = new HRBaseServiceHelper("hrptmc_mysubscribe");
    private static final HRBaseServiceHelper COMP_LOG = new HRBaseServiceHelper("hrptmc_datacomplog");
    private static final HRBaseServiceHelper MOD_LOG = new HRBaseServiceHelper("hrptmc_esidxmodlog");
    private static final HRBaseServiceHelper ES_INDEX = new HRBaseServiceHelper("hrptmc_esindex");

    /**
     * Runs the report's subscription of two users and returns the new index.
     */
    private static String run(String jobId, long reportId, Set<String> before) throws Exception {
        ReportCenterExample.runJob(jobId);
        // The new index is the one not seen before; findFirst().get() throws
        // NoSuchElementException if the run produced none.
        return indexes(reportId).stream().filter(index -> !before.contains(index)).findFirst().get();
    }

    private static Set<String> indexes(long reportId) {
        // Collected into a set, so the two users of one run count once.
        return Arrays.stream(MY_SUBSCRIBE.queryOriginalArray("esindex", new QFilter[]{new QFilter("report", "=", reportId)}))
                .map(row -> row.getString("esindex")).collect(Collectors.toSet());
    }

    private static List<String> compared(long reportId) {
        // Sorted so the result can be matched against a fixed expected list whatever order the
        // rows come back in.
        return Arrays.stream(COMP_LOG.queryOriginalArray("datatype, comprst, dealstatus", new QFilter[]{new QFilter("reportid", "=", reportId)}))
                .map(row -> row.getString("datatype") + " " + row.getString("comprst") + " " + row.getString("dealstatus"))
                .sorted().collect(Collectors.toList());
    }

    @Test
    void equalRunsEndOnTheNewestIndex() throws Exception {
        long reportId = ReportCenterExample.createReport("ma");
        ReportCenterExample.subscribe(reportId, ReportCenterExample.user("m1"), "ma");
        String jobId = ReportCenterExample.subscribe(reportId, ReportCenterExample.user("m2"), "ma").getScheduleJobId();
        Set<String> seen = new HashSet<>();
        String first = run(jobId, reportId, seen);
        seen.add(first);
        String second = run(jobId, reportId, seen);
        seen.add(second);
        DynamicObject bob = new HRBaseServiceHelper("hrpi_emp").loadDynamicObject(new QFilter[]{new QFilter("number", "=", "ma_E2")});
        bob.set("name", "Robert");
        new HRBaseServiceHelper("hrpi_emp").saveOne(bob);
        // Renaming Bob makes run 3's detail data differ from runs 1 and 2, which stay equal.
        String changed = run(jobId, reportId, seen);

        new DataCompareTask().execute(RequestContext.get(), new HashMap<>());
        // Six entries: three base-data comparisons, all the same, and three detail comparisons, of
        // which only one, runs 1 and 2, is the same.
        assertEquals(Arrays.asList("basedata same finish", "basedata same finish", "basedata same finish",
                "detail diff finish", "detail diff finish", "detail same finish"), compared(reportId));
        // Run 1's records were moved onto run 2's equal index, so only two indexes remain in use.
        assertEquals(new HashSet<>(Arrays.asList(second, changed)), indexes(reportId));
        assertNull(ES_INDEX.loadSingle(first));
        // Base data is equal across all runs, so run 2's index now points at the newest base-data
        // index.
        assertEquals(changed + "_basedata", ES_INDEX.loadSingle(second).getString("basedataesindex"));
        assertEquals(1, MOD_LOG.queryOriginalArray("id", new QFilter[]{new QFilter("esidx", "=", first),
                new QFilter("modifytype", "=", "detail"), new QFilter("replaceidx", "=", second)}).length);
        // Two reference moves, one per user record of run 1.
        assertEquals(2, new HRBaseServiceHelper("hrptmc_esrefmodlog").queryOriginalArray("id", new QFilter[]{
                new QFilter("oldesidx", "=", first), new QFilter("nowesidx", "=", second)}).length);
        // the old index stays in the store until the clear task drops it
        assertTrue(new RptCenterEsStorage().isIndexExist(first));

        // A second pass leaves the log at six entries.
        new DataCompareTask().execute(RequestContext.get(), new HashMap<>());
        assertEquals(6, compared(reportId).size());
    }

    @Test
    void missingIndexIsLoggedAsFailed() {
        DataCompareAbstract compare = DataCompareFactory.getDataCompareService("ES");
        // Both indexes are absent from the store; the call does not throw but records the failure
        // in the log.
        compare.doCompare("hr_missing_a", "hr_missing_b", 1L, "detail");
        DynamicObject log = COMP_LOG.queryOne(new QFilter[]{new QFilter("dataa", "=", "hr_missing_a")});
        assertEquals("fail", log.getString("comprst"));
        assertEquals("finish", log.getString("dealstatus"));
        assertTrue(log.getString("expmsg").contains("hr_missing_aindex not exists"));
        // Comparing an index with itself is refused with KDBizException.
        assertThrows(KDBizException.class, () -> new EsDataMrService().indexEquals("same", "same"));
    }

    @Test
    void deleteIsRefusedWhileReferencedOrUnlogged() {
        // nanoTime keeps the index name unique across test runs.
        String index = "hr_check_" + System.nanoTime();
        DynamicObject indexRow = ES_INDEX.generateEmptyDynamicObject();
        indexRow.set("id", index);
        indexRow.set("status", "0");
        ES_INDEX.saveOne(indexRow);
        // A record pointing at the index keeps it referenced.
        long record = ReportCenterExample.save("hrptmc_mysubscribe", "esindex", index);
        DetailDataMergeService merge = new DetailDataMergeService() {
            @Override
            protected List<EsIdxModifyBo> assembleModifyEsIdxList(List<List<String>> sortGroupList) {
                // a blank target moves no reference
                return Collections.singletonList(new EsIdxModifyBo(index, " ", " ", "detail"));
            }
        };
        // The merge tries to delete an index that a record still references, and throws.
        assertThrows(KDBizException.class, merge::doMerge);
        // rolled back: no change log, the reference and the index row stay
        assertEquals(0, MOD_LOG.queryOriginalArray("id", new QFilter[]{new QFilter("esidx", "=", index)}).length);
        assertEquals(index, MY_SUBSCRIBE.loadSingle(record).getString("esindex"));
        assertNotNull(ES_INDEX.loadSingle(index));

        MY_SUBSCRIBE.deleteOne(record);
        // With no change log for this index the delete is refused, even though no record
        // references it any longer.
        KDBizException unlogged = assertThrows(KDBizException.class,
                () -> merge.doOperation(Collections.singletonList(new EsIdxModifyBo(index, " ", "hr_other", "detail"))));
        assertEquals("es modifylog lost", unlogged.getMessage());
        assertFalse(ES_INDEX.loadSingle(index) == null);
    }
}
