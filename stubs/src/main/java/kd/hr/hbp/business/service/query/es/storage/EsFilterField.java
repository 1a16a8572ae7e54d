// Stand-in for an HR search-index filter: one condition on a document property.
package kd.hr.hbp.business.service.query.es.storage;

public class EsFilterField {

    private final String path;

    private final String field;

    private final String operator;

    private final Object value;

    /**
     * @param path the object property holding the field ("name_l" for "name_l.GLang"), null for a top-level field
     * @param field the property name; "id" is the document id
     * @param operator "=", "!=", "in", "not in", ">", ">=", "<", "<="
     * @param value the compared value; an array or collection for "in" and "not in"
     */
    public EsFilterField(String path, String field, String operator, Object value) {
        this.path = path;
        this.field = field;
        this.operator = operator;
        this.value = value;
    }

    public String getPath() {
        return path;
    }

    public String getField() {
        return field;
    }

    public String getOperator() {
        return operator;
    }

    public Object getValue() {
        return value;
    }
}
