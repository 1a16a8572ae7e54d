/*
 * Persists and reads report share records. saveReportShareConfigBo turns a ReportShareConfigBo
 * into a hrptmc_sharerecord row plus hrptmc_sharefilterrange child rows, messages the receivers,
 * and stores the sharer's permission filters on the record as serialized QFilter strings. For
 * shares whose source is "ReportCenter", the saved record, the combined query filter and the
 * per-field F7 permission filters go to a ShareReportDataStoreService run on a pool thread; for
 * other sources the F7 filter strings are copied from the linked subscription.
 * buildReportShareConfigBo reverses the mapping and reattaches the filter ranges. Other methods
 * read status columns, cancel a share, list enabled message channels and rebuild the saved result
 * filter.
 */
package kd.hr.hrptc.business.share;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.MessageChannels;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.hr.hbp.business.service.labelandreport.AnalyseObjectUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrptc.business.subscribe.ReportMySubscribeService;
import kd.hr.hrptc.common.constant.share.ReportShareConstants;
import kd.hr.hrptmc.business.anobj.AnalyseObjectService;
import kd.hr.hrptmc.business.repdesign.RptPermService;
import kd.hr.hrptmc.common.constant.repdesign.filter.FilterType;
import kd.hr.hrptmc.common.model.reportcenter.share.ReportShareConfigBo;
import kd.hr.hrptmc.common.model.reportcenter.share.ReportShareFilterRangeBo;

/**
 * 报表分享配置表
 *
 */
public class ReportShareConfigService implements ReportShareConstants {

    /**
     * Main share record entity; every read, status query and save of the record itself goes
     * through this helper.
     */
    private final HRBaseServiceHelper shareConfigHelper = new HRBaseServiceHelper("hrptmc_sharerecord");

    /**
     * Child rows holding per-field value filter ranges, each linked to its share record through
     * the sharerecord field.
     */
    private final HRBaseServiceHelper shareFilterRangeHelper = new HRBaseServiceHelper("hrptmc_sharefilterrange");

    private static final Log LOGGER = LogFactory.getLog(ReportShareConfigService.class);

    /**
     * 获取分享配置BO
     *
     * @param shareConfigId 分享配置ID
     * @return 分享配置BO
     */
    public ReportShareConfigBo getReportShareConfigBo(long shareConfigId) {
        // Returns null rather than an empty BO when no record has this id.
        DynamicObject configDy = shareConfigHelper.loadSingle(shareConfigId);
        if (configDy == null) {
            return null;
        }
        return buildReportShareConfigBo(configDy);
    }


    /**
     * Finds the share record by report and sharer instead of by id, and builds the same BO;
     * returns null when nothing matches.
     */
    public ReportShareConfigBo getReportShareConfigBo(long reportId, long shareUser) {
        DynamicObject configDy = shareConfigHelper.loadDynamicObject(new QFilter[]{
                new QFilter("report", "=", reportId),
                new QFilter("shareuser", "=", shareUser)});
        if (configDy == null) {
            return null;
        }
        return buildReportShareConfigBo(configDy);
    }

    /**
     * 查询 到期时间 及 状态
     *
     * @param shareConfigId 分享配置ID
     * @return 到期时间 及 状态
     */
    public DynamicObject queryExpirationAndStatus(long shareConfigId) {
        // Reads only these columns as original values, enough to check expiry and state without
        // building the full BO or loading filter ranges.
        return shareConfigHelper.queryOriginalOne("expiration, sharestatus, sharesource, runstatus",
                new QFilter[]{
                        new QFilter("id", "=", shareConfigId)});
    }

    public DynamicObject queryRunStatusAndEsIndex(long shareId) {
        // Lightweight read of the run status and ES index reference of one share record.
        return shareConfigHelper.queryOriginalOne("runstatus, esindex",
                new QFilter[]{
                        new QFilter("id", "=", shareId)});
    }

    /**
     * 加载报表分享配置动态对象
     *
     * @param id 分享配置ID
     * @return 报表分享配置动态对象
     */
    private DynamicObject loadReportShareConfigDy(long id) {
        // Full load of the record, used by the background failure handler to reload and update the
        // record it works on.
        return shareConfigHelper.loadSingle(id);
    }

    /**
     * 构造 ReportShareConfigBo
     *
     * @param configDy 报表分享配置动态对象
     * @return ReportShareConfigBo
     */
    private ReportShareConfigBo buildReportShareConfigBo(DynamicObject configDy) {
        // Copies scalar and reference fields from the record, then loads its filter-range rows in
        // a second query. The shareuser reference must be set, because its id is read directly.
        ReportShareConfigBo configBo = new ReportShareConfigBo();
        long reportId = configDy.getLong("report");
        configBo.setReportId(reportId);
        configBo.setReportNumber(configDy.getString("reportnumber"));
        configBo.setReportName(AnalyseObjectUtil.getLocaleString((OrmLocaleValue) configDy.getLocaleString("reportname")));
        configBo.setShareUserId(configDy.getDynamicObject("shareuser").getLong("id"));
        // receiveuser is a multi-select collection; each entry wraps the user in fbasedataid, so
        // the user id sits two levels down.
        List<Long> receiveUsers = configDy.getDynamicObjectCollection("receiveuser").stream()
                .map(receiveUserDy -> receiveUserDy.getDynamicObject("fbasedataid"))
                .map(baseDataDy -> baseDataDy.getLong("id"))
                .collect(Collectors.toList());
        configBo.setReceiveUsers(receiveUsers);
        configBo.setOnlyQueryResult(configDy.getBoolean("onlyqueryresult"));
        configBo.setExpiration(configDy.getDate("expiration"));
        configBo.setNoticeType(configDy.getString("noticetype"));
        configBo.setShareTime(configDy.getDate("createtime"));
        configBo.setUserPermQFilterStr(configDy.getString("userpermfilter"));
        configBo.setReportQFilterStr(configDy.getString("reportfilter"));
        configBo.setF7QFilter(configDy.getString("f7qfilter"));
        configBo.setAdminOrgF7QFilter(configDy.getString("admorgf7qfilter"));
        // Content is optional; when the record has none, the BO's content is left unset.
        OrmLocaleValue content = (OrmLocaleValue) configDy.getLocaleString("content");
        if (content != null) {
            LocaleString localeString = AnalyseObjectUtil.getLocaleString(content);
            configBo.setContent(localeString);
        }
        // When the esindex reference is empty, neither the ES index nor the base-data ES index is
        // filled.
        DynamicObject esIndexDy = configDy.getDynamicObject("esindex");
        if (esIndexDy != null) {
            configBo.setEsIndex(esIndexDy.getString("id"));
            configBo.setBaseDataEsIndex(esIndexDy.getString("basedataesindex"));
        }
        // Filter ranges are found by the record id, the same link saveShareFilterRange writes; no
        // rows gives an empty list, not null.
        DynamicObject[] dys = shareFilterRangeHelper.loadDynamicObjectArray(
                new QFilter[]{
                        new QFilter("sharerecord", "=", configDy.getLong("id"))
                });
        List<ReportShareFilterRangeBo> shareFilterRangeBoList = Lists.newArrayListWithCapacity(10);
        for (DynamicObject dy : dys) {
            ReportShareFilterRangeBo filterRangeBo = new ReportShareFilterRangeBo();
            filterRangeBo.setFieldAlias(dy.getString("fieldalias"));
            filterRangeBo.setFilterType(dy.getString("filtertype"));
            filterRangeBo.setFilterRange(dy.getString("filterrange"));
            filterRangeBo.setFilterDefault(dy.getString("filterdefault"));
            filterRangeBo.setDateFilterType(dy.getString("datefiltertype"));
            filterRangeBo.setDateFilterText(dy.getString("datefiltertext"));
            filterRangeBo.setFilterStartDateDefault(dy.getString("startdatedefault"));
            filterRangeBo.setFilterEndDateDefault(dy.getString("enddatedefault"));
            filterRangeBo.setOpt(dy.getString("opt"));
            // userdissche is optional; without it the BO keeps its default display scheme value.
            DynamicObject userDisplaySchemeDy = dy.getDynamicObject("userdissche");
            if (userDisplaySchemeDy != null) {
                filterRangeBo.setUserDisplayScheme(userDisplaySchemeDy.getLong("id"));
            }
            filterRangeBo.setContainSub(dy.getBoolean("containsub"));
            shareFilterRangeBoList.add(filterRangeBo);
        }
        configBo.setShareFilterRangeBoList(shareFilterRangeBoList);
        return configBo;
    }

    /**
     * 保存分享配置信息
     *
     * @param reportShareConfigBo 报表分享配置对象
     */
    public void saveReportShareConfigBo(ReportShareConfigBo reportShareConfigBo, String mySubscribeEsIndexId) {
        // Assembles the record in memory, saves the filter ranges, computes filters onto the
        // record, then saves it. Every step that writes to shareConfigDy must run before saveOne
        // near the end of this method.
        DynamicObject shareConfigDy = shareConfigHelper.generateEmptyDynamicObject();
        // The id is generated up front so the filter-range rows saved in saveShareFilterRange can
        // reference this record before the record itself is written.
        shareConfigDy.set("id", ID.genLongId());
        shareConfigDy.set("report", reportShareConfigBo.getReportId());
        shareConfigDy.set("reportname", reportShareConfigBo.getReportName());
        shareConfigDy.set("reportnumber", reportShareConfigBo.getReportNumber());
        shareConfigDy.set("shareuser", reportShareConfigBo.getShareUserId());
        // 接收人
        List<Long> receiveUsers = reportShareConfigBo.getReceiveUsers();
        DynamicObjectCollection receiveUserCol = new DynamicObjectCollection();
        // Receivers are re-read from bos_user so each entry holds a user object; ids with no
        // matching user are left out, and a null or empty list saves an empty collection.
        if (receiveUsers != null && !receiveUsers.isEmpty()) {
            DynamicObject[] receiveUserDys =
                    BusinessDataServiceHelper.load("bos_user", "id",
                            new QFilter[] {new QFilter("id", "in", receiveUsers)});
            DynamicObjectType dynamicObjectType =
                    shareConfigDy.getDynamicObjectCollection("receiveuser").getDynamicObjectType();
            for (DynamicObject receiveUserDy : receiveUserDys) {
                DynamicObject newUser = new DynamicObject(dynamicObjectType);
                newUser.set("fbasedataid", receiveUserDy);
                receiveUserCol.add(newUser);
            }
        }
        shareConfigDy.set("receiveuser", receiveUserCol);
        // 到期时间
        Date expiration = reportShareConfigBo.getExpiration();
        shareConfigDy.set("expiration", expiration);
        shareConfigDy.set("onlyqueryresult", reportShareConfigBo.isOnlyQueryResult());
        shareConfigDy.set("noticetype", reportShareConfigBo.getNoticeType());
        shareConfigDy.set("content", reportShareConfigBo.getContent());
        // The message is sent before anything is saved, and its boolean result is discarded, so
        // the record is saved whatever the send returned.
        sendShareMessage(reportShareConfigBo);
        shareConfigDy.set("sharesource", reportShareConfigBo.getShareSource());
        shareConfigDy.set("createtime", new Date());
        shareConfigDy.set("starttime", new Date());
        // Subscription shares are stored with runstatus 3, an end time of now and the ES index
        // passed in; every other source gets runstatus 5, and of those only ReportCenter starts
        // the background import below.
        if (HRStringUtils.equals(reportShareConfigBo.getShareSource(), "ReportSubscribe")) {
            shareConfigDy.set("endtime", new Date());
            shareConfigDy.set("runstatus", "3");
            shareConfigDy.set("reportsubscribe", reportShareConfigBo.getReportSubscribeId());
            shareConfigDy.set("esindex", mySubscribeEsIndexId);
        } else {
            shareConfigDy.set("runstatus", "5");
        }
        shareConfigDy.set("sharestatus", "normal");

        // Filled by saveShareFilterRange with the aliases of base-data and admin-org fields; they
        // decide which F7 permission filters are fetched next, so that call must come before the
        // permission lookups.
        List<String> baseDataFieldAliasList = Lists.newArrayListWithCapacity(10);
        List<String> adminOrgFieldAliasList = Lists.newArrayListWithCapacity(10);
        saveShareFilterRange(reportShareConfigBo, shareConfigDy, baseDataFieldAliasList, adminOrgFieldAliasList);

        // 获取查询条件
        QFilter queryQFilter = getQueryQFilter(shareConfigDy, reportShareConfigBo);

        Map<String, QFilter> f7PermQFilters = Maps.newHashMapWithExpectedSize(16);
        // ReportCenter shares capture the current user's F7 permissions now; any other source
        // copies the stored filter strings from its subscription, keyed "f7qfilter" and
        // "admorgf7qfilter".
        if (HRStringUtils.equals(reportShareConfigBo.getShareSource(), "ReportCenter")) {
            //获取当前用户的f7范围权限信息
            f7PermQFilters = getReportCenterF7PermQFilters(reportShareConfigBo.getReportId(), baseDataFieldAliasList);
            Map<String, Map<Long, String>> adminOrgF7PermQFilters = this.getReportCenterAdminOrgF7PermQFilters(
                    reportShareConfigBo.getReportId(), adminOrgFieldAliasList);
            setF7PermQFilters(f7PermQFilters, adminOrgF7PermQFilters, shareConfigDy);
        } else {
            ReportMySubscribeService mySubscribeService = new ReportMySubscribeService();
            Map<String, String> mySubscribeF7QFilters = mySubscribeService.getMySubscribeF7QFilters(reportShareConfigBo.getReportSubscribeId());
            shareConfigDy.set("f7qfilter", mySubscribeF7QFilters.get("f7qfilter"));
            shareConfigDy.set("admorgf7qfilter", mySubscribeF7QFilters.get("admorgf7qfilter"));
        }
        // 保存并导入数据
        DynamicObject saveDy = (DynamicObject) shareConfigHelper.saveOne(shareConfigDy);
        if (HRStringUtils.equals(reportShareConfigBo.getShareSource(), "ReportCenter")) {
            // The task gets the QFilter map computed above, not the JSON copy written to the
            // record.
            executeShareDataStore(reportShareConfigBo.getReportId(), saveDy, queryQFilter, f7PermQFilters);
        }

    }

    /**
     * Serializes both permission maps to JSON on the record; a null or empty map leaves its field
     * untouched. Example: a map from alias dept to one QFilter becomes a JSON object mapping dept
     * to that filter's serialized string.
     */
    private void setF7PermQFilters(Map<String, QFilter> f7PermQFilters,
                                   Map<String, Map<Long, String>> adminOrgF7PermQFilters,
                                   DynamicObject shareConfigDy) {
        // 设置基础数据字段qfilter信息
        if (f7PermQFilters != null && !f7PermQFilters.isEmpty()) {
            Map<String, String> f7PermQFilterStrMap = Maps.newHashMapWithExpectedSize(16);
            f7PermQFilters.forEach((fieldAlias, qFilter) -> f7PermQFilterStrMap.put(fieldAlias, qFilter.toSerializedString()));
            shareConfigDy.set("f7qfilter", SerializationUtils.toJsonString(f7PermQFilterStrMap));
        }

        // 设置管理组织字段qfilter信息
        if (adminOrgF7PermQFilters != null && !adminOrgF7PermQFilters.isEmpty()) {
            shareConfigDy.set("admorgf7qfilter", SerializationUtils.toJsonString(adminOrgF7PermQFilters));
        }
    }

    /**
     * 处理分享给用户的数据展示方案
     *
     * @param reportShareConfigBo 报表分享配置对象
     * @param receiveUsers        接收人集合
     */
    @ExcludeFromJacocoGeneratedReport
    private void shareUserDisplayScheme(ReportShareConfigBo reportShareConfigBo, List<Long> receiveUsers) {
        List<ReportShareFilterRangeBo> shareFilterRangeBoList = reportShareConfigBo.getShareFilterRangeBoList();
        if (shareFilterRangeBoList == null || shareFilterRangeBoList.isEmpty()) {
            // 没有字段值过滤，则认为没有 分享给用户 的数据展示方案
            return;
        }
        Optional<ReportShareFilterRangeBo> userDisplayFilterRangeOp =
                shareFilterRangeBoList.stream().filter(filterRangeBo ->
                "userdispscm".equals(filterRangeBo.getFieldAlias())).findAny();
        if (!userDisplayFilterRangeOp.isPresent()) {
            return;
        }
        ReportShareFilterRangeBo userDisplayFilterRangeBo = userDisplayFilterRangeOp.get();
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrptmc_userdispscm");
        DynamicObject userDisplaySchemeDy = helper.loadSingle(userDisplayFilterRangeBo.getUserDisplayScheme());
        if (userDisplaySchemeDy == null) {
            return;
        }
        DynamicObjectCollection shareUserDisplaySchemeCol = new DynamicObjectCollection();
        for (Long receiveUser : receiveUsers) {
            DynamicObject copyDy =  helper.generateEmptyDynamicObject();
            HRDynamicObjectUtils.copy(userDisplaySchemeDy, copyDy);
            copyDy.set("id", null);
            copyDy.set("user", receiveUser);
            shareUserDisplaySchemeCol.add(copyDy);
        }
        helper.save(shareUserDisplaySchemeCol);
    }

    /**
     * 保存 报表分享配置字段值过滤对象信息
     *
     * @param reportShareConfigBo 报表分享配置对象
     * @param shareRecordDy 报表分享配置对象
     */
    private void saveShareFilterRange(ReportShareConfigBo reportShareConfigBo, DynamicObject shareRecordDy,
                                      List<String> baseDataFieldAliasList, List<String> adminOrgFieldAliasList) {
        // Writes one child row per filter range and sorts field aliases into the two output lists
        // by filter type; a null or empty list writes nothing and leaves both lists empty.
        List<ReportShareFilterRangeBo> shareFilterRangeBoList = reportShareConfigBo.getShareFilterRangeBoList();
        if (shareFilterRangeBoList == null || shareFilterRangeBoList.isEmpty()) {
            return;
        }

        DynamicObjectCollection filterRangeCol = new DynamicObjectCollection();
        for (ReportShareFilterRangeBo shareFilterRangeBo : shareFilterRangeBoList) {
            DynamicObject filterRangeDy = shareFilterRangeHelper.generateEmptyDynamicObject();
            // Links to the in-memory record, whose id is already set, so these rows can be saved
            // before their parent.
            filterRangeDy.set("sharerecord", shareRecordDy);
            filterRangeDy.set("fieldalias", shareFilterRangeBo.getFieldAlias());
            filterRangeDy.set("filtertype", shareFilterRangeBo.getFilterType());
            // Admin-org fields go to one list and the three base-data types to the other; any
            // other filter type is stored but collects no permission filter.
            if (HRStringUtils.equals(shareFilterRangeBo.getFilterType(), FilterType.ADMIN_ORG.getValue())) {
                //管理组织类型
                adminOrgFieldAliasList.add(shareFilterRangeBo.getFieldAlias());
            }else if (HRStringUtils.equals(shareFilterRangeBo.getFilterType(), FilterType.BASE_DATA_ENUM.getValue())
                    || HRStringUtils.equals(shareFilterRangeBo.getFilterType(), FilterType.BASE_DATA.getValue())
                    || HRStringUtils.equals(shareFilterRangeBo.getFilterType(), FilterType.HIS_BASE_DATA.getValue())
            ) {
                baseDataFieldAliasList.add(shareFilterRangeBo.getFieldAlias());
            }
            filterRangeDy.set("filterrange", shareFilterRangeBo.getFilterRange());
            filterRangeDy.set("filterdefault", shareFilterRangeBo.getFilterDefault());
            filterRangeDy.set("datefiltertype", shareFilterRangeBo.getDateFilterType());
            filterRangeDy.set("datefiltertext", shareFilterRangeBo.getDateFilterText());
            filterRangeDy.set("startdatedefault", shareFilterRangeBo.getFilterStartDateDefault());
            filterRangeDy.set("enddatedefault", shareFilterRangeBo.getFilterEndDateDefault());
            filterRangeDy.set("opt", shareFilterRangeBo.getOpt());
            filterRangeDy.set("userdissche", shareFilterRangeBo.getUserDisplayScheme());
            filterRangeDy.set("containsub", shareFilterRangeBo.getContainSub());
            filterRangeCol.add(filterRangeDy);
        }
        // Saved in one batch, before the parent record is saved.
        shareFilterRangeHelper.save(filterRangeCol);
    }

    /**
     * 获取报表中心f7范围权限
     * @param reportId 报表ID
     * @param baseDataFieldAliasList 基础数据字段别名集合
     * @return 字段别名与权限过滤条件的映射
     */
    private Map<String, QFilter> getReportCenterF7PermQFilters(long reportId, List<String> baseDataFieldAliasList) {
        // Keyed by field alias; an alias whose lookup returns null is absent from the map, so an
        // all-null result leaves f7qfilter unwritten by setF7PermQFilters.
        Map<String, QFilter> f7PermQFilters = Maps.newHashMapWithExpectedSize(16);
        long userId = RequestContext.get().getCurrUserId();
        LOGGER.info("ReportShareConfigService getReportCenterF7PermQFilters reportId: {}, userId: {}, baseDataFieldAliasList: {}",
                reportId, userId, baseDataFieldAliasList);

        // 加载基础数据字段权限规则
        for (String fieldAlias : baseDataFieldAliasList) {
            QFilter baseDataQFilter = RptPermService.getQueryFieldPerm(userId, reportId, fieldAlias);
            if (baseDataQFilter != null) {
                f7PermQFilters.put(fieldAlias, baseDataQFilter);
            }
        }
        LOGGER.info("ReportShareConfigService getReportCenterF7PermQFilters basedata: {}", f7PermQFilters);

        return f7PermQFilters;
    }

    /**
     * 获取报表中心管理组织字段的f7范围权限，按组织结构ID分组
     * @param reportId 报表ID
     * @param adminOrgFieldAliasList 管理组织字段别名集合
     * @return 字段别名与各结构权限过滤条件的映射
     */
    private Map<String, Map<Long, String>> getReportCenterAdminOrgF7PermQFilters(long reportId, List<String> adminOrgFieldAliasList) {
        // Builds, for each admin-org alias, a map from org structure id to serialized permission
        // filter. A super user gets an empty inner map for every alias, since no structures are
        // queried; other users get one entry per structure with a non-null filter. Example: alias
        // org with structures 1 and 2, where only 1 has a filter, gives org mapped to 1 and that
        // filter's string.
        long userId = RequestContext.get().getCurrUserId();
        // Aliases are translated to field ids in one call for the whole list.
        Map<String, Long> fieldIdMap = AnalyseObjectService.getInstance().queryFieldIdByFieldAlias(reportId, adminOrgFieldAliasList);
        boolean isSuperUser = PermissionServiceHelper.isSuperUser(userId);
        List<Long> structIds;
        Map<String, Map<Long, String>> adminOrgF7QFilterMap = Maps.newHashMapWithExpectedSize(16);
        for (String adminOrgFieldAlias : adminOrgFieldAliasList) {
            Long fieldId = fieldIdMap.get(adminOrgFieldAlias);
            LOGGER.info("getReportCenterF7PermQFilters getAdminOrgStruct userId = {},reportId = {},fieldId = {}", userId, reportId, fieldId);
            if (!isSuperUser) {
                // The structure ids returned for this field are copied into a new list before
                // iterating.
                structIds = Lists.newArrayList(RptPermService.getStructIds(userId, reportId, fieldId));
            }else{
                structIds = Lists.newArrayListWithExpectedSize(0);
            }
            Map<Long, String> structQFilter = Maps.newHashMapWithExpectedSize(structIds.size());
            for (Long structId : structIds) {
                if (!isSuperUser) {
                    QFilter qFilter = RptPermService.getQueryFieldPerm(userId, reportId, fieldId, structId);
                    LOGGER.info("getReportCenterF7PermQFilters getQueryFieldPerm qFilter={}", qFilter);
                    if (qFilter != null) {
                        structQFilter.put(structId, qFilter.toSerializedString());
                    }
                }
            }
            adminOrgF7QFilterMap.put(adminOrgFieldAlias, structQFilter);
        }
        LOGGER.info("ReportShareConfigService getReportCenterF7PermQFilters adminorg: {}", adminOrgF7QFilterMap);

        return adminOrgF7QFilterMap;
    }

    /**
     * 启用异步线程执行分享，导入数据
     *
     * @param reportId     报表ID
     * @param shareConfigDy 分享配置动态对象
     * @param queryQFilter  queryQFilter
     */
    private void executeShareDataStore(long reportId, DynamicObject shareConfigDy, QFilter queryQFilter, final Map<String, QFilter> f7PermQFilters) {
        // Read on the calling thread and captured by the task, which uses it to reload the record
        // if the import throws.
        long shareConfigId = shareConfigDy.getLong("id");
        // The import runs once on a pool thread so the save returns without waiting; this method
        // writes nothing further when the service succeeds.
        ThreadPools.executeOnce("ReportShareConfigService.executeShareDataStore", () -> {
            try {
                ShareReportDataStoreService service =
                        new ShareReportDataStoreService(reportId, shareConfigId, shareConfigDy, queryQFilter, f7PermQFilters);
                service.execute();
            } catch (
                    Exception exception) {
                // On any exception the record is reloaded and saved with runstatus 2, an end time,
                // the request trace id and a trimmed error text.
                DynamicObject shareDy = loadReportShareConfigDy(shareConfigId);
                shareDy.set("endtime", new Date());
                shareDy.set("runstatus", "2");
                shareDy.set("traceid", RequestContext.get().getTraceId());
                StringBuilder errorMsg = new StringBuilder();
                errorMsg.append("message: ").append(exception.getMessage()).append("\r\n");
                for (StackTraceElement stackTraceElement : exception.getStackTrace()) {
                    errorMsg.append(stackTraceElement.getClassName())
                            .append("  ")
                            .append(stackTraceElement.getMethodName())
                            .append(": ")
                            .append(stackTraceElement.getLineNumber());
                    errorMsg.append("\r\n");
                    // The loop stops once the text passes 1000 characters, and the text is then
                    // cut to exactly 1000. Example: if the message plus twelve frames reaches 1040
                    // characters, the loop breaks and the first 1000 are stored.
                    if (errorMsg.length() > 1000) {
                        break;
                    }
                }

                if (errorMsg.length() > 1000) {
                    shareDy.set("errormsg", errorMsg.substring(0, 1000));
                } else {
                    shareDy.set("errormsg", errorMsg.toString());
                }
                shareConfigHelper.saveOne(shareDy);
            }
        });
    }

    /**
     * Combines the saved result filter with the sharer's report permission. Example:
     * onlyQueryResult true, report filter strings a and b, source ReportCenter, permission p gives
     * a AND b AND p. With onlyQueryResult false and no permission, it returns null and the import
     * gets no filter.
     */
    private QFilter getQueryQFilter(DynamicObject shareConfigDy, ReportShareConfigBo reportShareConfigBo) {
        QFilter queryQFilter = null;
        if (reportShareConfigBo.isOnlyQueryResult()) {
            // 查询结果中 查询条件
            QFilter whereQFilters = getWhereQFilters(reportShareConfigBo);
            if (whereQFilters != null) {
                LOGGER.info("ReportShareConfigService getQueryQFilter whereQFilter: {}", whereQFilters);
                queryQFilter = whereQFilters;
                // reportfilter is stored only when it parsed to a filter, so a blank string or
                // empty JSON list leaves the field unset.
                shareConfigDy.set("reportfilter", reportShareConfigBo.getReportQFilterStr());
            }
        }

        // 权限范围
        QFilter currentUserReportPermQFilter = getCurrentUserReportPermQFilter(reportShareConfigBo.getReportId());
        if (currentUserReportPermQFilter != null) {
            // The permission filter is stored for every source, but only ReportCenter folds it
            // into the returned query.
            shareConfigDy.set("userpermfilter", currentUserReportPermQFilter.toSerializedString());
            String shareSource = reportShareConfigBo.getShareSource();
            if (HRStringUtils.equals(shareSource, "ReportCenter")) {
                if (queryQFilter == null) {
                    queryQFilter = currentUserReportPermQFilter;
                } else {
                    // The combined filter is read back through queryQFilter, not through the
                    // return value of and.
                    queryQFilter.and(currentUserReportPermQFilter);
                }
                LOGGER.info("ReportShareConfigService getQueryQFilter currentUserReportPermQFilter: {}", currentUserReportPermQFilter);
            }
        }
        return queryQFilter;
    }

    /**
     * 获取当前用户 报表权限范围信息
     *
     * @param reportId ReportId
     * @return 权限范围信息
     */
    private QFilter getCurrentUserReportPermQFilter(long reportId) {
        long currUserId = RequestContext.get().getCurrUserId();
        LOGGER.info("ReportShareConfigService getCurrentUserReportPermQFilter userId: {}, reportId: {}", currUserId, reportId);
        // A null result means nothing is stored in userpermfilter and nothing is combined into the
        // query.
        QFilter permQFilter = RptPermService.getRptPerm(currUserId, reportId);
        LOGGER.info("ReportShareConfigService getCurrentUserReportPermQFilter: {}", permQFilter);
        return permQFilter;
    }

    /**
     * 查询结果中 查询条件
     * @param reportShareConfigBo ReportShareConfigBo
     * @return 查询条件
     */
    public QFilter getWhereQFilters(ReportShareConfigBo reportShareConfigBo) {
        // Reads reportQFilterStr as a JSON list of serialized QFilter strings and ANDs them in
        // order onto the first; a blank string or empty list gives null.
        String userPermQFilterStr = reportShareConfigBo.getReportQFilterStr();
        if (HRStringUtils.isEmpty(userPermQFilterStr)) {
            return null;
        }
        List<String> filterStrList =
                (List<String>)SerializationUtils.fromJsonString(userPermQFilterStr, List.class);
        if (filterStrList.isEmpty()) {
            return null;
        }
        // 获取查询条件
        QFilter first = QFilter.fromSerializedString(filterStrList.get(0));
        // Starts at index 1 because the first filter is the one the others are ANDed onto.
        for (int i = 1; i < filterStrList.size(); i ++) {
            QFilter qFilter = QFilter.fromSerializedString(filterStrList.get(i));
            first.and(qFilter);
        }
        return first;
    }

    public void cancelShare(long shareId) {
        // Only sharestatus changes; an id with no record does nothing.
        DynamicObject shareDy =
                shareConfigHelper.queryOne("id, sharestatus, sharesource, report", new QFilter[] {new QFilter("id", "=", shareId)});
        if (shareDy != null) {
            shareDy.set("sharestatus", "cancel");
            shareConfigHelper.saveOne(shareDy);
        }
    }

    public Map<String, String> getMsgCenterEnableMsgChannels() {
        // Maps channel number to name for enabled channels only; if two rows share a number, the
        // later one overwrites the earlier.
        HRBaseServiceHelper msgChannelHelper = new HRBaseServiceHelper("msg_channel");
        DynamicObjectCollection channelCol = msgChannelHelper.queryOriginalCollection(
                "number, name, enable",
                new QFilter[] {new QFilter("enable", "=", "1")}
        );
        Map<String, String> result = Maps.newHashMapWithExpectedSize(channelCol.size());
        for (DynamicObject dy : channelCol) {
            result.put(dy.getString("number"), dy.getString("name"));
        }
        return result;
    }

    /**
     * Builds one MessageInfo addressed to all receivers and sends it as a batch of one. Returns
     * true only when the result's success flag is true; otherwise each failure text is logged and
     * false is returned.
     */
    public boolean sendShareMessage(ReportShareConfigBo reportShareConfigBo) {
        MessageInfo messageInfo = new MessageInfo();

        final String title = ResManager.loadKDString("有人给您分享了一张报表，请及时查看",
                "ReportShareConfigService_1", "hrmp-hrptc-business");
        messageInfo.setMessageTitle(new LocaleString(title));
        // Custom content is used only when it has a value for the current locale; otherwise a
        // fixed hint text is sent.
        if (reportShareConfigBo.getContent() != null && reportShareConfigBo.getContent().getLocaleValue() != null) {
            messageInfo.setMessageContent(reportShareConfigBo.getContent());
        } else {
            messageInfo.setMessageContent(new LocaleString(ResManager.loadKDString("请进入报表中心查看。",
                    "ReportShareConfigService_4", "hrmp-hrptc-business")));
        }
        messageInfo.setSenderName(ResManager.loadKDString("HR报表中心", "ReportShareConfigService_2",
                "hrmp-hrptc-business"));
        messageInfo.setEntityNumber("hrptmc_reportmanage");
        messageInfo.setNestAppid("2VKJ94YEM7AU");
        messageInfo.setTag(ResManager.loadKDString("通知", "ReportShareConfigService_3",
                "hrmp-hrptc-business"));
        messageInfo.setNestEntityNumber("hrptmc_reportmanage");
        messageInfo.setBizDataId(reportShareConfigBo.getReportId());
        // 接收人
        messageInfo.setUserIds(reportShareConfigBo.getReceiveUsers());
        messageInfo.setType("message");
        String noticeType = reportShareConfigBo.getNoticeType();
        StringBuilder notifyType = new StringBuilder();
        // noticeType is a comma-separated list; empty pieces are skipped and each resolved channel
        // is appended with a trailing comma. Example: a,,b yields two channel entries, each
        // followed by a comma.
        String[] noticeTypeArray = noticeType.split(",");
        for (String noticeTypeItem : noticeTypeArray) {
            if (HRStringUtils.isNotEmpty(noticeTypeItem)) {
                MessageChannels channel = MessageChannels.getChannelValueOf(noticeTypeItem);
                notifyType.append(channel).append(",");
            }
        }
        messageInfo.setNotifyType(notifyType.toString());
        List<MessageInfo> messageInfoList = Lists.newArrayListWithExpectedSize(1);
        messageInfoList.add(messageInfo);
        Map<String, Object> result = MessageCenterServiceHelper.batchSendMessages(messageInfoList);
        Boolean success = (Boolean) result.get("success");
        LOGGER.info("ReportShareConfigService.sendShareMessage result: {}", success);
        // A missing success flag counts as failure; failure texts are logged from data's failMsgs
        // map when it is present.
        if (success == null || !success) {
            Map<String, Map<MessageInfo, String>> data = (Map<String, Map<MessageInfo, String>>) result.get("data");
            Map<MessageInfo, String> failMsgs = data.get("failMsgs");
            if (failMsgs != null) {
                for (String msg : failMsgs.values()) {
                    LOGGER.error(msg);
                }
            }
            return false;
        } else {
            return true;
        }
    }
}
