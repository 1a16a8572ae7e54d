/*
 * Runs the subscription data task and checks what it stores, reading records, filters and ES
 * documents back from hrptmc_mysubscribe and the index store. When several users subscribe to one
 * report, one job run writes a single shared index with the union of rows the subscribers may see.
 * Each user's record keeps that user's own data, F7 and admin-org filters, and a companion
 * _basedata index holds the base-data values. Single-user runs through ReportSubscribeTask.execute
 * are checked against the read-back services, and stopped and failing runs are checked for status,
 * error text and index row.
 */
package kd.hr.hrptc.business.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrptc.business.servicehelper.ReportCenterServiceHelper;
import kd.hr.hrptc.business.servicehelper.ScheduleTaskServiceHelper;
import kd.hr.hrptc.business.subscribe.ReportMySubscribeService;
import kd.hr.hrptc.business.subscribe.SubscribeRecordService;
import kd.hr.hrptc.business.subscribe.SubscribeService;
import kd.hr.hrptc.common.model.subscribe.ReportMySubscribeBo;
import kd.hr.hrptc.common.model.subscribe.ReportSubscribeConfigBo;
import kd.hr.hrptc.example.ReportCenterExample;
import kd.hr.hrptmc.business.center.es.RptCenterEsStorage;

class ReportSubscribeTaskTest {

    /**
     * Holds one row per user and report run, with status, count, index and that user's filters.
     */
    private static final HRBaseServiceHelper MY_SUBSCRIBE = new HRBaseServiceHelper("hrptmc_mysubscribe");

    /**
     * Asks for up to Integer.MAX_VALUE documents with an empty field array, so the whole index
     * comes back.
     */
    static List<Map<String, Object>> documents(String index) {
        return new RptCenterEsStorage().queryListData(index, new String[0], null, null, 0, Integer.MAX_VALUE);
    }

    private static DynamicObject[] records(long reportId) {
        return MY_SUBSCRIBE.loadDynamicObjectArray(new QFilter[]{new QFilter("report", "=", reportId)});
    }

    private static DynamicObject record(long reportId, long userId) {
        return MY_SUBSCRIBE.loadDynamicObject(new QFilter[]{new QFilter("report", "=", reportId), new QFilter("user", "=", userId)});
    }

    /**
     * Calls the task directly with the ids as strings, then waits for the runs it started. Callers
     * can read the records as soon as this returns.
     */
    private static void run(long reportId, long userId) throws InterruptedException {
        Map<String, Object> params = new HashMap<>();
        params.put("reportId", String.valueOf(reportId));
        params.put("userId", String.valueOf(userId));
        new ReportSubscribeTask().execute(RequestContext.get(), params);
        ReportCenterExample.awaitRuns();
    }

    @Test
    void batchRunStoresTheRowsTheSubscribersMaySeeTogether() throws Exception {
        long first = ReportCenterExample.user("s1");
        long second = ReportCenterExample.user("s2");
        // the same two users with the limit on either one: both orders of the batch are covered
        for (String number : Arrays.asList("sa", "sb")) {
            long reportId = ReportCenterExample.createReport(number);
            // For sa the first user is limited, for sb the second, so the limited user takes
            // either place in the batch.
            long limited = "sa".equals(number) ? first : second;
            ReportCenterExample.limitToFirstDept(limited, reportId, number);
            ReportCenterExample.subscribe(reportId, first, number);
            ReportSubscribeConfigBo config = ReportCenterExample.subscribe(reportId, second, number);
            // One run of the shared job serves both subscriptions.
            ReportCenterExample.runJob(config.getScheduleJobId());

            DynamicObject[] records = records(reportId);
            assertEquals(2, records.length);
            // Both records point at the same index.
            String index = records[0].getString("esindex");
            assertTrue(index.matches("hr_tenant_subscribe_" + number + "_\\d+"), index);
            Set<String> statuses = new HashSet<>();
            for (DynamicObject record : records) {
                statuses.add(record.getString("runstatus"));
                // Both records, the limited user's included, show 3, matching the three documents
                // in the shared index.
                assertEquals(3, record.getInt("count"));
                assertEquals(index, record.getString("esindex"));
                assertTrue(record.getDate("endtime") != null);
                // The record name is the report's Chinese name plus today's date in yyyyMMdd form.
                assertEquals("员工表_" + new SimpleDateFormat("yyyyMMdd").format(new Date()),
                        record.getLocaleString("name").get("zh_CN"));
            }
            // The two records end with different statuses, 3 and 1, whichever user is limited.
            assertEquals(new HashSet<>(Arrays.asList("3", "1")), statuses);
            assertEquals(new HashSet<>(Arrays.asList("Alice", "Bob", "Carol")),
                    documents(index).stream().map(doc -> doc.get("name")).collect(Collectors.toSet()));
            // each record keeps its own user's filter
            assertTrue(record(reportId, limited).getString("dataqfilter").contains(number + "_D1"));
            // The user without a limit has a blank dataqfilter.
            assertTrue(record(reportId, limited == first ? second : first).getString("dataqfilter").trim().isEmpty());

            DynamicObject indexRow = ReportCenterServiceHelper.ES_INDEX_HELPER.loadSingle(index);
            // The index row has status 0 after the run.
            assertEquals("0", indexRow.getString("status"));
            List<Map<String, Object>> baseData = documents(index + "_basedata");
            // In the base-data index, type 0 documents hold department names and type 1 documents
            // hold gender names, read from the en_US entry of name_l.
            assertEquals(new HashSet<>(Arrays.asList("Sales", "HR")), baseData.stream().filter(doc -> "0".equals(doc.get("type")))
                    .map(doc -> ((Map<?, ?>) doc.get("name_l")).get("en_US")).collect(Collectors.toSet()));
            assertEquals(new HashSet<>(Arrays.asList("Male", "Female")), baseData.stream().filter(doc -> "1".equals(doc.get("type")))
                    .map(doc -> ((Map<?, ?>) doc.get("name_l")).get("en_US")).collect(Collectors.toSet()));
            // the base-data field selected by name also gets its number and id
            assertTrue(Arrays.stream(ReportCenterServiceHelper.getEsMappings(index)).map(row -> row.getString("fieldalias"))
                    .collect(Collectors.toSet()).containsAll(Arrays.asList("name", "dept.name", "dept.number", "dept.id", "gender")));
        }
    }

    @Test
    void batchRunOfTwoLimitedSubscribersKeepsEachOnesOwnFilters() throws Exception {
        long reportId = ReportCenterExample.createReport("se");
        // Two users are limited to different departments, each by a data permission and by a field
        // permission.
        long deptField = new HRBaseServiceHelper("hrptmc_anobjqueryfield").queryOriginalOne("id", new QFilter("fieldpath", "=", "dept.name")).getLong("id");
        Map<Long, String> deptByUser = new HashMap<>();
        deptByUser.put(ReportCenterExample.user("s7"), "se_D1");
        deptByUser.put(ReportCenterExample.user("s8"), "se_D2");
        String jobId = null;
        // Both subscriptions share one job, so the id kept from the last iteration runs both.
        for (Map.Entry<Long, String> entry : deptByUser.entrySet()) {
            ReportCenterExample.save("hrptmc_rptperm", "user", entry.getKey(), "report", reportId,
                    "datafilter", new QFilter("dept.number", "=", entry.getValue()).toSerializedString());
            ReportCenterExample.save("hrptmc_rptfieldperm", "user", entry.getKey(), "report", reportId, "queryfield", deptField,
                    "filter", new QFilter("number", "=", entry.getValue()).toSerializedString());
            jobId = ReportCenterExample.subscribe(reportId, entry.getKey(), "se").getScheduleJobId();
        }
        ReportCenterExample.runJob(jobId);

        String index = records(reportId)[0].getString("esindex");
        assertEquals(new HashSet<>(Arrays.asList("Alice", "Bob", "Carol")),
                documents(index).stream().map(doc -> doc.get("name")).collect(Collectors.toSet()));
        // Both departments reach the base-data index because each user's allowed department is
        // included.
        assertEquals(2, documents(index + "_basedata").stream().filter(doc -> "0".equals(doc.get("type"))).count());
        for (Map.Entry<Long, String> entry : deptByUser.entrySet()) {
            // Each user's dataqfilter and f7qfilter must name that user's department and not the
            // other one.
            String otherDept = "se_D1".equals(entry.getValue()) ? "se_D2" : "se_D1";
            DynamicObject record = record(reportId, entry.getKey());
            for (String filter : Arrays.asList(record.getString("dataqfilter"), record.getString("f7qfilter"))) {
                assertTrue(filter.contains(entry.getValue()), filter);
                assertFalse(filter.contains(otherDept), filter);
            }
        }
    }

    @Test
    void singleUserRunAndReadingBack() throws Exception {
        long reportId = ReportCenterExample.createReport("sc");
        long user = ReportCenterExample.user("s3");
        // The department limit and field permission leave 2 documents in the index and one
        // department in the base data.
        ReportCenterExample.limitToFirstDept(user, reportId, "sc");
        ReportCenterExample.save("hrptmc_rptfieldperm", "user", user, "report", reportId, "queryfield",
                new HRBaseServiceHelper("hrptmc_anobjqueryfield").queryOriginalOne("id", new QFilter("fieldpath", "=", "dept.name")).getLong("id"),
                "filter", new QFilter("number", "=", "sc_D1").toSerializedString());
        ReportSubscribeConfigBo config = ReportCenterExample.subscribe(reportId, user, "sc");
        run(reportId, user);

        DynamicObject record = record(reportId, user);
        assertEquals("3", record.getString("runstatus"));
        assertEquals(2, record.getInt("count"));
        String index = record.getString("esindex");
        assertEquals(2, documents(index).size());
        // the field permission limits the base data to the user's department
        assertEquals(1, documents(index + "_basedata").stream().filter(doc -> "0".equals(doc.get("type"))).count());

        // The Bo read back joins the record with its report number, its subscription config and
        // both indexes; the base-data index is the data index plus _basedata.
        ReportMySubscribeBo bo = new ReportMySubscribeService().getMySubscribeBo(record.getLong("id"));
        assertEquals("sc", bo.getReportNumber());
        assertEquals(config.getId(), bo.getSubscribeRecord().getId());
        assertEquals(index, bo.getEsIndex());
        assertEquals(index + "_basedata", bo.getBaseDataEsIndex());
        assertTrue(bo.getDataQFilter().contains("sc_D1"));
        assertTrue(new ReportMySubscribeService().getMySubscribeF7QFilters(record.getLong("id")).get("f7qfilter").contains("dept.name"));
        // The record is found with now as the third argument and not with now as the second.
        assertEquals(1, SubscribeService.getInstance().querySubData(reportId, null, new Date()).length);
        assertEquals(0, SubscribeService.getInstance().querySubData(reportId, new Date(), null).length);
        // Both grouped queries map the report id to its single data index and its single base-data
        // index.
        assertEquals(Arrays.asList(index), SubscribeService.getInstance().queryEffEsIdxGrpByRpt().get(reportId));
        assertEquals(Arrays.asList(index + "_basedata"), SubscribeService.getInstance().queryEffBdEsIdxGrpByRpt().get(reportId));
        assertTrue(SubscribeRecordService.querySubRefAllReportId().contains(reportId));
        // After the completed run, no task is left in the running list.
        assertEquals(0, ReportCenterServiceHelper.getRunningTasks().length);
    }

    @Test
    void batchRunStoresEachSubscribersAdminOrgFiltersPerStructure() throws Exception {
        // Builds a separate analysis object over hrpi_emp with two employees in different admin
        // orgs and an admin-org name field.
        long north = ReportCenterExample.save("haos_adminorghr", "number", "ao_N", "name", ReportCenterExample.names("北区", "North"));
        long south = ReportCenterExample.save("haos_adminorghr", "number", "ao_S", "name", ReportCenterExample.names("南区", "South"));
        ReportCenterExample.save("hrpi_emp", "number", "ao_E1", "name", "Dave", "adminorg", north);
        ReportCenterExample.save("hrpi_emp", "number", "ao_E2", "name", "Erin", "adminorg", south);
        long anObj = ReportCenterExample.save("hrptmc_anobj", "number", "ao", "mainentity", "hrpi_emp",
                "filter", new QFilter("number", "like", "ao_%").toSerializedString());
        ReportCenterExample.save("hrptmc_anobjqueryfield", "anobj", anObj, "fieldpath", "name");
        long field = ReportCenterExample.save("hrptmc_anobjqueryfield", "anobj", anObj, "fieldpath", "adminorg.name");
        long reportId = ReportCenterExample.save("hrptmc_reportmanage", "number", "ao",
                "name", ReportCenterExample.names("组织表", "Orgs"), "anobjid", anObj);
        long limited = ReportCenterExample.user("s5");
        long free = ReportCenterExample.user("s6");
        String northFilter = new QFilter("number", "=", "ao_N").toSerializedString();
        String southFilter = new QFilter("number", "=", "ao_S").toSerializedString();
        // The limited user has two field permissions on adminorg.name, one for structure 11 and
        // one for structure 12.
        ReportCenterExample.save("hrptmc_rptfieldperm", "user", limited, "report", reportId, "queryfield", field,
                "structid", 11L, "filter", northFilter);
        ReportCenterExample.save("hrptmc_rptfieldperm", "user", limited, "report", reportId, "queryfield", field,
                "structid", 12L, "filter", southFilter);
        ReportCenterExample.subscribe(reportId, limited, "ao");
        ReportCenterExample.runJob(ReportCenterExample.subscribe(reportId, free, "ao").getScheduleJobId());

        DynamicObject record = record(reportId, limited);
        assertEquals("3", record.getString("runstatus"));
        Map<String, Map<String, String>> expected = new HashMap<>();
        Map<String, String> structs = new HashMap<>();
        structs.put("11", northFilter);
        structs.put("12", southFilter);
        expected.put("adminorg.name", structs);
        // admorgf7qfilter is JSON that maps field alias to structure id, as a string key, to the
        // serialized filter.
        assertEquals(expected, SerializationUtils.fromJsonString(record.getString("admorgf7qfilter"), Map.class));
        // The user without field permissions gets a blank admin-org filter.
        assertTrue(record(reportId, free).getString("admorgf7qfilter").trim().isEmpty());
        // a record saved from its Bo keeps the admin-org filters
        ReportMySubscribeService service = new ReportMySubscribeService();
        ReportMySubscribeBo bo = service.getMySubscribeBo(record.getLong("id"));
        // A new id makes saveMySubscribeBo write a separate record, which is read back for the
        // comparison.
        bo.setId(ID.genLongId());
        service.saveMySubscribeBo(bo);
        assertEquals(record.getString("admorgf7qfilter"), service.getMySubscribeBo(bo.getId()).getAdminOrgF7QFilter());
    }

    @Test
    void failedAndStoppedRuns() throws Exception {
        long reportId = ReportCenterExample.createReport("sd");
        long user = ReportCenterExample.user("s4");
        ReportSubscribeConfigBo config = ReportCenterExample.subscribe(reportId, user, "sd");

        // With the stop flag set before the run, the record ends with status 4 and no index, and
        // the flag is cleared.
        ScheduleTaskServiceHelper.stop(config.getId(), false);
        run(reportId, user);
        DynamicObject stopped = record(reportId, user);
        assertEquals("4", stopped.getString("runstatus"));
        assertNull(stopped.getDynamicObject("esindex"));
        assertFalse(ScheduleTaskServiceHelper.isStop(ScheduleTaskServiceHelper.getStopKey(config.getId(), false)));
        // The stopped record is deleted so that record() below finds only the failed run's row.
        MY_SUBSCRIBE.deleteOne(stopped.getPkValue());

        DynamicObject report = new HRBaseServiceHelper("hrptmc_reportmanage").loadSingle(reportId);
        // An unparsable datafilter makes the run end with status 2, an errormsg starting with
        // "message: ", and an end time.
        report.set("datafilter", "not a filter");
        new HRBaseServiceHelper("hrptmc_reportmanage").saveOne(report);
        run(reportId, user);
        DynamicObject failed = record(reportId, user);
        assertEquals("2", failed.getString("runstatus"));
        assertTrue(failed.getString("errormsg").startsWith("message: "));
        assertTrue(failed.getDate("endtime") != null);
        // Exactly one index row matching this report's subscribe prefix has status 2 after the
        // failure.
        assertEquals(1, ReportCenterServiceHelper.ES_INDEX_HELPER.queryOriginalArray("id",
                new QFilter[]{new QFilter("id", "like", "hr_tenant_subscribe_sd_%"), new QFilter("status", "=", "2")}).length);
    }
}
