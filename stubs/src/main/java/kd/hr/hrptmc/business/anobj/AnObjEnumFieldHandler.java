// Stand-in for the report-management module's enum-field handler: a combo field's items, read from the entity metadata.
package kd.hr.hrptmc.business.anobj;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.hr.hbp.business.service.complexobj.util.MainEntityTypeUtil;
import kd.hr.hbp.common.util.HRStringUtils;

public class AnObjEnumFieldHandler {

    private final long anObjId;
    private final MainEntityTypeUtil mainEntityTypeUtil;

    public AnObjEnumFieldHandler(long anObjId, MainEntityTypeUtil mainEntityTypeUtil) {
        this.anObjId = anObjId;
        this.mainEntityTypeUtil = mainEntityTypeUtil;
    }

    /**
     * The items of a combo field, in metadata order. The field is the alias's last step on the
     * given entity, the one holding it; without an entity the alias is walked from the analysis
     * object's main entity.
     */
    public List<AnObjEnumItem> getEnumItems(String fieldAlias, String entityNumber) {
        DynamicProperty property = HRStringUtils.isEmpty(entityNumber)
                ? walk(fieldAlias)
                : mainEntityTypeUtil.getMainEntityType(entityNumber).getProperty(lastStep(fieldAlias));
        if (property == null || property.getComboItems() == null) {
            throw new KDBizException("Field " + fieldAlias + " of " + entityNumber + " is not a combo field.");
        }
        List<AnObjEnumItem> items = new ArrayList<>(property.getComboItems().size());
        for (Map.Entry<String, LocaleString> entry : property.getComboItems().entrySet()) {
            LocaleString name = new LocaleString();
            if (entry.getValue() != null) {
                name.putAll(entry.getValue());
            }
            items.add(new AnObjEnumItem(entry.getKey(), name));
        }
        return items;
    }

    private DynamicProperty walk(String fieldAlias) {
        String entity = AnalyseObjectService.getInstance().queryAndAssembleJoinEntities(anObjId).get(0).getEntityNumber();
        String[] steps = fieldAlias.split("\\.");
        DynamicProperty property = null;
        for (int i = 0; i < steps.length; i++) {
            if (i > 0) {
                if (property == null || property.getRefEntity() == null) {
                    return null;
                }
                entity = property.getRefEntity();
            }
            MainEntityType type = mainEntityTypeUtil.getMainEntityType(entity);
            property = type.getProperty(steps[i]);
        }
        return property;
    }

    private static String lastStep(String fieldAlias) {
        return fieldAlias.substring(fieldAlias.lastIndexOf('.') + 1);
    }

    /**
     * One combo item: its stored value and its name per language.
     */
    public static class AnObjEnumItem {

        private final String value;
        private final LocaleString name;

        public AnObjEnumItem(String value, LocaleString name) {
            this.value = value;
            this.name = name;
        }

        public String getValue() {
            return value;
        }

        public LocaleString getName() {
            return name;
        }
    }
}
