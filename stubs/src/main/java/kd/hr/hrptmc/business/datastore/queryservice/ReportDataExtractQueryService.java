// Stand-in for the report-management module's detail query: reads a page of the analysis object's main entity through the ORM.
package kd.hr.hrptmc.business.datastore.queryservice;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrptmc.business.anobj.AnalyseObjectService;
import kd.hr.hrptmc.business.repcalculate.model.CalResult;
import kd.hr.hrptmc.business.repcalculate.model.ReportResult;
import kd.hr.hrptmc.business.repdesign.info.FieldInfo;
import kd.hr.hrptmc.common.model.anobj.JoinEntityBo;

public class ReportDataExtractQueryService {

    private static final Log LOGGER = LogFactory.getLog(ReportDataExtractQueryService.class);

    /**
     * One page of the report's detail rows: the analysis object's main entity read with the
     * fields' paths and the filters, ordered by key, from row start (limit rows; limit <= 0: all).
     * Each row holds the fields' values by number alias; sort-index fields are not read here.
     */
    public ReportResult queryDetailData(long anObjId, long reportId, List<FieldInfo> fieldInfoList, int start,
                                        int limit, List<QFilter> qFilters) {
        String mainEntity = AnalyseObjectService.getInstance().queryAndAssembleJoinEntities(anObjId).stream()
                .filter(JoinEntityBo::isMainEntity).findFirst().get().getEntityNumber();
        Map<String, String> pathByAlias = new LinkedHashMap<>();
        Set<String> paths = new LinkedHashSet<>();
        for (FieldInfo fieldInfo : fieldInfoList) {
            if (FieldInfo.TYPE_SORT_INDEX.equals(fieldInfo.getType())) {
                continue;
            }
            String path = HRStringUtils.isNotEmpty(fieldInfo.getFieldPath()) ? fieldInfo.getFieldPath() : fieldInfo.getNumber();
            pathByAlias.put(fieldInfo.getNumberAlias(), path);
            paths.add(path);
        }
        QFilter[] filters = qFilters == null ? new QFilter[0] : qFilters.toArray(new QFilter[0]);
        DynamicObject[] rows = EntityStore.queryOriginal(mainEntity, String.join(",", paths), filters, "id asc",
                start, limit);
        LOGGER.info("ReportDataExtractQueryService.queryDetailData report {} entity {} start {} limit {}: {} rows",
                reportId, mainEntity, start, limit, rows.length);
        List<CalResult> results = new ArrayList<>(rows.length);
        for (DynamicObject row : rows) {
            Map<String, Object> values = new LinkedHashMap<>();
            for (Map.Entry<String, String> entry : pathByAlias.entrySet()) {
                values.put(entry.getKey(), row.get(entry.getValue()));
            }
            results.add(new CalResult(new Row(values)));
        }
        return new ReportResult(results);
    }
}
