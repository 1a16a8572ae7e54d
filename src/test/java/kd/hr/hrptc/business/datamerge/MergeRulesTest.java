/*
 * Checks three merge rules. Pairs of linked stores collapse into connected groups, each listed in
 * descending order. Lists of row maps are equal only when every row occurs the same number of
 * times, in any order. The compare and merge factories return a service only for the type keys
 * shown here and throw KDBizException for others.
 */
package kd.hr.hrptc.business.datamerge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import com.google.common.collect.ImmutableMap;

import kd.bos.exception.KDBizException;
import kd.hr.hrptc.common.model.datamerge.CompDataGroupBo;

class MergeRulesTest {

    /**
     * Only the two store names of the link are set, and that is all these tests read from the Bo.
     */
    private static CompDataGroupBo pair(String a, String b) {
        CompDataGroupBo bo = new CompDataGroupBo();
        bo.setDataAStore(a);
        bo.setDataBStore(b);
        return bo;
    }

    @Test
    void linkedStoresFormOneGroupSortedNewestFirst() {
        // idx_1 links to idx_2 and idx_4, and idx_3 links to idx_4, so all four idx stores join
        // one group through idx_4. e_1 and e_2 form a group of their own. The expected order
        // idx_4, idx_3, idx_2, idx_1 is reverse string order.
        List<CompDataGroupBo> pairs = Arrays.asList(pair("idx_1", "idx_2"), pair("idx_1", "idx_4"),
                pair("idx_3", "idx_4"), pair("e_1", "e_2"));
        List<List<String>> groups = CompRstParseUtil.mergeStoreSort(pairs);
        // The order of the groups is not asserted, so they are compared as a set; the order inside
        // each group still is.
        Set<List<String>> result = new HashSet<>(groups);
        assertEquals(2, groups.size());
        assertTrue(result.contains(Arrays.asList("idx_4", "idx_3", "idx_2", "idx_1")));
        assertTrue(result.contains(Arrays.asList("e_2", "e_1")));
        assertTrue(CompRstParseUtil.mergeStoreSort(Collections.emptyList()).isEmpty());
    }

    @Test
    void rowListsCompareAsMultisets() {
        Map<String, Object> x = ImmutableMap.of("name", "x", "count", 1);
        Map<String, Object> y = ImmutableMap.of("name", "y", "count", 1);
        // The same rows in another order pass. The next case has the same length but y twice
        // instead of x twice, the third differs in length, and the last differs only in the count
        // value.
        assertTrue(DataCompareUtil.listDataEqual(Arrays.asList(x, x, y), Arrays.asList(y, x, x)));
        assertFalse(DataCompareUtil.listDataEqual(Arrays.asList(x, x, y), Arrays.asList(x, y, y)));
        assertFalse(DataCompareUtil.listDataEqual(Arrays.asList(x, y), Arrays.asList(x, y, y)));
        assertFalse(DataCompareUtil.listDataEqual(Arrays.asList(x), Arrays.asList(ImmutableMap.of("name", "x", "count", 2))));
    }

    @Test
    void onlyKnownStoreAndMergeTypesAreServed() {
        assertTrue(DataCompareFactory.getDataCompareService("es") instanceof EsDataCompare);
        // Upper case ES_BASEDATA and lower case es_detail both resolve to a merge service.
        assertTrue(DataMergeFactory.getDataMergeService("ES_BASEDATA") instanceof BaseDataMergeService);
        assertTrue(DataMergeFactory.getDataMergeService("es_detail") instanceof DetailDataMergeService);
        assertThrows(KDBizException.class, () -> DataCompareFactory.getDataCompareService("db"));
        assertThrows(KDBizException.class, () -> DataMergeFactory.getDataMergeService("db"));
    }
}
