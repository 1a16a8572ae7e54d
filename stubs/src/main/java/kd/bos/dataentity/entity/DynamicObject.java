// Stand-in for the host's entity object: property values by name, references loaded when first read.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.exception.KDBizException;
import kd.bos.orm.EntityMetadata;
import kd.bos.orm.EntityStore;

public class DynamicObject {

    private final DynamicObjectType type;
    /**
     * Only the properties that were loaded or set; a reference holds its key until it is read.
     */
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public boolean isLoaded(String name) {
        return values.containsKey(name);
    }

    /**
     * The stored form: a reference gives its key, without loading the referenced object.
     */
    public Object getRaw(String name) {
        Object value = values.get(name);
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    public Object get(String name) {
        DynamicProperty property = type.getProperty(name);
        if (property == null) {
            int dot = name.indexOf('.');
            if (dot < 0) {
                throw new KDBizException(type.getName() + " has no property " + name);
            }
            String head = name.substring(0, dot);
            String rest = name.substring(dot + 1);
            DynamicProperty headProperty = type.getProperty(head);
            if (headProperty != null && "ref".equals(headProperty.getKind()) && "id".equals(rest)
                    && !(values.get(head) instanceof DynamicObject)) {
                return values.get(head);
            }
            Object headValue = get(head);
            return headValue instanceof DynamicObject ? ((DynamicObject) headValue).get(rest) : null;
        }
        Object value = values.get(name);
        switch (property.getKind()) {
            case "ref":
                if (value != null && !(value instanceof DynamicObject)) {
                    value = resolve(property.getRefEntity(), value);
                    values.put(name, value);
                }
                return value;
            case "mulref":
            case "entry":
                if (value == null) {
                    value = new DynamicObjectCollection(property.getItemType());
                    values.put(name, value);
                }
                return value;
            case "locale":
                if (value == null) {
                    value = new OrmLocaleValue();
                    values.put(name, value);
                }
                return value;
            case "long":
                return value == null ? Long.valueOf(0L) : value;
            case "int":
                return value == null ? Integer.valueOf(0) : value;
            case "boolean":
                return value == null ? Boolean.FALSE : value;
            case "decimal":
                return value == null ? BigDecimal.ZERO : value;
            default:
                return value;
        }
    }

    private static DynamicObject resolve(String entity, Object key) {
        DynamicObject referenced = EntityStore.loadSingle(entity, key);
        if (referenced == null) {
            referenced = new DynamicObject(EntityMetadata.getType(entity));
            referenced.values.put("id", key);
        }
        return referenced;
    }

    public void set(String name, Object value) {
        DynamicProperty property = type.getProperty(name);
        if (property == null) {
            throw new KDBizException(type.getName() + " has no property " + name);
        }
        values.put(name, convert(property, value));
    }

    private static Object convert(DynamicProperty property, Object value) {
        if (value == null) {
            return null;
        }
        switch (property.getKind()) {
            case "ref":
                if (value instanceof DynamicObject) {
                    return value;
                }
                return toKey(EntityMetadata.getType(property.getRefEntity()).getKeyType(), value);
            case "long":
                return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString().trim());
            case "int":
                return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(value.toString().trim());
            case "boolean":
                return value instanceof Boolean ? value : "1".equals(value.toString()) || "true".equals(value.toString());
            case "decimal":
                return value instanceof BigDecimal ? value : new BigDecimal(value.toString());
            case "locale":
                if (value instanceof Map) {
                    @SuppressWarnings("unchecked")
                    Map<String, String> map = (Map<String, String>) value;
                    return LocaleString.copyOf(map);
                }
                OrmLocaleValue localeValue = new OrmLocaleValue();
                localeValue.setLocaleValue(value.toString());
                return localeValue;
            case "date":
            case "mulref":
            case "entry":
            case "any":
                return value;
            default:
                return value.toString();
        }
    }

    /**
     * A key as the referenced entity stores it; an empty key (0, blank) means no reference.
     */
    public static Object toKey(String keyType, Object value) {
        if ("text".equals(keyType)) {
            String key = value.toString();
            return key.trim().isEmpty() ? null : key;
        }
        long key = value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString().trim());
        return key == 0L ? null : key;
    }

    public String getString(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        } else if (value instanceof ILocaleString) {
            value = ((ILocaleString) value).getLocaleValue();
        }
        return value == null ? null : value.toString();
    }

    public long getLong(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value == null) {
            return 0L;
        }
        return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString().trim());
    }

    public int getInt(String name) {
        Object value = get(name);
        return value == null ? 0 : ((Number) value).intValue();
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        return value != null && (Boolean.TRUE.equals(value) || "1".equals(value.toString())
                || "true".equals(value.toString()));
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public ILocaleString getLocaleString(String name) {
        return (ILocaleString) get(name);
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
