// Stand-in for the HR search-index storage factory: one in-memory storage per application.
package kd.hr.hbp.business.service.query.es.storage;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.hr.hbp.business.service.query.es.storage.highlevel.EsStorageImpl;

public class EsStorageFactory {

    private static final Map<String, EsStorage> STORAGES = new ConcurrentHashMap<>();

    public static EsStorage getStorage(String appName) {
        return STORAGES.computeIfAbsent(appName, EsStorageImpl::new);
    }
}
