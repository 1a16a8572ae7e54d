/*
 * Drives ReportShareConfigService end to end: it saves a share Bo, waits for its data run, then
 * checks the share record, the ES documents, the notification message and the Bo read back. The
 * first test limits the sharer's department and adds two dept.name field permissions, one with a
 * structure id. It then shares query results only under an extra gender filter, so only rows
 * allowed by both the sharer's permissions and the report filter reach the index. A second share,
 * made from a subscription, reuses that index, and both shares then pass through
 * ReportShareService queries, index clearing and cancel. The second test covers a share with no
 * receivers, message channels, a run that fails on a bad report filter, and a run stopped in
 * advance.
 */
package kd.hr.hrptc.business.share;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrptc.business.servicehelper.ScheduleTaskServiceHelper;
import kd.hr.hrptc.example.ReportCenterExample;
import kd.hr.hrptmc.business.center.es.RptCenterEsStorage;
import kd.hr.hrptmc.common.constant.repdesign.filter.FilterType;
import kd.hr.hrptmc.common.model.reportcenter.share.ReportShareConfigBo;
import kd.hr.hrptmc.common.model.reportcenter.share.ReportShareFilterRangeBo;

class ReportShareTest {

    /**
     * Share records are searched by report and share source to find the id of the share just
     * saved.
     */
    private static final HRBaseServiceHelper SHARES = new HRBaseServiceHelper("hrptmc_sharerecord");
    private final ReportShareConfigService service = new ReportShareConfigService();

    /**
     * Builds a share Bo with a fixed number, a two-language name, email and sms notice types, and
     * an expiry one day (86400000 ms) ahead. The caller picks the source and the receivers.
     */
    private static ReportShareConfigBo share(long reportId, long sharer, String source, List<Long> receivers) {
        ReportShareConfigBo bo = new ReportShareConfigBo();
        bo.setReportId(reportId);
        bo.setReportNumber("number");
        bo.setReportName(ReportCenterExample.names("员工表", "Employees"));
        bo.setShareUserId(sharer);
        bo.setReceiveUsers(receivers);
        bo.setNoticeType("email,sms,");
        bo.setExpiration(new Date(System.currentTimeMillis() + 86400000L));
        bo.setShareSource(source);
        return bo;
    }

    private static ReportShareFilterRangeBo range(String alias, String type) {
        ReportShareFilterRangeBo range = new ReportShareFilterRangeBo();
        range.setFieldAlias(alias);
        range.setFilterType(type);
        // Every range uses an empty JSON array and includes sub-units.
        range.setFilterRange("[]");
        range.setContainSub(true);
        return range;
    }

    /**
     * The save call returns no id, so the record is found by report and source, and the last row
     * of the result is taken. When several shares have the same report and source, this depends on
     * the query's row order.
     */
    private static long saveAndFind(ReportShareConfigService service, ReportShareConfigBo bo, String index) {
        service.saveReportShareConfigBo(bo, index);
        DynamicObject[] rows = SHARES.queryOriginalArray("id", new QFilter[]{new QFilter("report", "=", bo.getReportId()),
                new QFilter("sharesource", "=", bo.getShareSource())});
        return rows[rows.length - 1].getLong("id");
    }

    @Test
    void reportCenterShareStoresWhatBothFiltersAllow() throws Exception {
        long reportId = ReportCenterExample.createReport("ha");
        long sharer = ReportCenterExample.user("h1");
        long receiver = ReportCenterExample.user("h2");
        long other = ReportCenterExample.user("h3");
        // Besides the department limit, the two field permissions below narrow the dept.name F7:
        // one to ha_D1, and one for structure 7 to numbers starting with ha_.
        ReportCenterExample.limitToFirstDept(sharer, reportId, "ha");
        long deptField = new HRBaseServiceHelper("hrptmc_anobjqueryfield").queryOriginalOne("id",
                new QFilter("fieldpath", "=", "dept.name")).getLong("id");
        ReportCenterExample.save("hrptmc_rptfieldperm", "user", sharer, "report", reportId, "queryfield", deptField,
                "filter", new QFilter("number", "=", "ha_D1").toSerializedString());
        ReportCenterExample.save("hrptmc_rptfieldperm", "user", sharer, "report", reportId, "queryfield", deptField,
                "structid", 7L, "filter", new QFilter("number", "like", "ha_%").toSerializedString());
        // The save runs as the sharer, so the request context's user matches the Bo's share user.
        RequestContext.get().setCurrUserId(sharer);

        // The receivers include id 1 besides the two test users. The read-back below returns only
        // receiver and other.
        ReportShareConfigBo bo = share(reportId, sharer, "ReportCenter", Arrays.asList(receiver, other, 1L));
        bo.setOnlyQueryResult(true);
        // The report filter is stored as a JSON list of serialized QFilter strings.
        bo.setReportQFilterStr(SerializationUtils.toJsonString(Collections.singletonList(
                new QFilter("gender", "=", "2").toSerializedString())));
        // Two ranges use the same alias, one of base-data type and one of admin-org type. Both are
        // read back, and the record's f7qfilter names dept.name while its admorgf7qfilter carries
        // structure id 7.
        bo.setShareFilterRangeBoList(Arrays.asList(range("dept.name", FilterType.BASE_DATA.getValue()),
                range("dept.name", FilterType.ADMIN_ORG.getValue())));
        // With a null index the share gets an index of its own, named from the report number as
        // asserted below.
        long shareId = saveAndFind(service, bo, null);

        DynamicObject done = ReportCenterExample.awaitShare(shareId);
        assertEquals("3", done.getString("runstatus"));
        String index = done.getString("esindex");
        // The share index name is hr_tenant_share_ plus the report number and digits.
        assertTrue(index.matches("hr_tenant_share_ha_\\d+"), index);
        List<Map<String, Object>> documents = new RptCenterEsStorage().queryListData(index, new String[0], null, null, 0, 100);
        // Only one document passes the department limit together with the gender filter, and the
        // record's count of 1 agrees.
        assertEquals(Collections.singletonList("Alice"), documents.stream().map(doc -> doc.get("name")).collect(Collectors.toList()));

        DynamicObject record = SHARES.loadSingle(shareId);
        // userpermfilter holds the ha_D1 field permission and reportfilter holds the gender
        // filter.
        assertEquals(1, record.getInt("count"));
        assertTrue(record.getString("userpermfilter").contains("ha_D1"));
        assertTrue(record.getString("reportfilter").contains("gender"));
        assertTrue(record.getString("f7qfilter").contains("dept.name"));
        assertTrue(record.getString("admorgf7qfilter").contains("\"7\""));
        ReportShareConfigBo back = service.getReportShareConfigBo(shareId);
        // Id 1 is not among the receivers read back; only the two test users remain.
        assertEquals(new HashSet<>(Arrays.asList(receiver, other)), new HashSet<>(back.getReceiveUsers()));
        assertEquals(2, back.getShareFilterRangeBoList().size());
        assertEquals("dept.name", back.getShareFilterRangeBoList().get(0).getFieldAlias());
        assertTrue(back.getShareFilterRangeBoList().get(0).getContainSub());
        assertEquals(index, back.getEsIndex());
        // The two-argument lookup finds the share by report and sharer.
        assertEquals(sharer, service.getReportShareConfigBo(reportId, sharer).getShareUserId());

        // The notification is found through the report id stored as its business data id. Its
        // content is the fixed text pointing to the report center, and its notify type is copied
        // unchanged from the Bo.
        DynamicObject message = new HRBaseServiceHelper("msg_message").queryOriginalArray("title, content, userids, notifytype",
                new QFilter[]{new QFilter("bizdataid", "=", reportId)})[0];
        assertEquals("请进入报表中心查看。", message.getString("content"));
        assertEquals("email,sms,", message.getString("notifytype"));
        assertTrue(message.getString("userids").contains(String.valueOf(other)));

        // a share of a subscription reuses its index and its filters, with no data run
        long mySubscribeId = ReportCenterExample.save("hrptmc_mysubscribe", "report", reportId, "user", sharer,
                "f7qfilter", "{\"dept.name\":\"x\"}", "runstatus", "3");
        // The subscription row was saved with status 3 and its own f7qfilter. The share copies
        // both and stores the index passed in.
        ReportShareConfigBo fromSubscription = share(reportId, sharer, "ReportSubscribe", Collections.singletonList(receiver));
        fromSubscription.setReportSubscribeId(mySubscribeId);
        long subscriptionShare = saveAndFind(service, fromSubscription, index);
        DynamicObject subscribed = SHARES.loadSingle(subscriptionShare);
        assertEquals("3", subscribed.getString("runstatus"));
        assertEquals(index, subscribed.getString("esindex"));
        assertEquals("{\"dept.name\":\"x\"}", subscribed.getString("f7qfilter"));

        // Two share records exist for the report. Clearing the subscription share's index removes
        // it from queryShareData and writes an errormsg beginning with clear;.
        ReportShareService shareService = ReportShareService.getInstance();
        assertEquals(2, shareService.queryShareData(reportId, null, null).length);
        assertTrue(shareService.queryShareRefAllReportId().contains(reportId));
        shareService.clearEsIdx(new HashSet<>(Collections.singletonList(subscriptionShare)));
        assertEquals(1, shareService.queryShareData(reportId, null, null).length);
        assertTrue(SHARES.loadSingle(subscriptionShare).getString("errormsg").startsWith("clear;"));
        // Cancelling sets sharestatus to cancel, which queryExpirationAndStatus reads back.
        service.cancelShare(shareId);
        assertEquals("cancel", service.queryExpirationAndStatus(shareId).getString("sharestatus"));
    }

    @Test
    void failedStoppedAndUnsentShares() throws Exception {
        long reportId = ReportCenterExample.createReport("hb");
        long sharer = ReportCenterExample.user("h4");
        RequestContext.get().setCurrUserId(sharer);
        // With an empty receiver list, sendShareMessage returns false.
        assertFalse(service.sendShareMessage(share(reportId, sharer, "ReportCenter", Collections.emptyList())));

        // Only the channel saved with enable 1 is returned, keyed by number with its name as the
        // value.
        ReportCenterExample.save("msg_channel", "number", "email", "name", "Email", "enable", "1");
        ReportCenterExample.save("msg_channel", "number", "fax", "name", "Fax", "enable", "0");
        assertEquals("Email", service.getMsgCenterEnableMsgChannels().get("email"));
        assertFalse(service.getMsgCenterEnableMsgChannels().containsKey("fax"));

        ReportShareConfigBo bo = share(reportId, sharer, "ReportCenter", Collections.singletonList(sharer));
        bo.setContent(new LocaleString("see the numbers"));
        // A report datafilter that is not a serialized filter makes the run end with status 2 and
        // an errormsg that quotes the bad text.
        DynamicObject report = new HRBaseServiceHelper("hrptmc_reportmanage").loadSingle(reportId);
        report.set("datafilter", "not a filter");
        new HRBaseServiceHelper("hrptmc_reportmanage").saveOne(report);
        long failedId = saveAndFind(service, bo, null);
        DynamicObject failed = ReportCenterExample.awaitShare(failedId);
        assertEquals("2", failed.getString("runstatus"));
        assertTrue(SHARES.loadSingle(failedId).getString("errormsg").contains("not a filter"));

        // A blank filter is saved before the direct run, so the stop flag rather than the parse
        // decides the outcome.
        report.set("datafilter", " ");
        new HRBaseServiceHelper("hrptmc_reportmanage").saveOne(report);
        DynamicObject shareDy = SHARES.loadSingle(failedId);
        // The stop flag is set before ShareReportDataStoreService runs. The record ends with
        // status 4, and isStop is false afterwards, so the flag does not stay set.
        ScheduleTaskServiceHelper.stop(failedId, true);
        new ShareReportDataStoreService(reportId, failedId, shareDy, null, null).execute();
        assertEquals("4", SHARES.loadSingle(failedId).getString("runstatus"));
        assertFalse(ScheduleTaskServiceHelper.isStop(ScheduleTaskServiceHelper.getStopKey(failedId, true)));
    }
}
