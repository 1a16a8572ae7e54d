/*
 * Builds a search index for one report and fills it with the report's detail rows, plus a second
 * index of lookup values for base-data and enum fields. execute drives the sequence. beforeExecute
 * resolves the report's field list from its analysis object and adds extra id, number and name
 * fields. It then creates the index record, both indexes and their strict mappings. saveData pages
 * the detail query into the main index, then saveDataWithBaseData writes enum items and base-data
 * records into the second index. Subclasses supply the index names and the stop keys, and may
 * override writeCount and endExecute; every instance shares one static storage client.
 */
package kd.hr.hrptc.business.datastore;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.org.OrgViewSchemeProp;
import kd.bos.inte.api.EnabledLang;
import kd.bos.inte.service.InteServiceImpl;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.hr.hbp.business.domain.service.impl.newhismodel.HisCommonService;
import kd.hr.hbp.business.service.complexobj.util.MainEntityTypeUtil;
import kd.hr.hbp.business.service.query.es.EsBatchValue;
import kd.hr.hbp.business.service.query.es.EsDataType;
import kd.hr.hbp.business.service.query.es.EsMappingProperty;
import kd.hr.hbp.business.service.query.es.EsPropertyValue;
import kd.hr.hbp.business.service.query.es.storage.EsStorage;
import kd.hr.hbp.business.service.query.es.storage.EsStorageFactory;
import kd.hr.hbp.business.service.query.es.storage.highlevel.EsStorageImpl;
import kd.hr.hbp.common.constants.newhismodel.EnumEntityTpl;
import kd.hr.hbp.common.model.complexobj.DataTypeEnum;
import kd.hr.hbp.common.model.complexobj.FieldComplexType;
import kd.hr.hbp.common.model.complexobj.FieldControlType;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrptc.business.datamerge.EsIIndexService;
import kd.hr.hrptc.business.datastore.model.CenterEsSaveDataBo;
import kd.hr.hrptc.business.datastore.model.EsMappingBo;
import kd.hr.hrptc.business.servicehelper.ReportCenterServiceHelper;
import kd.hr.hrptc.business.servicehelper.ScheduleTaskServiceHelper;
import kd.hr.hrptmc.business.anobj.AnObjEnumFieldHandler;
import kd.hr.hrptmc.business.anobj.AnalyseObjectService;
import kd.hr.hrptmc.business.center.servicehelper.ReportEsServiceHelper;
import kd.hr.hrptmc.business.datastore.metadata.util.RptMetaFieldTransferUtil;
import kd.hr.hrptmc.business.datastore.queryservice.ReportDataExtractQueryService;
import kd.hr.hrptmc.business.repcalculate.model.CalResult;
import kd.hr.hrptmc.business.repcalculate.model.ReportResult;
import kd.hr.hrptmc.business.repdesign.ReportManageService;
import kd.hr.hrptmc.business.repdesign.datastore.FieldDataStoreBO;
import kd.hr.hrptmc.business.repdesign.datastore.ReportDataStoreFieldService;
import kd.hr.hrptmc.business.repdesign.datastore.ReportDataStoreServiceHelper;
import kd.hr.hrptmc.business.repdesign.info.FieldInfo;
import kd.hr.hrptmc.common.constant.center.ReportCenterConstants;
import kd.hr.hrptmc.common.model.anobj.JoinEntityBo;
import kd.hr.hrptmc.common.model.anobj.QueryFieldBo;

public abstract class AbstractCenterDataStoreService implements ReportCenterConstants {

    private static final Log LOGGER = LogFactory.getLog(AbstractCenterDataStoreService.class);
    /**
     * es存储，共享实例
     */
    private static EsStorage ES_STORAGE = EsStorageFactory.getStorage("hr");
    /**
     * Budget of field values per query page: the rows per page are this divided by the number of
     * stored fields, so 40 fields give 2500 rows a page.
     */
    private static final Integer MAX_SIZE = 100000;
    /**
     * Set at the start of beforeExecute; writeErrorEsIndex checks it for emptiness because a
     * failure can happen before it is assigned.
     */
    protected String esIndex;
    /**
     * Assigned only in handleBaseDataAndEnum, when some field is base data or an enum; otherwise
     * it stays null and is still stored on the index record and passed to saveDataWithBaseData.
     */
    protected String baseDataEsIndex;
    /**
     * Report header loaded once by id; its "id", "anobjid.id" and "datafilter" values drive the
     * field list and the query filters.
     */
    protected final DynamicObject report;
    /**
     * Data-permission filter appended to the detail query filters when not null.
     */
    private final QFilter permissionQFilter;
    /**
     * Per-field-alias filters for loading base data; handleOrgBaseData writes into this same map,
     * so the map passed to the constructor is changed in place.
     */
    private final Map<String, QFilter> f7PermissionQFilter;
    /**
     * 字段集合
     */
    private FieldDataStoreBO dataStoreBO;
    /**
     * Page size for loading base-data records in saveBaseData.
     */
    private static final Integer MAX_SIZE_BASE_DATA = 10000;

    protected AbstractCenterDataStoreService(Long reportId, QFilter permissionQFilter,
        Map<String, QFilter> f7PermissionQFilter) {
        this.permissionQFilter = permissionQFilter;
        this.f7PermissionQFilter = f7PermissionQFilter;
        // The report is read eagerly here, so every later step works on the same report snapshot.
        this.report = ReportManageService.getRptManage(reportId);
        if (ES_STORAGE == null) {
            ES_STORAGE = new EsStorageImpl("hr");
        }
    }

    /**
     * 准备字段，创建es索引及映射
     */
    protected boolean beforeExecute() {

        this.esIndex = generateEsIndex();
        // Analysis object id; its join entities decide which fields the report can store.
        long anObjId = this.report.getLong("anobjid.id");
        // 构造分析对象服务
        AnalyseObjectService instance = AnalyseObjectService.getInstance();
        // 主实体+关联实体
        List<JoinEntityBo> joinEntityBos = instance.queryAndAssembleJoinEntities(anObjId);
        // 正向转译成报表所需要的字段列表 -- 展示库字段集合
        ReportDataStoreFieldService reportDataStoreFieldService =
            new ReportDataStoreFieldService(this.report, joinEntityBos, true);
        // The field list returned here is the one later extended in place by the three following
        // calls.
        this.dataStoreBO = reportDataStoreFieldService.getField();
        // Adds base-data id fields to the list; saveData later needs these ids to look up custom
        // sort positions.
        RptMetaFieldTransferUtil.addBaseDataIdFieldForReport(this.dataStoreBO.getStoreFieldInfoList(), new MainEntityTypeUtil());
        RptMetaFieldTransferUtil.addJoinEntityIdFieldForReport(anObjId, this.dataStoreBO.getStoreFieldInfoList());
        // Adds the missing number or name partner of each base-data field before any mapping is
        // written.
        addBaseDataOtherField(this.dataStoreBO.getStoreFieldInfoList());
        handleBaseDataAndEnum(this.esIndex, dataStoreBO);
        // Records the index with normal status so that writeErrorEsIndex can later find and flag
        // it.
        createIndex(this.esIndex, this.baseDataEsIndex);
        // 创建es索引
        ES_STORAGE.createIndex("hr", this.esIndex, null);
        // Writes the main index's mapping and the header-to-column records that saveData reads
        // back through queryFieldMapList.
        saveEsMapping(this.esIndex, dataStoreBO);
        return true;
    }

    /**
     * 保存数据到es中
     */
    public void execute() {
        try {
            // beforeExecute currently always returns true, so the data load always follows a
            // successful preparation.
            if (beforeExecute()) {
               saveData(this.esIndex, this.report, this.dataStoreBO, this.permissionQFilter);
            }
            // Also runs when saveData returned early on a stop request, since that path does not
            // throw.
            endExecute();
        } catch (Exception ex) {
            LOGGER.error("AbstractCenterDataStoreService_execute_error:", ex);
            // Marks the index record as failed before the exception is rethrown to the caller.
            writeErrorEsIndex();
            throw ex;
        }
    }

    /**
     * Hook run after loading; it does nothing by default.
     */
    protected void endExecute() {
    }

    /**
     * Must return the main index name; it is called once at the start of beforeExecute.
     */
    protected abstract String generateEsIndex();

    /**
     * Receives the main index name and returns the name of the base-data index, created only when
     * such fields exist.
     */
    protected abstract String generateBaseDataEsIndex(String esIndex);

    /**
     * Keys checked before every page and every base-data type; a stop request ends loading early.
     */
    protected abstract List<String> getStopKeyList();

    /**
     * Called once, with the total number of detail rows written, after the last page; it does
     * nothing by default.
     */
    protected void writeCount(int count) {

    }

    /**
     * 将es索引记录标记为失败状态
     */
    public void writeErrorEsIndex() {
        if (HRStringUtils.isNotEmpty(this.esIndex)) {
            DynamicObject dynamicObject = ReportCenterServiceHelper.queryEsIndex(this.esIndex);
            if (dynamicObject != null) {
                dynamicObject.set("status", EsIIndexService.STATUS_EXP);
                ReportCenterServiceHelper.saveEsIndex(dynamicObject);
            }
        }
    }

    /**
     * 保存数据到es中
     *
     * @param esIndex es引擎中索引的名字
     * @param reportDyn 报表主表数据集合
     * @param dataStoreBO 字段
     * @param permissionQFilter 权限过滤（数据权限）
     */
    private void saveData(String esIndex, DynamicObject reportDyn, FieldDataStoreBO dataStoreBO,
        QFilter permissionQFilter) {
        // 开始时间
        long time0 = System.currentTimeMillis();
        long anObjId = reportDyn.getLong("anobjid.id");
        long reportId = reportDyn.getLong("id");

        // 表头与es字段的映射关系
        List<EsMappingBo> fieldMapList = queryFieldMapList(esIndex);
        // 防止字段重复
        Set<String> addNumberSet = Sets.newHashSetWithExpectedSize(fieldMapList.size());
        // Keeps only the first mapping for each field alias and keys the result by number alias;
        // Collectors.toMap throws if two kept entries share a number alias.
        Map<String, EsMappingBo> mappingFieldMap = fieldMapList.stream().filter(fm -> addNumberSet.add(fm.getFieldAlias()))
                .collect(Collectors.toMap(EsMappingBo::getFieldNumberAlias, mi -> mi));
        // 获取自定义排序
        Map<String, Map<Object, Integer>> customSortMap = ReportDataStoreServiceHelper.getCustomSortMap(reportId);

        // 构造分析对象服务
        AnalyseObjectService instance = AnalyseObjectService.getInstance();
        // 查询+组装出来所有 查询字段信息
        List<QueryFieldBo> allQueryFieldBoList = instance.queryAndAssembleQueryFields(anObjId);
        // 分析对象的查询条件
        List<QFilter> qFilters = instance.getQueryQFilter(anObjId, allQueryFieldBoList);
        List<QFilter> dataFilters = ReportDataStoreServiceHelper.getDataFilter(reportDyn.getString("datafilter"), allQueryFieldBoList);
        qFilters.addAll(dataFilters);
        if (permissionQFilter != null) {
            qFilters.add(permissionQFilter);
        }
        long time1 = System.currentTimeMillis();
        LOGGER.info("ICenterDataStoreService_saveData_prepare_time:{}", (time1 - time0));
        // 逻辑查询
        ReportDataExtractQueryService queryService = new ReportDataExtractQueryService();
        // 按字段数计算单次查询的行数上限
        int fieldSize = dataStoreBO.getStoreFieldInfoList().size();
        // Integer division, so 100000 over 30 fields gives 3333 rows per page.
        int queryCount = MAX_SIZE / fieldSize;
        int start = 0;
        while (true) {
            List<String> stopKeyList = getStopKeyList();
            // Checked before each page; a stop skips writeCount and the base-data load entirely.
            if (ScheduleTaskServiceHelper.isStop(stopKeyList)) {
                return;
            }
            CenterEsSaveDataBo bo = new CenterEsSaveDataBo(anObjId, reportId, dataStoreBO, customSortMap, qFilters, queryService, start, queryCount, esIndex, mappingFieldMap);
            // Returns the number of rows actually written for this page; 0 means no rows were
            // left.
            int querySize = saveData(bo);
            // A short page ends the loop. With queryCount 2500 and pages of 2500, 2500 and 1200
            // rows, start becomes 6200. If the total is an exact multiple, the final query returns
            // 0 and start stays at that multiple.
            if (querySize < queryCount) {
                start += querySize;
                writeCount(start);
                long time2 = System.currentTimeMillis();
                LOGGER.info("ICenterDataStoreService_saveData_queryAndSave_time:{}", (time2 - time1));
                // Runs only after every detail page is written, and only on the non-stopped path.
                saveDataWithBaseData(baseDataEsIndex, dataStoreBO, anObjId);
                long time3 = System.currentTimeMillis();
                LOGGER.info("ICenterDataStoreService_saveData_saveDataWithBaseData_time:{}", (time3 - time2));
                LOGGER.info("ICenterDataStoreService_saveData_time:{}", (time3 - time0));
                break;
            }
            // A full page advances the offset by exactly one page size.
            start += queryCount;
        }
    }

    /**
     * 查询一页数据并保存到es
     *
     * @param bo 参数
     * @return 本次查询的行数
     */
    private int saveData(CenterEsSaveDataBo bo) {
        long anObjId = bo.getAnObjId();
        long reportId = bo.getReportId();
        FieldDataStoreBO dataStoreBO = bo.getDataStoreBO();
        ReportDataExtractQueryService queryService = bo.getQueryService();
        int start = bo.getStart();
        int limit = bo.getLimit();
        List<QFilter> newQFilterList = bo.getNewQFilterList();
        LOGGER.info("ICenterDataStoreService_saveData_qfilters: {}", newQFilterList);
        long time0 = System.currentTimeMillis();
        // 单次查询
        ReportResult reportResult =
            queryService.queryDetailData(anObjId, reportId, dataStoreBO.getStoreFieldInfoList(),
                start, limit, newQFilterList);

        long time1 = System.currentTimeMillis();
        LOGGER.info("ICenterDataStoreService_saveData_singleQuery_time:{},start:{},limit:{}",
            (time1 - time0), start, limit);
        // 字段别名与字段信息的映射关系
        List<FieldInfo> storeFieldList = dataStoreBO.getStoreFieldInfoList();
        // Lets each mapping key, a number alias, find its field definition and value type.
        Map<String, FieldInfo> rep2AnoMapping =
            storeFieldList.stream()
                .collect(Collectors.toMap(FieldInfo::getNumberAlias, sf -> sf));

        List<CalResult> calResultList = reportResult.getCalResultList();
        // An empty page makes the caller's short-page check true, which ends paging.
        if (calResultList.isEmpty()){
            return 0;
        }
        List<EsBatchValue> esBatchValueList = Lists.newArrayListWithExpectedSize(calResultList.size());
        for (CalResult calResult : calResultList) {
            // rowdata 数据
            Row rowData = calResult.getRowData();
            List<EsPropertyValue> esPropertyValueList = Lists.newArrayListWithExpectedSize(calResultList.size());
            // Each document gets one value per deduplicated mapping entry, so every row carries
            // the same set of columns.
            for (Map.Entry<String, EsMappingBo> entry : bo.getMappingFieldMap().entrySet()) {
                String key = entry.getKey();
                FieldInfo fieldInfo = rep2AnoMapping.get(key);
                EsMappingBo value = entry.getValue();
                String esFieldKey = value.getEsFieldKey();
                String fieldAlias = value.getFieldAlias();
                Object newValue = null;
                // Columns ending in "ιindex" hold a custom sort position instead of a field value;
                // when the report has no custom sort for the field the value stays null.
                if (key.endsWith("ιindex")) {
                    Map<Object, Integer> idMap = bo.getCustomSortMap().get(fieldInfo.getRowFieldId());
                    if (idMap != null) {
                        // Strips the six-character suffix "ιindex" to get the number alias of the
                        // sorted field.
                        String numberAliasKey = key.substring(0, key.length() - 6);
                        FieldInfo sortOriginField = rep2AnoMapping.get(numberAliasKey);
                        if (FieldComplexType.BASE_DATA.getValue().equals(sortOriginField.getComplexType())) {
                            // For a base-data field the last segment is replaced by "id", so
                            // "a.org.name" becomes "a.org.id", because sort positions are keyed by
                            // record id.
                            numberAliasKey = numberAliasKey.substring(0, numberAliasKey.lastIndexOf(".")) + ".id";
                        }
                        // Looks up the row's raw value in the sort map; values not in the map give
                        // null.
                        newValue = idMap.get(rowData.get(numberAliasKey));
                    }
                } else {
                    // 计算值
                    newValue = ReportDataStoreServiceHelper.convertValue(fieldAlias, rowData.get(key));
                }
                EsPropertyValue esPropertyValue =
                    new EsPropertyValue(esFieldKey, getDataType(fieldInfo.getValueType()), newValue);
                esPropertyValueList.add(esPropertyValue);
            }
            // Row n of a page starting at 2500 gets document id 2500 + n; the local start is
            // incremented per row.
            EsBatchValue esBatchValue = new EsBatchValue(start++, esPropertyValueList.toArray(new EsPropertyValue[0]));
            esBatchValueList.add(esBatchValue);
        }
        // 批量保存数据
        ES_STORAGE.batchSave(bo.getEsIndex(), "t_data", esBatchValueList.toArray(new EsBatchValue[0]));
        return calResultList.size();
    }

    /**
     * es表头字段的映射关系
     *
     * @param esIndex es索引
     * @return 表头映射字段名称
     */
    private List<EsMappingBo> queryFieldMapList(String esIndex) {
        DynamicObject[] esMappings = ReportCenterServiceHelper.getEsMappings(esIndex);
        List<EsMappingBo> fieldMaps = Lists.newArrayListWithCapacity(esMappings.length);
        for (DynamicObject fieldMapDy : esMappings) {
            String numberAlias = fieldMapDy.getString("numberalias");
            String fieldAlias = fieldMapDy.getString("fieldalias");
            String esFieldKey = fieldMapDy.getString("esfieldkey");
            EsMappingBo esMappingBo = new EsMappingBo(fieldAlias, numberAlias, esFieldKey);
            fieldMaps.add(esMappingBo);
        }
        return fieldMaps;
    }

    /**
     * 保存字段映射关系时报表表头和es字段的映射
     *
     * @param esIndex es索引
     * @param fieldDataStoreBO 字段
     */
    private void saveEsMapping(String esIndex, FieldDataStoreBO fieldDataStoreBO) {
        List<FieldInfo> storeFieldInfoList = fieldDataStoreBO.getStoreFieldInfoList();
        List<EsMappingProperty> esMappingPropertyList =
            Lists.newArrayListWithExpectedSize(storeFieldInfoList.size());
        DynamicObjectCollection collection = new DynamicObjectCollection();
        InteServiceImpl intService = new InteServiceImpl();
        List<EnabledLang> enabledLang = intService.getEnabledLang();
        Set<String> addNumberSet = Sets.newHashSetWithExpectedSize(storeFieldInfoList.size());
        for (FieldInfo fieldInfo : storeFieldInfoList) {
            String number = fieldInfo.getNumber();
            // The cleaned field number becomes the column name, both in the index mapping and in
            // the saved record.
            String newAlias = ReportEsServiceHelper.replaceSpecChar(number);
            collection.add(buildMapping(fieldInfo, esIndex, newAlias));
            // Duplicate numbers still get a mapping record above, but they must not add a second
            // column to the mapping.
            if (!addNumberSet.add(number)) {
                continue;
            }
            String valueType = fieldInfo.getValueType();
            // 获取es中es字段名称对应字段类型
            EsMappingProperty esMappingProperty =
                new EsMappingProperty(newAlias, getDataType(valueType));
            // Multilingual fields also get an object column "<name>_l" with one keyword per
            // enabled language plus GLang.
            if (DataTypeEnum.LOCALESTRING.getDataTypeKey().equals(valueType)) {
                EsMappingProperty langMappingProperty =
                    new EsMappingProperty(newAlias + "_l", EsDataType.OBJECT);
                List<EsMappingProperty> langPropertyList =
                    Lists.newArrayListWithExpectedSize(enabledLang.size());
                for (EnabledLang lang : enabledLang) {
                    langPropertyList
                        .add(new EsMappingProperty(lang.getNumber(), EsDataType.KEYWORD));
                }
                langMappingProperty.nests.addAll(langPropertyList);
                // 国际化增加一个GLang字段，存当前值
                langMappingProperty.nests.add(getGLangMappingProp());
                esMappingPropertyList.add(langMappingProperty);
            }
            esMappingPropertyList.add(esMappingProperty);
        }
        // 添加表的映射
        ES_STORAGE.addMappingIndex(esIndex, "t_data", "strict",
            esMappingPropertyList.toArray(new EsMappingProperty[0]));
        // 保存表头和es字段的映射关系
        ReportCenterServiceHelper.saveEsMappings(collection);
    }

    /**
     * 获取es类型
     *
     * @param valueType 值类型
     * @return es类型
     */
    private EsDataType getDataType(String valueType) {
        EsDataType dataType = null;
        switch (DataTypeEnum.of(valueType)) {
            case LONG:
                dataType = EsDataType.LONG;
                break;
            case BIGDECIMAL:
                dataType = EsDataType.DOUBLE;
                break;
            case BOOLEAN:
                dataType = EsDataType.BOOLEAN;
                break;
            case STRING:
            case LOCALESTRING:
                dataType = EsDataType.KEYWORD;
                break;
            case DATETIME:
                dataType = EsDataType.DATE;
                break;
            case INTEGER:
                dataType = EsDataType.INTEGER;
                break;
            default:
        }
        return dataType;
    }

    /**
     * 构建单条表头字段与es字段关系映射数据
     *
     * @param fieldInfo 对应字段信息
     * @param esIndex es索引
     * @param esFieldKey es字段名称
     * @return 关系映射数据
     */
    private DynamicObject buildMapping(FieldInfo fieldInfo, String esIndex, String esFieldKey) {
        DynamicObject dynamicObject = ReportCenterServiceHelper.ES_MAPPINGS_HELPER.generateEmptyDynamicObject();
        dynamicObject.set("numberalias", fieldInfo.getNumberAlias());
        dynamicObject.set("fieldalias", fieldInfo.getNumber());
        dynamicObject.set("esfieldkey", esFieldKey);
        dynamicObject.set("esindex", esIndex);
        return dynamicObject;
    }

    /**
     * 保存es索引记录
     *
     * @param esIndex es索引
     * @param baseDataEsIndex 基础资料es索引
     */
    private void createIndex(String esIndex, String baseDataEsIndex) {
        DynamicObject dynamicObject = ReportCenterServiceHelper.ES_INDEX_HELPER.generateEmptyDynamicObject();
        dynamicObject.set("id", esIndex);
        dynamicObject.set("basedataesindex", baseDataEsIndex);
        dynamicObject.set("createtime", new Date());
        dynamicObject.set("status", EsIIndexService.STATUS_NORMAL);
        ReportCenterServiceHelper.saveEsIndex(dynamicObject);
    }

    /**
     * 存在基础资料或枚举字段时，创建基础资料es索引及映射
     *
     * @param esIndex es索引
     * @param fieldDataStoreBO 字段
     */
    private void handleBaseDataAndEnum(String esIndex, FieldDataStoreBO fieldDataStoreBO) {
        List<FieldInfo> storeFieldInfoList = fieldDataStoreBO.getStoreFieldInfoList();
        boolean hasBaseDataOrEnum = false;
        for (FieldInfo fieldInfo : storeFieldInfoList) {
            String controlType = fieldInfo.getControlType();
            String fieldAlias = fieldInfo.getNumber();
            if (ReportDataStoreServiceHelper.isBaseDataNameOrNum(fieldInfo.getComplexType(), fieldAlias)) {
                hasBaseDataOrEnum = true;
                break;
            }
            if (FieldControlType.COMBO.getValue().equals(controlType) || FieldControlType.MUL_COMBO.getValue().equals(controlType)) {
                hasBaseDataOrEnum = true;
                break;
            }
        }
        // create es index
        if (hasBaseDataOrEnum) {
            this.baseDataEsIndex = generateBaseDataEsIndex(esIndex);
            ES_STORAGE.createIndex("hr", this.baseDataEsIndex, null);
            // Multilingual names of lookup records go into "name_l", with one keyword per enabled
            // language plus GLang, matching addMultiLangProp.
            EsMappingProperty langMappingProperty =
                    new EsMappingProperty("name_l", EsDataType.OBJECT);
            InteServiceImpl intService = new InteServiceImpl();
            List<EnabledLang> enabledLang = intService.getEnabledLang();
            for (EnabledLang lang : enabledLang) {
                EsMappingProperty nestProperty = new EsMappingProperty(lang.getNumber(), EsDataType.KEYWORD);
                langMappingProperty.nests.add(nestProperty);
            }
            langMappingProperty.nests.add(getGLangMappingProp());
            // Enum documents fill id, type, fieldalias, name and name_l; base-data documents fill
            // id, number, type, baseDataNum, name and, when multilingual, name_l.
            EsMappingProperty[] esMappingProperties = {new EsMappingProperty("id", EsDataType.KEYWORD),
                    new EsMappingProperty("number", EsDataType.KEYWORD),
                    new EsMappingProperty("fieldalias", EsDataType.KEYWORD),
                    new EsMappingProperty("baseDataNum", EsDataType.KEYWORD),
                    new EsMappingProperty("type", EsDataType.KEYWORD),
                    new EsMappingProperty("name", EsDataType.KEYWORD),
                    langMappingProperty};
            // Declares the second index's mapping with the same "strict" argument as the main
            // index.
            ES_STORAGE.addMappingIndex(this.baseDataEsIndex, "t_data", "strict", esMappingProperties);
        }
    }

    /**
     * 保存枚举项和基础资料数据到基础资料es索引
     *
     * @param baseDataEsIndex 基础资料es索引
     * @param fieldDataStoreBO 字段
     * @param anObjId 分析对象id
     */
    private void saveDataWithBaseData(String baseDataEsIndex, FieldDataStoreBO fieldDataStoreBO, long anObjId) {
        List<FieldInfo> storeFieldInfoList = fieldDataStoreBO.getStoreFieldInfoList();
        AnObjEnumFieldHandler anObjEnumFieldHandler = new AnObjEnumFieldHandler(anObjId, new MainEntityTypeUtil());
        int id = 0;
        List<EsBatchValue> enumBatchValueList =
                Lists.newArrayListWithExpectedSize(storeFieldInfoList.size());
        InteServiceImpl intService = new InteServiceImpl();
        List<EnabledLang> enabledLang = intService.getEnabledLang();
        // Keyed by base-data number, so several fields referencing the same base data cause a
        // single load.
        Map<String, QFilter> baseDataFilterMap = Maps.newHashMapWithExpectedSize(storeFieldInfoList.size());
        // Collects every field alias per base-data number so that saveBaseData can combine their
        // permission filters.
        Map<String, Set<String>> fieldAliasMap = Maps.newHashMapWithExpectedSize(storeFieldInfoList.size());
        for (FieldInfo fieldInfo : storeFieldInfoList) {
            String controlType = fieldInfo.getControlType();
            String fieldAlias = fieldInfo.getNumber();
            if (ReportDataStoreServiceHelper.isBaseDataNameOrNum(fieldInfo.getComplexType(), fieldAlias)) {
                String baseDataNum = fieldInfo.getBaseDataNum();
                // Must run before saveBaseData, because for organization fields it adds a
                // view-scheme filter under this alias in f7PermissionQFilter.
                handleOrgBaseData(fieldInfo.getEntityNumber(), baseDataNum, fieldAlias);
                // Records of "haos_adminorghr" are not loaded into the second index here.
                if (!"haos_adminorghr".equals(baseDataNum)) {
                    String type = HisCommonService.getInstance().entityInhRelation(baseDataNum);
                    QFilter qFilter = null;
                    // Entities whose template is not the common one are limited to the current
                    // version; for the others qFilter stays null, meaning no extra condition.
                    if (!EnumEntityTpl.COMMON_TPL.getNumber().equals(type)) {
                        qFilter = new QFilter("iscurrentversion", "=", true);
                    }
                    // Adds the alias to the set for this base data, creating the set on first use.
                    Set<String> fieldAliasSet = fieldAliasMap.getOrDefault(baseDataNum, Sets.newHashSetWithExpectedSize(storeFieldInfoList.size()));
                    fieldAliasSet.add(fieldAlias);
                    fieldAliasMap.put(baseDataNum, fieldAliasSet);
                    // Overwriting is harmless, since the filter depends only on the base-data
                    // number.
                    baseDataFilterMap.put(baseDataNum, qFilter);
                }
            } else if (FieldControlType.COMBO.getValue().equals(controlType)
                    || FieldControlType.MUL_COMBO.getValue().equals(controlType)) {
                // Enum items are fetched per field, so the same enum used by two fields is written
                // twice, once under each fieldalias.
                List<AnObjEnumFieldHandler.AnObjEnumItem> enumItems = anObjEnumFieldHandler.getEnumItems(fieldAlias, fieldInfo.getEntityNumber());
                for (AnObjEnumFieldHandler.AnObjEnumItem enumItem : enumItems) {
                    EsPropertyValue idProperty = new EsPropertyValue("id", EsDataType.KEYWORD, enumItem.getValue());
                    // Type "1" marks enum items; base-data records use "0".
                    EsPropertyValue typeProperty = new EsPropertyValue("type", EsDataType.KEYWORD, "1");
                    EsPropertyValue aliasProperty = new EsPropertyValue("fieldalias", EsDataType.KEYWORD, fieldAlias);
                    // The plain name column holds the GLang text of the item name.
                    EsPropertyValue nameProperty = new EsPropertyValue("name", EsDataType.KEYWORD, enumItem.getName().get("GLang"));
                    EsPropertyValue langProperty = new EsPropertyValue("name_l", EsDataType.NESTED, null);
                    addMultiLangProp(enabledLang, enumItem.getName(), langProperty);
                    EsPropertyValue[] esPropertyValues = {
                            idProperty,
                            typeProperty,
                            aliasProperty,
                            nameProperty,
                            langProperty
                    };
                    EsBatchValue esBatchValue = new EsBatchValue(id++, esPropertyValues);
                    enumBatchValueList.add(esBatchValue);
                }
            }
        }
        // Enum items are saved in a single batch before any base data is loaded.
        ES_STORAGE.batchSave(baseDataEsIndex, "t_data", enumBatchValueList.toArray(new EsBatchValue[0]));
        saveBaseData(baseDataEsIndex, baseDataFilterMap, fieldAliasMap, id);
    }

    /**
     * 组织字段按视图方案追加过滤条件
     *
     * @param entityNum 实体编码
     * @param baseDataNum 基础资料编码
     * @param fieldAlias 字段编码
     */
    private void handleOrgBaseData(String entityNum, String baseDataNum, String fieldAlias) {
        if ("bos_org".equals(baseDataNum)) {
            MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entityNum);
            String pre = fieldAlias.substring(0, fieldAlias.lastIndexOf("."));
            int lastIndex = pre.lastIndexOf(".");
            if (lastIndex != -1) {
                pre = pre.substring(lastIndex + 1);
            }
            // The cast assumes the property found under that name on the entity is an organization
            // property.
            OrgProp orgProp = (OrgProp) dataEntityType.getAllFields().get(pre);
            OrgViewSchemeProp orgViewScheme = orgProp.getOrgViewScheme();
            String orgViewSchemeNumber =
                    orgViewScheme == null ? null : orgViewScheme.getNumber();
            if (HRStringUtils.isNotEmpty(orgViewSchemeNumber)) {
                List<Long> orgIdList =
                        OrgUnitServiceHelper.getAllOrgByViewNumber(orgViewSchemeNumber, true);
                QFilter qFilter = new QFilter("id", "in", orgIdList);
                // When the constructor received no filter map, the view-scheme filter is built but
                // not kept.
                if (this.f7PermissionQFilter != null) {
                    QFilter oldQFilter = this.f7PermissionQFilter.get(fieldAlias);
                    if (oldQFilter != null) {
                        qFilter.and(oldQFilter);
                    }
                    this.f7PermissionQFilter.put(fieldAlias, qFilter);
                }
            }
        }
    }

    /**
     * 按基础资料逐个保存数据
     *
     * @param baseDataEsIndex baseDataEsIndex
     * @param baseDataFilterMap baseDataFilterMap
     * @param fieldAliasMap fieldAliasMap
     * @param id id
     */
    private void saveBaseData(String baseDataEsIndex, Map<String, QFilter> baseDataFilterMap, Map<String, Set<String>> fieldAliasMap, int id) {
        InteServiceImpl intService = new InteServiceImpl();
        List<EnabledLang> enabledLang = intService.getEnabledLang();
        for (Map.Entry<String, QFilter> entry : baseDataFilterMap.entrySet()) {
            List<String> stopKeyList = getStopKeyList();
            if (ScheduleTaskServiceHelper.isStop(stopKeyList)) {
                return;
            }
            Set<String> fieldAliasSet = fieldAliasMap.get(entry.getKey());
            id = saveBaseData(baseDataEsIndex, entry.getKey(), fieldAliasSet, entry.getValue(), enabledLang, id);
        }
    }

    /**
     * 分页加载基础资料并保存到es
     *
     * @param baseDataEsIndex baseDataEsIndex
     * @param baseDataNum baseDataNum
     * @param fieldAliasSet fieldAliasSet
     * @param qFilter qFilter
     * @param enabledLang enabledLang
     * @param id id
     * @return 下一个可用的id
     */
    private int saveBaseData(String baseDataEsIndex, String baseDataNum, Set<String> fieldAliasSet,
                              QFilter qFilter, List<EnabledLang> enabledLang, int id) {
        List<QFilter> qFilterList = Lists.newArrayListWithExpectedSize(2);
        if (qFilter != null) {
            qFilterList.add(qFilter);
        }
        QFilter permissionQFilter = null;
        if (this.f7PermissionQFilter != null) {
            // Filters of different aliases are combined with OR, so a record allowed for any field
            // using this base data is written.
            for (String fieldAlias : fieldAliasSet) {
                QFilter subPermissionQFilter = this.f7PermissionQFilter.get(fieldAlias);
                if (subPermissionQFilter != null) {
                    if (permissionQFilter != null) {
                        permissionQFilter.or(subPermissionQFilter);
                    } else {
                        permissionQFilter = subPermissionQFilter;
                    }
                }
            }
            if (permissionQFilter != null) {
                qFilterList.add(permissionQFilter);
            }
        }
        QFilter[] qFilters = qFilterList.toArray(new QFilter[0]);
        int pageIndex = 0;
        DynamicObject[] load;
        do {
            List<String> stopKeyList = getStopKeyList();
            if (ScheduleTaskServiceHelper.isStop(stopKeyList)) {
                return id;
            }
            // Loads only id, number and name, MAX_SIZE_BASE_DATA records per page, starting from
            // page 0.
            load = BusinessDataServiceHelper.load(baseDataNum, "id,number,name", qFilters, null, pageIndex, MAX_SIZE_BASE_DATA);
            if (load.length == 0) {
                return id;
            }
            List<EsBatchValue> esBatchValueList = Lists.newArrayListWithExpectedSize(load.length);
            for (DynamicObject dynamicObject : load) {
                Object idValue = dynamicObject.get("id");
                String number = dynamicObject.getString("number");
                Object name = dynamicObject.get("name");
                // The id is stored as text, matching the keyword type of the id column.
                EsPropertyValue idProperty = new EsPropertyValue("id", EsDataType.KEYWORD, idValue.toString());
                EsPropertyValue numProperty = new EsPropertyValue("number", EsDataType.KEYWORD, number);
                EsPropertyValue typeProperty = new EsPropertyValue("type", EsDataType.KEYWORD, "0");
                EsPropertyValue baseDataNumProperty = new EsPropertyValue("baseDataNum", EsDataType.KEYWORD, baseDataNum);
                EsPropertyValue[] esPropertyValues;
                String normalName;
                // Multilingual names need a sixth slot for name_l; the plain name column takes the
                // GLang text.
                if (name instanceof ILocaleString) {
                    esPropertyValues = new EsPropertyValue[6];
                    normalName = (String) ((ILocaleString) name).get("GLang");
                    EsPropertyValue langProperty = new EsPropertyValue("name_l", EsDataType.NESTED, null);
                    addMultiLangProp(enabledLang, (ILocaleString) name, langProperty);
                    esPropertyValues[5] = langProperty;
                } else {
                    esPropertyValues = new EsPropertyValue[5];
                    // A non-multilingual name is converted by string concatenation, so a null name
                    // is stored as "null".
                    normalName = name + "";
                }
                esPropertyValues[0] = idProperty;
                esPropertyValues[1] = numProperty;
                esPropertyValues[2] = typeProperty;
                esPropertyValues[3] = baseDataNumProperty;
                EsPropertyValue nameProperty = new EsPropertyValue("name", EsDataType.KEYWORD, normalName);
                esPropertyValues[4] = nameProperty;
                // Ids keep counting from the value passed in, continuing after the enum items and
                // earlier base-data types.
                EsBatchValue esBatchValue = new EsBatchValue(id++, esPropertyValues);
                esBatchValueList.add(esBatchValue);
            }
            ES_STORAGE.batchSave(baseDataEsIndex, "t_data", esBatchValueList.toArray(new EsBatchValue[0]));
            pageIndex++;
        } while (load.length >= MAX_SIZE_BASE_DATA);
        return id;
    }

    /**
     * 构建并添加多语言属性
     *
     * @param enabledLang 启用的语言
     * @param multiLang 多语言
     * @param langProperty 多语言属性
     */
    private void addMultiLangProp(List<EnabledLang> enabledLang, ILocaleString multiLang, EsPropertyValue langProperty) {
        for (EnabledLang lang : enabledLang) {
            String number = lang.getNumber();
            String value = multiLang.get(number);
            EsPropertyValue nestProperty = new EsPropertyValue(number, EsDataType.KEYWORD, value);
            langProperty.nests.add(nestProperty);
        }
        String gLangValue = multiLang.get("GLang");
        EsPropertyValue nestProperty = new EsPropertyValue("GLang", EsDataType.KEYWORD, gLangValue);
        langProperty.nests.add(nestProperty);
    }

    /**
     * 获取国际化默认值字段映射属性GLang
     *
     * @return 属性
     */
    private EsMappingProperty getGLangMappingProp() {
        return new EsMappingProperty("GLang", EsDataType.KEYWORD);
    }

    /**
     * 为基础资料字段补全缺少的编码或名称字段
     *
     * @param fieldInfoList 字段列表
     */
    private void addBaseDataOtherField(List<FieldInfo> fieldInfoList) {
        Set<String> numAndNameFieldSet = Sets.newHashSetWithExpectedSize(fieldInfoList.size());
        // 缺少的字段Map
        Map<String, FieldInfo> otherFieldMap = Maps.newHashMapWithExpectedSize(fieldInfoList.size());
        for (FieldInfo fieldInfo : fieldInfoList) {
            String complexType = fieldInfo.getComplexType();
            String fieldAlias = fieldInfo.getNumber();
            if (ReportDataStoreServiceHelper.isBaseDataNameOrNum(complexType, fieldAlias)) {
                if (numAndNameFieldSet.add(fieldAlias)) {
                   // The field is now known to exist, so an earlier queued request for it is
                   // dropped.
                   otherFieldMap.remove(fieldAlias);
                   String pre = fieldAlias.substring(0, fieldAlias.lastIndexOf("."));
                   String otherKey;
                   // A field not ending in ".number" is treated as the name, so its partner is the
                   // number.
                   if (fieldAlias.endsWith(".number")) {
                       otherKey = pre + ".name";
                   } else {
                       otherKey = pre + ".number";
                   }
                   if (!numAndNameFieldSet.contains(otherKey)) {
                       otherFieldMap.put(otherKey, fieldInfo);
                   }
                }
            }
        }
        // New fields are appended after the scan, so the list is not modified while it is being
        // iterated.
        for (Map.Entry<String, FieldInfo> entry : otherFieldMap.entrySet()) {
            FieldInfo fieldInfo = entry.getValue();
            FieldInfo otherField = new FieldInfo();
            otherField.setNumber(entry.getKey());
            otherField.setNumberAlias(entry.getKey());
            otherField.setName(new LocaleString(entry.getKey()));
            otherField.setDisplayName(otherField.getName());
            otherField.setBaseDataNum(fieldInfo.getBaseDataNum());
            // The added name field gets the multilingual text control; the added number field gets
            // plain text.
            if (entry.getKey().endsWith(".name")) {
                otherField.setControlType(FieldControlType.MUL_LANG_TEXT.getValue());
            } else {
                otherField.setControlType(FieldControlType.TEXT.getValue());
            }
            // The value type, complex type, entity and type are copied from the field that caused
            // the addition.
            otherField.setValueType(fieldInfo.getValueType());
            otherField.setComplexType(fieldInfo.getComplexType());
            otherField.setEntityNumber(fieldInfo.getEntityNumber());
            otherField.setFieldPath(entry.getKey());
            otherField.setType(fieldInfo.getType());
            fieldInfoList.add(otherField);
        }
    }
}
