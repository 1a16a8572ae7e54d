/*
 * Compares two lists of row maps as multisets, ignoring order: both lists must have the same
 * length, and each distinct row must occur the same number of times in each. Rows are counted in
 * hash maps keyed by the row maps themselves, so equality follows Map content equality.
 */
package kd.hr.hrptc.business.datamerge;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class DataCompareUtil {

    private static final Log LOGGER = LogFactory.getLog(DataCompareUtil.class);

    private static final Integer INTEGER_ONE = 1;
    public static boolean listDataEqual(List<Map<String, Object>> dataListA, List<Map<String, Object>> dataListB) {
        if(dataListA.size() != dataListB.size()){
            return false;
        }
        Map<Map<String, Object>, Integer> countMapA = getCardinalityMap(dataListA);
        Map<Map<String, Object>, Integer> countMapB = getCardinalityMap(dataListB);

        if (countMapA.size() != countMapB.size()) {
            LOGGER.info("listDataEqual-countsize is inconsistent");
            return false;
        }
        // With equal numbers of distinct rows, checking every key of A suffices; e.g. [m1, m1, m2]
        // against [m1, m2, m2] fails at m1, counted 2 versus 1.
        for (Map<String, Object> countMapKey : countMapA.keySet()) {
            if (getFreq(countMapKey, countMapA) != getFreq(countMapKey, countMapB)) {
                LOGGER.info("listDataEqual-data is inconsistent, countMapKey:{}", countMapKey);
                return false;
            }
        }
        return true;
    }


    private static Map<Map<String, Object>, Integer> getCardinalityMap(List<Map<String, Object>> dataList) {
        Map<Map<String, Object>, Integer> countMap = new HashMap<>();
        for (Map<String, Object> dataMap : dataList) {
            Integer dataCount = countMap.get(dataMap);
            if (dataCount == null) {
                countMap.put(dataMap, INTEGER_ONE);
            } else {
                countMap.put(dataMap, dataCount + 1);
            }
        }
        return countMap;
    }


    /**
     * A row absent from the map counts as zero, which makes the comparison above a plain int test.
     */
    private static int getFreq(Map<String, Object> mapKey, Map<Map<String, Object>, Integer> freqMap) {
        Integer count = freqMap.get(mapKey);
        if (count != null) {
            return count;
        }
        return 0;
    }
}
