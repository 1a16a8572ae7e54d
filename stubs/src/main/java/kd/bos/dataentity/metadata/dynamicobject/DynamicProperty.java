// Stand-in for the host's entity property: a field's name, kind and what it refers to.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public class DynamicProperty {

    private final String name;
    private final String kind;
    private final String refEntity;
    private final DynamicObjectType itemType;
    private final Map<String, LocaleString> comboItems;

    public DynamicProperty(String name, String kind, String refEntity, DynamicObjectType itemType,
                           Map<String, LocaleString> comboItems) {
        this.name = name;
        this.kind = kind;
        this.refEntity = refEntity;
        this.itemType = itemType;
        this.comboItems = comboItems;
    }

    public String getName() {
        return name;
    }

    /**
     * One of text, long, int, boolean, date, decimal, locale, ref, mulref, entry, combo, or any
     * for the columns of a flat query row.
     */
    public String getKind() {
        return kind;
    }

    public String getRefEntity() {
        return refEntity;
    }

    public DynamicObjectType getItemType() {
        return itemType;
    }

    public Map<String, LocaleString> getComboItems() {
        return comboItems;
    }
}
