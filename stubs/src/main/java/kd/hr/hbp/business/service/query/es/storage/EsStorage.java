// Stand-in for the HR search-index storage client: creates indexes, sets mappings, saves documents.
package kd.hr.hbp.business.service.query.es.storage;

import java.util.Map;

import kd.hr.hbp.business.service.query.es.EsBatchValue;
import kd.hr.hbp.business.service.query.es.EsMappingProperty;

public interface EsStorage {

    /**
     * Creates an empty index; fails when the name is taken.
     */
    void createIndex(String appName, String indexName, Map<String, Object> settings);

    /**
     * Adds properties to the index mapping. dynamic "strict" makes a save with an unmapped property fail.
     */
    void addMappingIndex(String indexName, String type, String dynamic, EsMappingProperty[] properties);

    /**
     * Saves (or replaces) documents by their batch id. An empty batch does nothing.
     */
    void batchSave(String indexName, String type, EsBatchValue[] values);
}
