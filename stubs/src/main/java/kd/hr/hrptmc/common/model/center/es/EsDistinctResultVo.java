// Stand-in for the report-center distinct-query result: one page of distinct values and its after key.
package kd.hr.hrptmc.common.model.center.es;

import java.util.List;
import java.util.Map;

public class EsDistinctResultVo {

    private final Map<String, Object> afterKey;

    private final List<Map<String, Object>> dataList;

    public EsDistinctResultVo(Map<String, Object> afterKey, List<Map<String, Object>> dataList) {
        this.afterKey = afterKey;
        this.dataList = dataList;
    }

    /**
     * The last value of this page (field -> value), to pass back for the next page; null for an empty page.
     */
    public Map<String, Object> getAfterKey() {
        return afterKey;
    }

    /**
     * The distinct values of this page, each a map field -> value, in order.
     */
    public List<Map<String, Object>> getDataList() {
        return dataList;
    }
}
