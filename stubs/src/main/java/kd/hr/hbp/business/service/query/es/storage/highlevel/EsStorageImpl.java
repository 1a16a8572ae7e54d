// Stand-in for the HR search-index storage: works on the shared in-memory index store.
package kd.hr.hbp.business.service.query.es.storage.highlevel;

import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.hr.hbp.business.service.query.es.EsBatchValue;
import kd.hr.hbp.business.service.query.es.EsMappingProperty;
import kd.hr.hbp.business.service.query.es.storage.EsStorage;
import kd.hr.hbp.business.service.query.es.storage.InMemoryEsStore;

public class EsStorageImpl implements EsStorage {

    private final String appName;

    public EsStorageImpl(String appName) {
        if (appName == null || appName.trim().isEmpty()) {
            throw new KDBizException("EsStorageImpl: the application name is empty.");
        }
        this.appName = appName;
    }

    @Override
    public void createIndex(String appName, String indexName, Map<String, Object> settings) {
        // The application only tells whose index it is; names are global, as the report-center
        // storage reads the same indexes without naming an application.
        if (appName != null && !appName.equals(this.appName)) {
            throw new KDBizException("createIndex: storage of " + this.appName + " cannot create an index of " + appName);
        }
        InMemoryEsStore.getInstance().createIndex(indexName);
    }

    @Override
    public void addMappingIndex(String indexName, String type, String dynamic, EsMappingProperty[] properties) {
        InMemoryEsStore.getInstance().addMapping(indexName, dynamic, properties);
    }

    @Override
    public void batchSave(String indexName, String type, EsBatchValue[] values) {
        InMemoryEsStore.getInstance().batchSave(indexName, values);
    }
}
