// Stand-in for the HR entity helper: loads, queries, saves and deletes one entity's rows through the ORM.
package kd.hr.hbp.business.servicehelper;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.EntityMetadata;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;

/**
 * Most methods hand their call to EntityStore with the entity name fixed at construction. The
 * private filters helper makes a key an id-equals filter and wraps a lone QFilter, so queryOne,
 * queryOriginalOne and isExists take a key, a QFilter or an array; first gives null when no row
 * comes back. Deleting by filters loads the matching ids, then deletes each by key.
 */
public class HRBaseServiceHelper {

    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    /**
     * A key, a QFilter or a QFilter[] as the filters of a query.
     */
    private static QFilter[] filters(Object pkOrFilters) {
        if (pkOrFilters instanceof QFilter[]) {
            return (QFilter[]) pkOrFilters;
        }
        if (pkOrFilters instanceof QFilter) {
            return new QFilter[]{(QFilter) pkOrFilters};
        }
        return new QFilter[]{new QFilter("id", "=", pkOrFilters)};
    }

    private static DynamicObject first(DynamicObject[] rows) {
        return rows.length == 0 ? null : rows[0];
    }

    public DynamicObject generateEmptyDynamicObject() {
        return new DynamicObject(EntityMetadata.getType(entityName));
    }

    public DynamicObject loadSingle(Object pk) {
        return EntityStore.loadSingle(entityName, pk);
    }

    public DynamicObject loadDynamicObject(QFilter[] filters) {
        return first(loadDynamicObjectArray(filters));
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return EntityStore.load(entityName, null, filters, null, 0, 0);
    }

    public DynamicObject[] query(String select, QFilter[] filters) {
        return query(select, filters, null);
    }

    public DynamicObject[] query(String select, QFilter[] filters, String orderBy) {
        return EntityStore.load(entityName, select, filters, orderBy, 0, 0);
    }

    public DynamicObject queryOne(Object pkOrFilters) {
        return first(EntityStore.load(entityName, null, filters(pkOrFilters), null, 0, 1));
    }

    public DynamicObject queryOne(String select, Object pkOrFilters) {
        return first(EntityStore.load(entityName, select, filters(pkOrFilters), null, 0, 1));
    }

    public DynamicObject queryOriginalOne(String select, Object pkOrFilters) {
        return first(EntityStore.queryOriginal(entityName, select, filters(pkOrFilters), null, 0, 1));
    }

    public DynamicObject[] queryOriginalArray(String select, QFilter[] filters) {
        return EntityStore.queryOriginal(entityName, select, filters, null, 0, 0);
    }

    public DynamicObjectCollection queryOriginalCollection(String select, QFilter[] filters) {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        rows.addAll(Arrays.asList(queryOriginalArray(select, filters)));
        return rows;
    }

    public boolean isExists(Object pkOrFilters) {
        return EntityStore.load(entityName, "id", filters(pkOrFilters), null, 0, 1).length > 0;
    }

    public Object saveOne(DynamicObject dynamicObject) {
        EntityStore.save(dynamicObject);
        return dynamicObject;
    }

    public DynamicObject[] save(DynamicObject[] dynamicObjects) {
        for (DynamicObject dynamicObject : dynamicObjects) {
            EntityStore.save(dynamicObject);
        }
        return dynamicObjects;
    }

    public DynamicObject[] save(DynamicObjectCollection dynamicObjects) {
        return save(dynamicObjects.toArray(new DynamicObject[0]));
    }

    public void update(DynamicObject[] dynamicObjects) {
        save(dynamicObjects);
    }

    public void updateOne(DynamicObject dynamicObject) {
        EntityStore.save(dynamicObject);
    }

    public void delete(QFilter[] filters) {
        for (DynamicObject row : EntityStore.load(entityName, "id", filters, null, 0, 0)) {
            EntityStore.delete(entityName, row.getPkValue());
        }
    }

    public void delete(Object[] pks) {
        for (Object pk : pks) {
            EntityStore.delete(entityName, pk);
        }
    }

    public void deleteOne(Object pk) {
        EntityStore.delete(entityName, pk);
    }
}
