// Stand-in for the host's base-data loader: entity objects through the ORM.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject[] load(String entityName, String select, QFilter[] filters) {
        return EntityStore.load(entityName, select, filters, null, 0, 0);
    }

    public static DynamicObject[] load(String entityName, String select, QFilter[] filters, String orderBy,
                                       int pageIndex, int pageSize) {
        return EntityStore.load(entityName, select, filters, orderBy, pageIndex * pageSize, pageSize);
    }
}
