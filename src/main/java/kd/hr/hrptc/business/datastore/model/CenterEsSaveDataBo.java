/*
 * Carries the inputs for one batch of data collection into an ES index: the task or subscription
 * id and the report id, the field collection BO, custom sort orders, query filters, the query
 * service, the start/limit window, the target index and the field mappings. It is a plain mutable
 * holder. The constructor fills all ten fields, and each field has a getter and a setter with no
 * validation, so nulls and negative numbers pass through unchanged. Every field except esIndex is
 * package-private, so code in this package can read them directly, but esIndex only through its
 * accessors.
 */
package kd.hr.hrptc.business.datastore.model;

import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.hr.hrptmc.business.datastore.queryservice.ReportDataExtractQueryService;
import kd.hr.hrptmc.business.repdesign.datastore.FieldDataStoreBO;

/**
 * @description ES存储BO
 */
public class CenterEsSaveDataBo {

    /**
     * 任务/我的订阅主键
     */
    long anObjId;
    /**
     * 报表id
     */
    long reportId;
    /**
     * 字段采集BO
     */
    FieldDataStoreBO dataStoreBO;
    /**
     * 自定义排序字段
     */
    Map<String, Map<Object, Integer>> customSortMap;
    /**
     * 查询过滤条件
     */
    List<QFilter> newQFilterList;
    /**
     * 查询服务
     */
    ReportDataExtractQueryService queryService;
    /**
     * 采集起始点
     */
    int start;
    /**
     * 采集数量
     */
    int limit;
    /**
     * ES索引
     */
    private String esIndex;
    /**
     * 字段映射
     */
    Map<String, EsMappingBo> mappingFieldMap;

    /**
     * Arguments follow the field order; start and limit are stored as given, with no check that
     * limit is positive.
     */
    public CenterEsSaveDataBo(long anObjId, long reportId, FieldDataStoreBO dataStoreBO, Map<String, Map<Object, Integer>> customSortMap
            , List<QFilter> newQFilterList, ReportDataExtractQueryService queryService, int start, int limit
            , String esIndex, Map<String, EsMappingBo> mappingFieldMap) {
        this.anObjId = anObjId;
        this.reportId = reportId;
        this.dataStoreBO = dataStoreBO;
        // The maps and the filter list are stored by reference, so later changes the caller makes
        // to them show through this object.
        this.customSortMap = customSortMap;
        this.newQFilterList = newQFilterList;
        this.queryService = queryService;
        this.start = start;
        this.limit = limit;
        // esIndex is the only private field, so same-package code must use getEsIndex and
        // setEsIndex for it.
        this.esIndex = esIndex;
        this.mappingFieldMap = mappingFieldMap;
    }

    public long getAnObjId() {
        return anObjId;
    }

    public void setAnObjId(long anObjId) {
        this.anObjId = anObjId;
    }

    public long getReportId() {
        return reportId;
    }

    public void setReportId(long reportId) {
        this.reportId = reportId;
    }

    public FieldDataStoreBO getDataStoreBO() {
        return dataStoreBO;
    }

    public void setDataStoreBO(FieldDataStoreBO dataStoreBO) {
        this.dataStoreBO = dataStoreBO;
    }

    public Map<String, Map<Object, Integer>> getCustomSortMap() {
        return customSortMap;
    }

    public void setCustomSortMap(Map<String, Map<Object, Integer>> customSortMap) {
        this.customSortMap = customSortMap;
    }

    public List<QFilter> getNewQFilterList() {
        return newQFilterList;
    }

    public void setNewQFilterList(List<QFilter> newQFilterList) {
        this.newQFilterList = newQFilterList;
    }

    public ReportDataExtractQueryService getQueryService() {
        return queryService;
    }

    public void setQueryService(ReportDataExtractQueryService queryService) {
        this.queryService = queryService;
    }

    public int getStart() {
        return start;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public String getEsIndex() {
        return esIndex;
    }

    public void setEsIndex(String esIndex) {
        this.esIndex = esIndex;
    }

    public Map<String, EsMappingBo> getMappingFieldMap() {
        return mappingFieldMap;
    }

    public void setMappingFieldMap(Map<String, EsMappingBo> mappingFieldMap) {
        this.mappingFieldMap = mappingFieldMap;
    }
}
