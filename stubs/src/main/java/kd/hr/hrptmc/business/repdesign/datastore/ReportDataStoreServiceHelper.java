// Stand-in for the report-management module's data-store helper: report data filters, custom sort orders (hrptmc_rptcustomsort rows) and stored values.
package kd.hr.hrptmc.business.repdesign.datastore;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.complexobj.util.MainEntityTypeUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.complexobj.DataTypeEnum;
import kd.hr.hbp.common.model.complexobj.FieldComplexType;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrptmc.business.anobj.AnalyseObjectService;
import kd.hr.hrptmc.business.repdesign.ReportManageService;
import kd.hr.hrptmc.common.model.anobj.QueryFieldBo;

public class ReportDataStoreServiceHelper {

    private static final Log LOGGER = LogFactory.getLog(ReportDataStoreServiceHelper.class);

    private static final HRBaseServiceHelper CUSTOM_SORT_HELPER = new HRBaseServiceHelper("hrptmc_rptcustomsort");

    /**
     * The report's custom sort orders: query field id (as text) -> field value -> position. A
     * base-data field is ordered by the base data's id, other fields by their value; each
     * hrptmc_rptcustomsort row gives one value its position ("position").
     */
    public static Map<String, Map<Object, Integer>> getCustomSortMap(long reportId) {
        Map<String, Map<Object, Integer>> result = new HashMap<>();
        DynamicObject[] rows = CUSTOM_SORT_HELPER.queryOriginalArray("id,queryfield,value,position",
                new QFilter[]{new QFilter("report", "=", reportId)});
        if (rows.length == 0) {
            return result;
        }
        long anObjId = ReportManageService.getRptManage(reportId).getLong("anobjid");
        Map<Long, QueryFieldBo> fieldMap = new HashMap<>();
        for (QueryFieldBo field : AnalyseObjectService.getInstance().queryAndAssembleQueryFields(anObjId)) {
            fieldMap.put(field.getId(), field);
        }
        MainEntityTypeUtil typeUtil = new MainEntityTypeUtil();
        for (DynamicObject row : rows) {
            long fieldId = row.getLong("queryfield");
            QueryFieldBo field = fieldMap.get(fieldId);
            if (field == null) {
                LOGGER.warn("Custom sort row {} of report {} names query field {}, which its analysis object lacks.",
                        row.getLong("id"), reportId, fieldId);
                continue;
            }
            Object value = toSortValue(field, row.getString("value"), typeUtil);
            result.computeIfAbsent(String.valueOf(fieldId), key -> new LinkedHashMap<>()).put(value, row.getInt("position"));
        }
        return result;
    }

    private static Object toSortValue(QueryFieldBo field, String text, MainEntityTypeUtil typeUtil) {
        String value = text == null ? "" : text.trim();
        if (FieldComplexType.BASE_DATA.getValue().equals(field.getComplexType())) {
            String keyType = typeUtil.getMainEntityType(field.getBaseDataNum()).getKeyType();
            return "text".equals(keyType) ? value : Long.valueOf(value);
        }
        switch (DataTypeEnum.of(field.getValueType())) {
            case LONG:
                return Long.valueOf(value);
            case INTEGER:
                return Integer.valueOf(value);
            case BIGDECIMAL:
                return new BigDecimal(value);
            case BOOLEAN:
                return Boolean.valueOf(value);
            default:
                return value;
        }
    }

    /**
     * The conditions a stored filter text holds, as a list the caller may add to. The text is a
     * JSON list of serialized filters, or one serialized filter; blank means none. The filters'
     * properties are paths on the analysis object's main entity, which are also its query fields'
     * aliases.
     */
    public static List<QFilter> getDataFilter(String dataFilter, List<QueryFieldBo> queryFields) {
        List<QFilter> filters = new ArrayList<>();
        if (HRStringUtils.isEmpty(dataFilter)) {
            return filters;
        }
        String text = dataFilter.trim();
        if (text.startsWith("[")) {
            for (String serialized : SerializationUtils.fromJsonStringToList(text, String.class)) {
                if (HRStringUtils.isNotEmpty(serialized)) {
                    filters.add(QFilter.fromSerializedString(serialized));
                }
            }
        } else if (text.startsWith("{")) {
            filters.add(QFilter.fromSerializedString(text));
        } else {
            throw new KDBizException("Data filter is neither a serialized filter nor a list of them: " + text);
        }
        LOGGER.info("ReportDataStoreServiceHelper.getDataFilter: {} filters over {} query fields", filters.size(),
                queryFields == null ? 0 : queryFields.size());
        return filters;
    }

    /**
     * A row value as the report store keeps it: multi-language text as its current-language text,
     * a character as text, a blank text (stored as " ") and an empty reference key (0, under an
     * alias ending in ".id") as no value, dates as plain dates.
     */
    public static Object convertValue(String fieldAlias, Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof ILocaleString) {
            value = ((ILocaleString) value).getLocaleValue();
        } else if (value instanceof Character) {
            value = value.toString();
        }
        if (value instanceof String) {
            return HRStringUtils.isEmpty((String) value) ? null : value;
        }
        if (value instanceof Date) {
            return new Date(((Date) value).getTime());
        }
        if (fieldAlias != null && fieldAlias.endsWith(".id") && value instanceof Number
                && ((Number) value).longValue() == 0L) {
            return null;
        }
        return value;
    }

    /**
     * Whether a field is the number or the name of a base data ("org.number", "org.name").
     */
    public static boolean isBaseDataNameOrNum(String complexType, String fieldAlias) {
        return FieldComplexType.BASE_DATA.getValue().equals(complexType) && fieldAlias != null
                && (fieldAlias.endsWith(".number") || fieldAlias.endsWith(".name"));
    }
}
