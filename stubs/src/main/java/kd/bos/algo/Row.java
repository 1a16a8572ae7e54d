// Stand-in for the host's algo row: one result row whose values are read by field name.
package kd.bos.algo;

import java.util.LinkedHashMap;
import java.util.Map;

public class Row {

    private final Map<String, Object> values;

    public Row(Map<String, Object> values) {
        this.values = new LinkedHashMap<>(values);
    }

    /**
     * The value stored under the field name; null when the row has no such field.
     */
    public Object get(String field) {
        return values.get(field);
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
