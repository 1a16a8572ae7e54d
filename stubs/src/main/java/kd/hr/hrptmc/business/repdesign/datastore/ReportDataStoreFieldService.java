// Stand-in for the report-management module's store-field service: a report's store fields are its analysis object's query fields.
package kd.hr.hrptmc.business.repdesign.datastore;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.exception.KDBizException;
import kd.hr.hbp.common.model.complexobj.DataTypeEnum;
import kd.hr.hbp.common.model.complexobj.FieldComplexType;
import kd.hr.hbp.common.model.complexobj.FieldControlType;
import kd.hr.hrptmc.business.anobj.AnalyseObjectService;
import kd.hr.hrptmc.business.repdesign.info.FieldInfo;
import kd.hr.hrptmc.common.model.anobj.JoinEntityBo;
import kd.hr.hrptmc.common.model.anobj.QueryFieldBo;

public class ReportDataStoreFieldService {

    /**
     * Suffix of the field holding another field's custom sort position.
     */
    public static final String SORT_INDEX_SUFFIX = "ιindex";

    private final DynamicObject report;
    private final List<JoinEntityBo> joinEntityBos;
    private final boolean withSortIndexFields;

    /**
     * @param report the hrptmc_reportmanage row
     * @param joinEntityBos the entities of the report's analysis object
     * @param withSortIndexFields whether a custom-sorted field also gets its "<alias>ιindex" field
     */
    public ReportDataStoreFieldService(DynamicObject report, List<JoinEntityBo> joinEntityBos,
                                       boolean withSortIndexFields) {
        this.report = report;
        this.joinEntityBos = joinEntityBos;
        this.withSortIndexFields = withSortIndexFields;
    }

    /**
     * The report's store fields: each query field of its analysis object (number = number alias =
     * path), then, when asked, one sort-index field per custom-sorted field.
     */
    public FieldDataStoreBO getField() {
        long reportId = report.getLong("id");
        long anObjId = report.getLong("anobjid");
        String mainEntity = joinEntityBos.stream().filter(JoinEntityBo::isMainEntity)
                .map(JoinEntityBo::getEntityNumber).findFirst()
                .orElseThrow(() -> new KDBizException("Report " + reportId + " has no main entity to read."));
        List<QueryFieldBo> queryFields = AnalyseObjectService.getInstance().queryAndAssembleQueryFields(anObjId);
        if (queryFields.isEmpty()) {
            throw new KDBizException("Analysis object " + anObjId + " of " + mainEntity + " has no query fields.");
        }
        List<FieldInfo> fields = new ArrayList<>(queryFields.size());
        for (QueryFieldBo queryField : queryFields) {
            fields.add(toFieldInfo(queryField));
        }
        if (withSortIndexFields) {
            Map<String, Map<Object, Integer>> customSortMap = ReportDataStoreServiceHelper.getCustomSortMap(reportId);
            List<FieldInfo> sortFields = new ArrayList<>();
            for (FieldInfo field : fields) {
                if (customSortMap.containsKey(field.getRowFieldId())) {
                    sortFields.add(toSortIndexField(field));
                }
            }
            fields.addAll(sortFields);
        }
        return new FieldDataStoreBO(fields);
    }

    private static FieldInfo toFieldInfo(QueryFieldBo queryField) {
        FieldInfo field = new FieldInfo();
        field.setNumber(queryField.getFieldPath());
        field.setNumberAlias(queryField.getFieldPath());
        field.setFieldPath(queryField.getFieldPath());
        field.setName(queryField.getName());
        field.setDisplayName(queryField.getName());
        field.setBaseDataNum(queryField.getBaseDataNum());
        field.setControlType(queryField.getControlType());
        field.setValueType(queryField.getValueType());
        field.setComplexType(queryField.getComplexType());
        field.setEntityNumber(queryField.getEntityNumber());
        field.setType(FieldInfo.TYPE_QUERY_FIELD);
        field.setRowFieldId(String.valueOf(queryField.getId()));
        return field;
    }

    private static FieldInfo toSortIndexField(FieldInfo origin) {
        String alias = origin.getNumberAlias() + SORT_INDEX_SUFFIX;
        FieldInfo field = new FieldInfo();
        field.setNumber(alias);
        field.setNumberAlias(alias);
        field.setName(new LocaleString(alias));
        field.setDisplayName(field.getName());
        field.setControlType(FieldControlType.NUMBER.getValue());
        field.setValueType(DataTypeEnum.INTEGER.getDataTypeKey());
        field.setComplexType(FieldComplexType.NORMAL.getValue());
        field.setEntityNumber(origin.getEntityNumber());
        field.setType(FieldInfo.TYPE_SORT_INDEX);
        field.setRowFieldId(origin.getRowFieldId());
        return field;
    }
}
