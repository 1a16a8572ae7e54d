// Stand-in for the host's metadata service: the entity types of the metadata files.
package kd.bos.servicehelper;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.EntityMetadata;

public class MetadataServiceHelper {

    public static MainEntityType getDataEntityType(String entityName) {
        return EntityMetadata.getType(entityName);
    }
}
