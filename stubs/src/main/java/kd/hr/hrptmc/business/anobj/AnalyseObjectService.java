// Stand-in for the report-management module's analysis objects: hrptmc_anobj rows and their hrptmc_anobjqueryfield rows, typed from the entity metadata.
package kd.hr.hrptmc.business.anobj;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.complexobj.util.MainEntityTypeUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.complexobj.DataTypeEnum;
import kd.hr.hbp.common.model.complexobj.FieldComplexType;
import kd.hr.hbp.common.model.complexobj.FieldControlType;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrptmc.business.repdesign.ReportManageService;
import kd.hr.hrptmc.business.repdesign.datastore.ReportDataStoreServiceHelper;
import kd.hr.hrptmc.common.model.anobj.JoinEntityBo;
import kd.hr.hrptmc.common.model.anobj.QueryFieldBo;

/**
 * Reads analysis objects through one shared instance, throwing when an object's row is missing or
 * has no main entity. Query field rows are read ordered by id, blank paths are skipped, and each
 * path is typed against entity metadata: a reference at the end takes the referenced entity's key
 * type and is kept as the base data number, and an unsupported kind throws. A field's name keeps
 * its non-blank translations, else the path. Report lookups go from the report's anobjid to these
 * fields and keep the requested aliases, the first row per alias winning; a null or empty alias
 * list gives an empty map.
 */
public class AnalyseObjectService {

    /**
     * The base data of administrative organisations; fields referring to it are admin-org fields.
     */
    public static final String ADMIN_ORG_ENTITY = "haos_adminorghr";

    private static final AnalyseObjectService INSTANCE = new AnalyseObjectService();

    private final HRBaseServiceHelper anObjHelper = new HRBaseServiceHelper("hrptmc_anobj");
    private final HRBaseServiceHelper queryFieldHelper = new HRBaseServiceHelper("hrptmc_anobjqueryfield");

    private AnalyseObjectService() {
    }

    public static AnalyseObjectService getInstance() {
        return INSTANCE;
    }

    /**
     * The entities the analysis object reads: its main entity (alias "").
     */
    public List<JoinEntityBo> queryAndAssembleJoinEntities(long anObjId) {
        DynamicObject anObj = loadAnObj(anObjId);
        String mainEntity = anObj.getString("mainentity");
        if (HRStringUtils.isEmpty(mainEntity)) {
            throw new KDBizException("Analysis object " + anObjId + " has no main entity.");
        }
        List<JoinEntityBo> joinEntities = new ArrayList<>(1);
        joinEntities.add(new JoinEntityBo(mainEntity.trim(), "", true));
        return joinEntities;
    }

    /**
     * The analysis object's query fields in row order, each typed from the main entity's metadata.
     */
    public List<QueryFieldBo> queryAndAssembleQueryFields(long anObjId) {
        String mainEntity = queryAndAssembleJoinEntities(anObjId).get(0).getEntityNumber();
        DynamicObject[] rows = queryFieldHelper.query("id,anobj,fieldpath,name",
                new QFilter[]{new QFilter("anobj", "=", anObjId)}, "id asc");
        MainEntityTypeUtil typeUtil = new MainEntityTypeUtil();
        List<QueryFieldBo> fields = new ArrayList<>(rows.length);
        for (DynamicObject row : rows) {
            String path = row.getString("fieldpath");
            if (HRStringUtils.isEmpty(path)) {
                continue;
            }
            QueryFieldBo field = assembleQueryField(typeUtil, mainEntity, path.trim());
            field.setId(row.getLong("id"));
            field.setName(toName(row.getLocaleString("name"), field.getFieldPath()));
            fields.add(field);
        }
        return fields;
    }

    /**
     * The analysis object's own conditions (its "filter": a JSON list of serialized filters, or one
     * serialized filter), as a list the caller may add to.
     */
    public List<QFilter> getQueryQFilter(long anObjId, List<QueryFieldBo> queryFields) {
        DynamicObject anObj = loadAnObj(anObjId);
        return ReportDataStoreServiceHelper.getDataFilter(anObj.getString("filter"), queryFields);
    }

    /**
     * For the given aliases that are admin-org fields of the report's analysis object: alias ->
     * query field id. Other aliases are left out.
     */
    public Map<String, Long> queryAdminOrgFieldIdByFieldAlias(long reportId, List<String> fieldAliases) {
        Map<String, Long> result = new HashMap<>();
        Map<String, QueryFieldBo> fieldMap = queryReportFieldMap(reportId, fieldAliases);
        for (Map.Entry<String, QueryFieldBo> entry : fieldMap.entrySet()) {
            if (ADMIN_ORG_ENTITY.equals(entry.getValue().getBaseDataNum())) {
                result.put(entry.getKey(), entry.getValue().getId());
            }
        }
        return result;
    }

    /**
     * For the given aliases that are query fields of the report's analysis object: alias -> query
     * field id. Unknown aliases are left out.
     */
    public Map<String, Long> queryFieldIdByFieldAlias(long reportId, List<String> fieldAliases) {
        Map<String, Long> result = new HashMap<>();
        queryReportFieldMap(reportId, fieldAliases).forEach((alias, field) -> result.put(alias, field.getId()));
        return result;
    }

    private Map<String, QueryFieldBo> queryReportFieldMap(long reportId, List<String> fieldAliases) {
        if (fieldAliases == null || fieldAliases.isEmpty()) {
            return Collections.emptyMap();
        }
        DynamicObject report = ReportManageService.getRptManage(reportId);
        List<QueryFieldBo> fields = queryAndAssembleQueryFields(report.getLong("anobjid"));
        Map<String, QueryFieldBo> result = new HashMap<>();
        for (QueryFieldBo field : fields) {
            if (fieldAliases.contains(field.getFieldPath())) {
                result.putIfAbsent(field.getFieldPath(), field);
            }
        }
        return result;
    }

    private DynamicObject loadAnObj(long anObjId) {
        DynamicObject anObj = anObjHelper.loadSingle(anObjId);
        if (anObj == null) {
            throw new KDBizException("Analysis object " + anObjId + " does not exist.");
        }
        return anObj;
    }

    private static LocaleString toName(ILocaleString name, String path) {
        LocaleString result = new LocaleString();
        if (name instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) name).entrySet()) {
                if (entry.getValue() != null && HRStringUtils.isNotEmpty(entry.getValue().toString())) {
                    result.put(String.valueOf(entry.getKey()), entry.getValue().toString());
                }
            }
        }
        if (result.isEmpty()) {
            result.setLocaleValue(path);
        }
        return result;
    }

    /**
     * Types a field path by walking it through the main entity's metadata: every step but the
     * last must be a reference. A path ending in ".name" or ".number" after a reference is a
     * base-data field of the referenced entity.
     */
    private static QueryFieldBo assembleQueryField(MainEntityTypeUtil typeUtil, String mainEntity, String path) {
        String[] steps = path.split("\\.");
        String owner = mainEntity;
        String refOwner = null;
        DynamicProperty property = null;
        for (int i = 0; i < steps.length; i++) {
            if (i > 0) {
                if (!"ref".equals(property.getKind())) {
                    throw new KDBizException("Field path " + path + " of " + mainEntity
                            + " goes through " + steps[i - 1] + ", which is not a reference.");
                }
                refOwner = owner;
                owner = property.getRefEntity();
            }
            MainEntityType type = typeUtil.getMainEntityType(owner);
            property = type.getProperty(steps[i]);
            if (property == null) {
                throw new KDBizException("Entity " + owner + " has no field " + steps[i] + " (path " + path + ").");
            }
        }
        QueryFieldBo field = new QueryFieldBo();
        field.setFieldPath(path);
        String last = steps[steps.length - 1];
        boolean baseData = refOwner != null && ("name".equals(last) || "number".equals(last));
        if (baseData) {
            field.setComplexType(FieldComplexType.BASE_DATA.getValue());
            field.setBaseDataNum(owner);
            field.setEntityNumber(refOwner);
        } else {
            field.setComplexType(FieldComplexType.NORMAL.getValue());
            field.setEntityNumber(owner);
        }
        String kind = property.getKind();
        if ("ref".equals(kind)) {
            field.setBaseDataNum(property.getRefEntity());
            kind = typeUtil.getMainEntityType(property.getRefEntity()).getKeyType();
        }
        switch (kind) {
            case "text":
                setTypes(field, DataTypeEnum.STRING, FieldControlType.TEXT);
                break;
            case "locale":
                setTypes(field, DataTypeEnum.LOCALESTRING, FieldControlType.MUL_LANG_TEXT);
                break;
            case "combo":
                setTypes(field, DataTypeEnum.STRING, FieldControlType.COMBO);
                break;
            case "long":
                setTypes(field, DataTypeEnum.LONG, FieldControlType.NUMBER);
                break;
            case "int":
                setTypes(field, DataTypeEnum.INTEGER, FieldControlType.NUMBER);
                break;
            case "decimal":
                setTypes(field, DataTypeEnum.BIGDECIMAL, FieldControlType.NUMBER);
                break;
            case "boolean":
                setTypes(field, DataTypeEnum.BOOLEAN, FieldControlType.CHECKBOX);
                break;
            case "date":
                setTypes(field, DataTypeEnum.DATETIME, FieldControlType.DATE);
                break;
            default:
                throw new KDBizException("Field path " + path + " of " + mainEntity + " ends in a " + kind
                        + " field, which a report cannot show.");
        }
        return field;
    }

    private static void setTypes(QueryFieldBo field, DataTypeEnum valueType, FieldControlType controlType) {
        field.setValueType(valueType.getDataTypeKey());
        field.setControlType(controlType.getValue());
    }
}
