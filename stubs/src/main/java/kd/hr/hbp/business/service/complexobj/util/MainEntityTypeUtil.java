// Stand-in for the HR base layer's metadata cache: each entity's metadata is read once per instance.
package kd.hr.hbp.business.service.complexobj.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.MetadataServiceHelper;

public class MainEntityTypeUtil {

    private final Map<String, MainEntityType> cache = new HashMap<>();

    /**
     * The entity's metadata; throws for an unknown entity.
     */
    public MainEntityType getMainEntityType(String entityNumber) {
        MainEntityType entityType = cache.get(entityNumber);
        if (entityType == null) {
            entityType = MetadataServiceHelper.getDataEntityType(entityNumber);
            cache.put(entityNumber, entityType);
        }
        return entityType;
    }
}
