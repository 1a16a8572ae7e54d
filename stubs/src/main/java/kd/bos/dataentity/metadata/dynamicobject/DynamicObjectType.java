// Stand-in for the host's object type: the ordered properties of an entity, entry or query row.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DynamicObjectType {

    private final String name;
    private final String keyType;
    protected final Map<String, DynamicProperty> properties = new LinkedHashMap<>();

    public DynamicObjectType(String name, String keyType) {
        this.name = name;
        this.keyType = keyType;
    }

    public void addProperty(DynamicProperty property) {
        properties.put(property.getName(), property);
    }

    public String getName() {
        return name;
    }

    /**
     * "long" or "text"; null for a type that has no key.
     */
    public String getKeyType() {
        return keyType;
    }

    public DynamicProperty getProperty(String propertyName) {
        return properties.get(propertyName);
    }

    public List<DynamicProperty> getProperties() {
        return new ArrayList<>(properties.values());
    }
}
