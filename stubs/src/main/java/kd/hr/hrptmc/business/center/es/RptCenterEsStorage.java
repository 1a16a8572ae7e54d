// Stand-in for the report-center search-index storage: reads and drops indexes of the in-memory store.
package kd.hr.hrptmc.business.center.es;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.hr.hbp.business.service.query.es.storage.EsFilterField;
import kd.hr.hbp.business.service.query.es.storage.InMemoryEsStore;
import kd.hr.hrptmc.common.model.center.es.EsDistinctResultVo;

public class RptCenterEsStorage {

    private final InMemoryEsStore store = InMemoryEsStore.getInstance();

    public boolean isIndexExist(String indexName) {
        return store.isIndexExist(indexName);
    }

    /**
     * {"dynamic": ..., "properties": {name: {"type": "keyword", "properties": {...nested}}}};
     * empty when no mapping was added. Fails for a missing index.
     */
    public Map<String, Object> getMapping(String indexName) {
        return store.getMapping(indexName);
    }

    /**
     * Documents matching every filter; null or empty filters count all.
     */
    public long count(String indexName, List<EsFilterField> filters) {
        return store.count(indexName, filters);
    }

    /**
     * Distinct values of the fields over the documents matching the filters, ascending unless
     * orders says "desc" for a field, the page after afterKey (null for the first page).
     */
    public EsDistinctResultVo distinctQuery(String indexName, List<EsFilterField> filters, List<String> fields,
        int size, Map<String, Object> afterKey, Map<String, String> orders) {
        List<Map<String, Object>> page = store.distinct(indexName, filters, fields, orders, size, afterKey);
        Map<String, Object> nextAfterKey = page.isEmpty() ? null : new LinkedHashMap<>(page.get(page.size() - 1));
        return new EsDistinctResultVo(nextAfterKey, page);
    }

    /**
     * Documents (property -> value; nested properties as maps) matching the filters.
     *
     * @param fields properties to give; empty for whole documents
     * @param sorts property -> "asc"/"desc"; null orders by document id
     */
    public List<Map<String, Object>> queryListData(String indexName, String[] fields, List<EsFilterField> filters,
        Map<String, String> sorts, int start, int size) {
        return store.queryList(indexName, fields, filters, sorts, start, size);
    }

    /**
     * @return false when the index did not exist
     */
    public boolean deleteIndex(String indexName) {
        return store.deleteIndex(indexName);
    }
}
