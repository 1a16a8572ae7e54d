// Stand-in for the host's main entity type: an entity's type as the metadata describes it.
package kd.bos.entity;

import java.util.Collections;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MainEntityType extends DynamicObjectType {

    public MainEntityType(String name, String keyType) {
        super(name, keyType);
    }

    public Map<String, DynamicProperty> getAllFields() {
        return Collections.unmodifiableMap(properties);
    }
}
