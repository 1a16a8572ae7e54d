// Stand-in for the HR object helpers: copies the values two objects share.
package kd.hr.hbp.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class HRDynamicObjectUtils {

    public static void copy(DynamicObject source, DynamicObject target) {
        for (DynamicProperty property : source.getDynamicObjectType().getProperties()) {
            if (target.getDynamicObjectType().getProperty(property.getName()) != null && source.isLoaded(property.getName())) {
                target.set(property.getName(), source.getRaw(property.getName()));
            }
        }
    }
}
