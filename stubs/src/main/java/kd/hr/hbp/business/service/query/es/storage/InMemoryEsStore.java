// Stand-in for the search-index engine: keeps every index, its mapping and its documents in memory.
package kd.hr.hbp.business.service.query.es.storage;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.exception.KDBizException;
import kd.hr.hbp.business.service.query.es.EsBatchValue;
import kd.hr.hbp.business.service.query.es.EsDataType;
import kd.hr.hbp.business.service.query.es.EsMappingProperty;
import kd.hr.hbp.business.service.query.es.EsPropertyValue;

/**
 * One store per JVM, shared by EsStorageImpl (kd.hr.hbp) and RptCenterEsStorage (kd.hr.hrptmc).
 * <p>
 * A document is a map of property name to value; a property with nested values becomes a nested
 * map. Documents are keyed by their batch id. The "id" of a document, as filters and distinct
 * queries see it, is its "id" property when it has one, otherwise its batch id.
 */
public final class InMemoryEsStore {

    private static final InMemoryEsStore INSTANCE = new InMemoryEsStore();

    private static final String ID = "id";

    private static final String STRICT = "strict";

    /**
     * Indexes live only in this JVM's memory. They are gone when it stops and no other process
     * sees them, whereas a search-engine cluster keeps them on disk for every client.
     */
    private final Map<String, IndexData> indexes = new ConcurrentHashMap<>();

    private InMemoryEsStore() {
    }

    public static InMemoryEsStore getInstance() {
        return INSTANCE;
    }

    public void createIndex(String indexName) {
        checkIndexName(indexName);
        if (indexes.putIfAbsent(indexName, new IndexData(indexName)) != null) {
            throw new KDBizException("createIndex: index " + indexName + " already exists.");
        }
    }

    /**
     * @return false when there was no such index
     */
    public boolean deleteIndex(String indexName) {
        if (indexName == null) {
            return false;
        }
        IndexData removed = indexes.remove(indexName);
        if (removed == null) {
            return false;
        }
        removed.markDeleted();
        return true;
    }

    public boolean isIndexExist(String indexName) {
        return indexName != null && indexes.containsKey(indexName);
    }

    public void addMapping(String indexName, String dynamic, EsMappingProperty[] properties) {
        index(indexName).addMapping(dynamic, properties);
    }

    /**
     * The mapping as {"dynamic": d, "properties": {name: {"type": "keyword", "properties": {...}}}};
     * "dynamic" only when one was given, "type" only when the property has one, the inner
     * "properties" only for a property with nested properties. Empty when no mapping was added.
     */
    public Map<String, Object> getMapping(String indexName) {
        return index(indexName).getMapping();
    }

    public void batchSave(String indexName, EsBatchValue[] values) {
        if (values == null || values.length == 0) {
            return;
        }
        index(indexName).save(values);
    }

    public long count(String indexName, List<EsFilterField> filters) {
        return index(indexName).count(filters);
    }

    /**
     * @param fields the top-level properties to give; null or empty gives whole documents
     * @param sorts property -> "asc"/"desc"; null or empty orders by batch id
     */
    public List<Map<String, Object>> queryList(String indexName, String[] fields, List<EsFilterField> filters,
        Map<String, String> sorts, int start, int size) {
        if (start < 0 || size < 0) {
            throw new KDBizException("queryListData: start and size must not be negative.");
        }
        return index(indexName).query(fields, filters, sorts, start, size);
    }

    /**
     * The distinct value tuples of the fields, as maps field -> value, in order, those after
     * afterKey, at most size of them. A document missing a value for one of the fields is left out.
     *
     * @param orders field -> "asc"/"desc"; a field not in it (or null) is ascending
     */
    public List<Map<String, Object>> distinct(String indexName, List<EsFilterField> filters, List<String> fields,
        Map<String, String> orders, int size, Map<String, Object> afterKey) {
        if (fields == null || fields.isEmpty()) {
            throw new KDBizException("distinctQuery: no field given.");
        }
        if (size <= 0) {
            throw new KDBizException("distinctQuery: size must be positive.");
        }
        return index(indexName).distinct(filters, fields, orders, size, afterKey);
    }

    private IndexData index(String indexName) {
        IndexData data = indexName == null ? null : indexes.get(indexName);
        if (data == null) {
            throw notFound(indexName);
        }
        return data;
    }

    private static KDBizException notFound(String indexName) {
        return new KDBizException("index " + indexName + " does not exist.");
    }

    private static void checkIndexName(String indexName) {
        if (indexName == null || indexName.trim().isEmpty()) {
            throw new KDBizException("createIndex: the index name is empty.");
        }
        // Index names follow the search engine's rules: lower case, no separators or wildcards.
        if (!indexName.equals(indexName.toLowerCase(Locale.ROOT))) {
            throw new KDBizException("createIndex: index name " + indexName + " must be lower case.");
        }
        if (indexName.startsWith("-") || indexName.startsWith("_") || indexName.startsWith("+")) {
            throw new KDBizException("createIndex: index name " + indexName + " starts with a bad character.");
        }
        for (char c : indexName.toCharArray()) {
            if (Character.isWhitespace(c) || "\\/*?\"<>|,#:".indexOf(c) >= 0) {
                throw new KDBizException("createIndex: index name " + indexName + " contains '" + c + "'.");
            }
        }
    }

    /** One mapping property: its type and its nested properties by name. */
    private static final class MappingNode {

        private final EsDataType type;

        private final Map<String, MappingNode> nests = new LinkedHashMap<>();

        private MappingNode(EsDataType type) {
            this.type = type;
        }
    }

    /** One stored document: its batch id and its properties. */
    private static final class Doc {

        private final Object key;

        private final Map<String, Object> source;

        private Doc(Object key, Map<String, Object> source) {
            this.key = key;
            this.source = source;
        }
    }

    /** One index; every access holds its lock. */
    private static final class IndexData {

        private final String name;

        private boolean deleted;

        private String dynamic;

        private boolean mapped;

        private final Map<String, MappingNode> properties = new LinkedHashMap<>();

        private final Map<String, Doc> docs = new HashMap<>();

        private IndexData(String name) {
            this.name = name;
        }

        private synchronized void markDeleted() {
            deleted = true;
            docs.clear();
            properties.clear();
        }

        private void checkAlive() {
            if (deleted) {
                throw notFound(name);
            }
        }

        private synchronized void addMapping(String dynamic, EsMappingProperty[] props) {
            checkAlive();
            // Checked on a copy first, so a conflicting call leaves the mapping as it was.
            Map<String, MappingNode> merged = copyNodes(properties);
            if (props != null) {
                for (EsMappingProperty prop : props) {
                    mergeProperty(merged, prop);
                }
            }
            properties.clear();
            properties.putAll(merged);
            if (dynamic != null) {
                this.dynamic = dynamic;
            }
            mapped = true;
        }

        private Map<String, MappingNode> copyNodes(Map<String, MappingNode> nodes) {
            Map<String, MappingNode> copy = new LinkedHashMap<>();
            for (Map.Entry<String, MappingNode> entry : nodes.entrySet()) {
                MappingNode node = new MappingNode(entry.getValue().type);
                node.nests.putAll(copyNodes(entry.getValue().nests));
                copy.put(entry.getKey(), node);
            }
            return copy;
        }

        private void mergeProperty(Map<String, MappingNode> target, EsMappingProperty prop) {
            if (prop == null || prop.getName() == null || prop.getName().isEmpty()) {
                throw new KDBizException("addMappingIndex: a property of index " + name + " has no name.");
            }
            MappingNode node = target.get(prop.getName());
            if (node == null) {
                node = new MappingNode(prop.getDataType());
                target.put(prop.getName(), node);
            } else if (node.type != prop.getDataType()) {
                throw new KDBizException("addMappingIndex: property " + prop.getName() + " of index " + name
                    + " is already mapped as " + node.type + ", not " + prop.getDataType() + ".");
            }
            if (prop.nests != null) {
                for (EsMappingProperty nest : prop.nests) {
                    mergeProperty(node.nests, nest);
                }
            }
        }

        private synchronized Map<String, Object> getMapping() {
            checkAlive();
            Map<String, Object> mapping = new LinkedHashMap<>();
            if (!mapped) {
                return mapping;
            }
            if (dynamic != null) {
                mapping.put("dynamic", dynamic);
            }
            mapping.put("properties", describe(properties));
            return mapping;
        }

        private Map<String, Object> describe(Map<String, MappingNode> nodes) {
            Map<String, Object> described = new LinkedHashMap<>();
            for (Map.Entry<String, MappingNode> entry : nodes.entrySet()) {
                MappingNode node = entry.getValue();
                Map<String, Object> prop = new LinkedHashMap<>();
                if (node.type != null) {
                    prop.put("type", node.type.name().toLowerCase(Locale.ROOT));
                }
                if (!node.nests.isEmpty()) {
                    prop.put("properties", describe(node.nests));
                }
                described.put(entry.getKey(), prop);
            }
            return described;
        }

        private synchronized void save(EsBatchValue[] values) {
            checkAlive();
            // The whole batch is checked before any document is written.
            List<Doc> built = new ArrayList<>(values.length);
            for (EsBatchValue value : values) {
                if (value == null || value.getId() == null) {
                    throw new KDBizException("batchSave: a document of index " + name + " has no id.");
                }
                Map<String, Object> source = new LinkedHashMap<>();
                if (value.getValues() != null) {
                    for (EsPropertyValue prop : value.getValues()) {
                        if (prop == null || prop.getName() == null || prop.getName().isEmpty()) {
                            throw new KDBizException("batchSave: a property of index " + name + " has no name.");
                        }
                        source.put(prop.getName(), toSourceValue(prop));
                    }
                }
                // Without a strict mapping, an unmapped property is stored but never added to the
                // mapping, so getMapping does not show it. By default the search engine maps a new
                // property on its first save.
                if (STRICT.equals(dynamic)) {
                    checkStrict(source, properties, "");
                }
                built.add(new Doc(copyValue(value.getId()), source));
            }
            // The documents can be queried as soon as batchSave returns, whereas the search engine
            // shows new documents only after its next refresh.
            for (Doc doc : built) {
                docs.put(String.valueOf(doc.key), doc);
            }
        }

        private Object toSourceValue(EsPropertyValue prop) {
            if (prop.nests == null || prop.nests.isEmpty()) {
                return copyValue(prop.getValue());
            }
            Map<String, Object> nested = new LinkedHashMap<>();
            for (EsPropertyValue nest : prop.nests) {
                if (nest == null || nest.getName() == null || nest.getName().isEmpty()) {
                    throw new KDBizException("batchSave: a nested property of " + prop.getName() + " has no name.");
                }
                nested.put(nest.getName(), toSourceValue(nest));
            }
            return nested;
        }

        private void checkStrict(Map<?, ?> source, Map<String, MappingNode> nodes, String prefix) {
            for (Map.Entry<?, ?> entry : source.entrySet()) {
                MappingNode node = nodes.get(String.valueOf(entry.getKey()));
                if (node == null) {
                    throw new KDBizException("batchSave: index " + name + " has a strict mapping without property "
                        + prefix + entry.getKey() + ".");
                }
                if (entry.getValue() instanceof Map) {
                    checkStrict((Map<?, ?>) entry.getValue(), node.nests, prefix + entry.getKey() + ".");
                }
            }
        }

        private synchronized long count(List<EsFilterField> filters) {
            checkAlive();
            return docs.values().stream().filter(doc -> matches(doc, filters)).count();
        }

        private synchronized List<Map<String, Object>> query(String[] fields, List<EsFilterField> filters,
            Map<String, String> sorts, int start, int size) {
            checkAlive();
            List<Doc> hits = docs.values().stream().filter(doc -> matches(doc, filters)).collect(Collectors.toList());
            Comparator<Doc> order = null;
            if (sorts != null) {
                for (Map.Entry<String, String> sort : sorts.entrySet()) {
                    String field = sort.getKey();
                    // A missing value compares lowest, so it comes first when ascending and last
                    // when descending. By default the search engine puts missing values last in
                    // both directions.
                    Comparator<Doc> one = (a, b) -> compareValues(fieldValue(a, field), fieldValue(b, field));
                    if (isDescending(sort.getValue())) {
                        one = one.reversed();
                    }
                    order = order == null ? one : order.thenComparing(one);
                }
            }
            // Without sorts, the hits come in batch-id order, whereas the search engine would
            // order them by relevance score.
            Comparator<Doc> byKey = (a, b) -> compareValues(a.key, b.key);
            hits.sort(order == null ? byKey : order.thenComparing(byKey));
            List<Map<String, Object>> rows = new ArrayList<>();
            // Any start and size are served, however deep the page. By default the search engine
            // refuses a page whose start plus size exceeds ten thousand.
            for (int i = start; i < hits.size() && rows.size() < size; i++) {
                Map<String, Object> source = hits.get(i).source;
                Map<String, Object> row = new LinkedHashMap<>();
                if (fields == null || fields.length == 0) {
                    for (Map.Entry<String, Object> entry : source.entrySet()) {
                        row.put(entry.getKey(), copyValue(entry.getValue()));
                    }
                } else {
                    for (String field : fields) {
                        if (source.containsKey(field)) {
                            row.put(field, copyValue(source.get(field)));
                        }
                    }
                }
                rows.add(row);
            }
            return rows;
        }

        private synchronized List<Map<String, Object>> distinct(List<EsFilterField> filters, List<String> fields,
            Map<String, String> orders, int size, Map<String, Object> afterKey) {
            checkAlive();
            Comparator<List<Object>> tupleOrder = (a, b) -> {
                for (int i = 0; i < fields.size(); i++) {
                    int c = compareValues(a.get(i), b.get(i));
                    if (c != 0) {
                        return orders != null && isDescending(orders.get(fields.get(i))) ? -c : c;
                    }
                }
                return 0;
            };
            TreeSet<List<Object>> tuples = new TreeSet<>(tupleOrder);
            for (Doc doc : docs.values()) {
                if (!matches(doc, filters)) {
                    continue;
                }
                List<Object> tuple = new ArrayList<>(fields.size());
                for (String field : fields) {
                    Object value = fieldValue(doc, field);
                    if (value == null) {
                        break;
                    }
                    tuple.add(value);
                }
                if (tuple.size() == fields.size()) {
                    tuples.add(tuple);
                }
            }
            Collection<List<Object>> page = tuples;
            if (afterKey != null && !afterKey.isEmpty()) {
                List<Object> after = new ArrayList<>(fields.size());
                for (String field : fields) {
                    if (!afterKey.containsKey(field)) {
                        throw new KDBizException("distinctQuery: the after key has no value for " + field + ".");
                    }
                    after.add(afterKey.get(field));
                }
                page = tuples.tailSet(after, false);
            }
            List<Map<String, Object>> result = new ArrayList<>();
            for (List<Object> tuple : page) {
                if (result.size() >= size) {
                    break;
                }
                Map<String, Object> row = new LinkedHashMap<>();
                for (int i = 0; i < fields.size(); i++) {
                    row.put(fields.get(i), copyValue(tuple.get(i)));
                }
                result.add(row);
            }
            return result;
        }
    }

    private static boolean isDescending(String direction) {
        if (direction == null || "asc".equalsIgnoreCase(direction.trim())) {
            return false;
        }
        if ("desc".equalsIgnoreCase(direction.trim())) {
            return true;
        }
        throw new KDBizException("unknown sort direction " + direction + ".");
    }

    /**
     * A property value by name; a dotted name walks nested maps. "id" falls back to the batch id
     * when the document has no "id" property.
     */
    private static Object fieldValue(Doc doc, String field) {
        if (ID.equals(field) && !doc.source.containsKey(ID)) {
            return doc.key;
        }
        return lookup(doc.source, field);
    }

    private static Object lookup(Map<?, ?> source, String path) {
        if (path == null) {
            return null;
        }
        if (source.containsKey(path)) {
            return source.get(path);
        }
        int dot = path.indexOf('.');
        while (dot > 0) {
            Object head = source.get(path.substring(0, dot));
            if (head instanceof Map) {
                Object found = lookup((Map<?, ?>) head, path.substring(dot + 1));
                if (found != null) {
                    return found;
                }
            }
            dot = path.indexOf('.', dot + 1);
        }
        return null;
    }

    private static boolean matches(Doc doc, List<EsFilterField> filters) {
        if (filters == null) {
            return true;
        }
        for (EsFilterField filter : filters) {
            if (filter != null && !matches(doc, filter)) {
                return false;
            }
        }
        return true;
    }

    private static boolean matches(Doc doc, EsFilterField filter) {
        String field = filter.getField();
        if (filter.getPath() != null && !filter.getPath().isEmpty()) {
            field = filter.getPath() + "." + field;
        }
        Object docValue = fieldValue(doc, field);
        // A multi-valued property matches when one of its values does.
        List<Object> docValues = docValue instanceof Collection
            ? new ArrayList<>((Collection<?>) docValue) : Collections.singletonList(docValue);
        String operator = filter.getOperator() == null ? "" : filter.getOperator().trim().toLowerCase(Locale.ROOT);
        Object value = filter.getValue();
        switch (operator) {
            case "=":
            case "==":
                return docValues.stream().anyMatch(v -> valueEquals(v, value));
            case "!=":
            case "<>":
                return docValues.stream().noneMatch(v -> valueEquals(v, value));
            case "in":
                return docValues.stream().anyMatch(v -> toList(value).stream().anyMatch(f -> valueEquals(v, f)));
            case "not in":
                return docValues.stream().noneMatch(v -> toList(value).stream().anyMatch(f -> valueEquals(v, f)));
            case ">":
                return docValues.stream().anyMatch(v -> v != null && value != null && compareForFilter(v, value) > 0);
            case ">=":
                return docValues.stream().anyMatch(v -> v != null && value != null && compareForFilter(v, value) >= 0);
            case "<":
                return docValues.stream().anyMatch(v -> v != null && value != null && compareForFilter(v, value) < 0);
            case "<=":
                return docValues.stream().anyMatch(v -> v != null && value != null && compareForFilter(v, value) <= 0);
            default:
                throw new KDBizException("unknown filter operator " + filter.getOperator() + ".");
        }
    }

    private static List<Object> toList(Object value) {
        List<Object> list = new ArrayList<>();
        if (value == null) {
            return list;
        }
        if (value instanceof Collection) {
            list.addAll((Collection<?>) value);
        } else if (value.getClass().isArray()) {
            int length = Array.getLength(value);
            for (int i = 0; i < length; i++) {
                list.add(Array.get(value, i));
            }
        } else {
            list.add(value);
        }
        return list;
    }

    /**
     * Equal values, numbers by value, dates by time, otherwise by their text: a keyword "1" matches 1.
     */
    private static boolean valueEquals(Object a, Object b) {
        if (a == null || b == null) {
            return a == b;
        }
        if (a.equals(b)) {
            return true;
        }
        if (a instanceof Number && b instanceof Number) {
            return compareNumbers((Number) a, (Number) b) == 0;
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).getTime() == ((Date) b).getTime();
        }
        return String.valueOf(a).equals(String.valueOf(b));
    }

    /**
     * A total order: null first, then numbers by value, booleans, dates by time, and the rest by text.
     */
    private static int compareValues(Object a, Object b) {
        int rankA = rank(a);
        int rankB = rank(b);
        if (rankA != rankB) {
            return Integer.compare(rankA, rankB);
        }
        switch (rankA) {
            case 0:
                return 0;
            case 1:
                return compareNumbers((Number) a, (Number) b);
            case 2:
                return Boolean.compare((Boolean) a, (Boolean) b);
            case 3:
                return Long.compare(((Date) a).getTime(), ((Date) b).getTime());
            default:
                return String.valueOf(a).compareTo(String.valueOf(b));
        }
    }

    /** Like compareValues, but a number compared with numeric text compares by value. */
    private static int compareForFilter(Object a, Object b) {
        if (a instanceof Number && b instanceof String) {
            BigDecimal parsed = parseNumber((String) b);
            if (parsed != null) {
                return compareNumbers((Number) a, parsed);
            }
        } else if (a instanceof String && b instanceof Number) {
            BigDecimal parsed = parseNumber((String) a);
            if (parsed != null) {
                return compareNumbers(parsed, (Number) b);
            }
        }
        return compareValues(a, b);
    }

    private static BigDecimal parseNumber(String text) {
        try {
            return new BigDecimal(text.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static int rank(Object value) {
        if (value == null) {
            return 0;
        }
        if (value instanceof Number) {
            return 1;
        }
        if (value instanceof Boolean) {
            return 2;
        }
        if (value instanceof Date) {
            return 3;
        }
        return 4;
    }

    private static int compareNumbers(Number a, Number b) {
        if (!isFinite(a) || !isFinite(b)) {
            return Double.compare(a.doubleValue(), b.doubleValue());
        }
        return toBigDecimal(a).compareTo(toBigDecimal(b));
    }

    private static boolean isFinite(Number n) {
        if (n instanceof Double || n instanceof Float) {
            double d = n.doubleValue();
            return !Double.isNaN(d) && !Double.isInfinite(d);
        }
        return true;
    }

    private static BigDecimal toBigDecimal(Number n) {
        if (n instanceof BigDecimal) {
            return (BigDecimal) n;
        }
        if (n instanceof BigInteger) {
            return new BigDecimal((BigInteger) n);
        }
        if (n instanceof Double || n instanceof Float) {
            return new BigDecimal(n.toString());
        }
        return BigDecimal.valueOf(n.longValue());
    }

    /** Copies mutable values (dates, maps, collections) so callers never share the stored ones. */
    private static Object copyValue(Object value) {
        if (value instanceof Date) {
            return ((Date) value).clone();
        }
        if (value instanceof Map) {
            Map<Object, Object> copy = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                copy.put(entry.getKey(), copyValue(entry.getValue()));
            }
            return copy;
        }
        if (value instanceof Collection) {
            List<Object> copy = new ArrayList<>();
            for (Object item : (Collection<?>) value) {
                copy.add(copyValue(item));
            }
            return copy;
        }
        return value;
    }
}
