// Stand-in for one property value of an HR search-index document; nested values go in nests.
package kd.hr.hbp.business.service.query.es;

import java.util.ArrayList;
import java.util.List;

public class EsPropertyValue {

    /**
     * Values inside an OBJECT or NESTED property; empty for a plain one.
     */
    public List<EsPropertyValue> nests = new ArrayList<>();

    private final String name;

    private final EsDataType dataType;

    private final Object value;

    public EsPropertyValue(String name, EsDataType dataType, Object value) {
        this.name = name;
        this.dataType = dataType;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }
}
