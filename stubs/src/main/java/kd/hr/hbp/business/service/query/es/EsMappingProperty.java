// Stand-in for an HR search-index mapping property: a name, a type and its nested properties.
package kd.hr.hbp.business.service.query.es;

import java.util.ArrayList;
import java.util.List;

public class EsMappingProperty {

    /**
     * Properties inside an OBJECT or NESTED property; empty for a plain one.
     */
    public List<EsMappingProperty> nests = new ArrayList<>();

    private final String name;

    private final EsDataType dataType;

    public EsMappingProperty(String name, EsDataType dataType) {
        this.name = name;
        this.dataType = dataType;
    }

    public String getName() {
        return name;
    }

    public EsDataType getDataType() {
        return dataType;
    }
}
