// Stand-in for the report-management module's field transfer util: adds the key fields a report's store needs.
package kd.hr.hrptmc.business.datastore.metadata.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;
import kd.hr.hbp.business.service.complexobj.util.MainEntityTypeUtil;
import kd.hr.hbp.common.model.complexobj.DataTypeEnum;
import kd.hr.hbp.common.model.complexobj.FieldComplexType;
import kd.hr.hbp.common.model.complexobj.FieldControlType;
import kd.hr.hrptmc.business.anobj.AnalyseObjectService;
import kd.hr.hrptmc.business.repdesign.datastore.ReportDataStoreServiceHelper;
import kd.hr.hrptmc.business.repdesign.info.FieldInfo;
import kd.hr.hrptmc.common.model.anobj.JoinEntityBo;

public class RptMetaFieldTransferUtil {

    /**
     * For each base-data number or name field ("org.name"), adds the base data's id field
     * ("org.id") when the list lacks it.
     */
    public static void addBaseDataIdFieldForReport(List<FieldInfo> fieldInfoList, MainEntityTypeUtil mainEntityTypeUtil) {
        Set<String> numbers = numbers(fieldInfoList);
        List<FieldInfo> added = new ArrayList<>();
        for (FieldInfo fieldInfo : fieldInfoList) {
            String alias = fieldInfo.getNumber();
            if (!ReportDataStoreServiceHelper.isBaseDataNameOrNum(fieldInfo.getComplexType(), alias)) {
                continue;
            }
            String idPath = alias.substring(0, alias.lastIndexOf('.')) + ".id";
            if (numbers.add(idPath)) {
                String keyType = mainEntityTypeUtil.getMainEntityType(fieldInfo.getBaseDataNum()).getKeyType();
                FieldInfo idField = keyField(idPath, keyType, fieldInfo.getEntityNumber());
                idField.setBaseDataNum(fieldInfo.getBaseDataNum());
                idField.setRowFieldId(fieldInfo.getRowFieldId());
                added.add(idField);
            }
        }
        fieldInfoList.addAll(added);
    }

    /**
     * For each entity the analysis object reads, adds its key field ("id" for the main entity)
     * when the list lacks it.
     */
    public static void addJoinEntityIdFieldForReport(long anObjId, List<FieldInfo> fieldInfoList) {
        Set<String> numbers = numbers(fieldInfoList);
        MainEntityTypeUtil typeUtil = new MainEntityTypeUtil();
        for (JoinEntityBo joinEntity : AnalyseObjectService.getInstance().queryAndAssembleJoinEntities(anObjId)) {
            String alias = joinEntity.getEntityAlias();
            String idPath = alias == null || alias.isEmpty() ? "id" : alias + ".id";
            if (numbers.add(idPath)) {
                String keyType = typeUtil.getMainEntityType(joinEntity.getEntityNumber()).getKeyType();
                fieldInfoList.add(keyField(idPath, keyType, joinEntity.getEntityNumber()));
            }
        }
    }

    private static Set<String> numbers(List<FieldInfo> fieldInfoList) {
        Set<String> numbers = new HashSet<>();
        for (FieldInfo fieldInfo : fieldInfoList) {
            numbers.add(fieldInfo.getNumber());
        }
        return numbers;
    }

    private static FieldInfo keyField(String path, String keyType, String entityNumber) {
        FieldInfo field = new FieldInfo();
        field.setNumber(path);
        field.setNumberAlias(path);
        field.setFieldPath(path);
        field.setName(new LocaleString(path));
        field.setDisplayName(field.getName());
        if ("text".equals(keyType)) {
            field.setValueType(DataTypeEnum.STRING.getDataTypeKey());
            field.setControlType(FieldControlType.TEXT.getValue());
        } else {
            field.setValueType(DataTypeEnum.LONG.getDataTypeKey());
            field.setControlType(FieldControlType.NUMBER.getValue());
        }
        field.setComplexType(FieldComplexType.NORMAL.getValue());
        field.setEntityNumber(entityNumber);
        field.setType(FieldInfo.TYPE_QUERY_FIELD);
        return field;
    }
}
