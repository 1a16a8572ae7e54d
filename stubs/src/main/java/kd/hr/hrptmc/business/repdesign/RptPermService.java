// Stand-in for the report-management module's report permissions: hrptmc_rptperm (data) and hrptmc_rptfieldperm (field) rows.
package kd.hr.hrptmc.business.repdesign;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

public class RptPermService {

    private static final HRBaseServiceHelper DATA_PERM_HELPER = new HRBaseServiceHelper("hrptmc_rptperm");
    private static final HRBaseServiceHelper FIELD_PERM_HELPER = new HRBaseServiceHelper("hrptmc_rptfieldperm");
    private static final String FIELD_PERM_SELECT = "id,queryfield,queryfield.fieldpath,structid,filter";

    /**
     * The user's data filter on the report's rows: the OR of his hrptmc_rptperm rows' filters.
     * Null (no restriction) when he has no row or a row with no filter.
     */
    public static QFilter getRptPerm(long userId, long reportId) {
        DynamicObject[] rows = DATA_PERM_HELPER.queryOriginalArray("id,datafilter", new QFilter[]{
                new QFilter("user", "=", userId), new QFilter("report", "=", reportId)});
        List<String> filters = new ArrayList<>(rows.length);
        for (DynamicObject row : rows) {
            filters.add(row.getString("datafilter"));
        }
        return orFilters(filters);
    }

    /**
     * The user's field permissions on the report: field alias -> the OR of his filters for it
     * (on the field's base data). Empty when he has none; the map may be changed by the caller.
     */
    public static Map<String, QFilter> getQueryFieldPerm(long userId, long reportId) {
        Map<String, List<String>> filtersByAlias = new HashMap<>();
        for (DynamicObject row : queryFieldPermRows(userId, reportId, null)) {
            String alias = row.getString("queryfield.fieldpath");
            if (HRStringUtils.isNotEmpty(alias)) {
                filtersByAlias.computeIfAbsent(alias.trim(), key -> new ArrayList<>()).add(row.getString("filter"));
            }
        }
        Map<String, QFilter> result = new HashMap<>();
        filtersByAlias.forEach((alias, filters) -> {
            QFilter filter = orFilters(filters);
            if (filter != null) {
                result.put(alias, filter);
            }
        });
        return result;
    }

    /**
     * The user's permission filter for one field of the report, found by its alias; null when
     * unrestricted.
     */
    public static QFilter getQueryFieldPerm(long userId, long reportId, String fieldAlias) {
        List<String> filters = new ArrayList<>();
        for (DynamicObject row : queryFieldPermRows(userId, reportId,
                new QFilter("queryfield.fieldpath", "=", fieldAlias))) {
            filters.add(row.getString("filter"));
        }
        return orFilters(filters);
    }

    /**
     * The user's permission filter for one query field within one admin-org structure; null when
     * unrestricted.
     */
    public static QFilter getQueryFieldPerm(long userId, long reportId, long fieldId, long structId) {
        QFilter fieldFilter = new QFilter("queryfield", "=", fieldId);
        fieldFilter.and(new QFilter("structid", "=", structId));
        List<String> filters = new ArrayList<>();
        for (DynamicObject row : queryFieldPermRows(userId, reportId, fieldFilter)) {
            filters.add(row.getString("filter"));
        }
        return orFilters(filters);
    }

    /**
     * The admin-org structures (non-zero structid) the user has permission rows for on one query
     * field of the report.
     */
    public static List<Long> getStructIds(long userId, long reportId, long fieldId) {
        Set<Long> structIds = new LinkedHashSet<>();
        for (DynamicObject row : queryFieldPermRows(userId, reportId, new QFilter("queryfield", "=", fieldId))) {
            long structId = row.getLong("structid");
            if (structId != 0L) {
                structIds.add(structId);
            }
        }
        return new ArrayList<>(structIds);
    }

    private static DynamicObject[] queryFieldPermRows(long userId, long reportId, QFilter extra) {
        List<QFilter> filters = new ArrayList<>(3);
        filters.add(new QFilter("user", "=", userId));
        filters.add(new QFilter("report", "=", reportId));
        if (extra != null) {
            filters.add(extra);
        }
        return FIELD_PERM_HELPER.queryOriginalArray(FIELD_PERM_SELECT, filters.toArray(new QFilter[0]));
    }

    /**
     * The OR of serialized filters; null when there is none or one of them is blank (that row
     * grants everything).
     */
    private static QFilter orFilters(List<String> serializedFilters) {
        QFilter result = null;
        for (String serialized : serializedFilters) {
            if (HRStringUtils.isEmpty(serialized)) {
                return null;
            }
            QFilter filter = QFilter.fromSerializedString(serialized.trim());
            if (result == null) {
                result = filter;
            } else {
                result.or(filter);
            }
        }
        return result;
    }
}
