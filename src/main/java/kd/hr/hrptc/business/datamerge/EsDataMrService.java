/*
 * Compares two Elasticsearch indices in stages of increasing cost, and stops at the first
 * difference. It first validates the names, then compares mappings, then total document counts,
 * and finally the documents page by page. Invalid input throws instead of returning false, so the
 * caller sees a failure rather than "not equal".
 */
package kd.hr.hrptc.business.datamerge;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.service.query.es.storage.EsFilterField;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrptmc.business.center.es.RptCenterEsStorage;
import kd.hr.hrptmc.common.model.center.es.EsDistinctResultVo;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

public class EsDataMrService {

    private static final Log LOGGER = LogFactory.getLog(EsDataMrService.class);

    private final RptCenterEsStorage esStorage = new RptCenterEsStorage();

    /**
     * Number of distinct ids per page; a page of exactly this size is also the sign that another
     * page may follow.
     */
    private final int compBatch = 1000;

    /**
     * 最大循环处理索引数量 50000 * 1000 = 5000w
     */
    private final int maxCycleIndex = 50000;

    /**
     * 索引是否相等
     * 1.判定索引mapping
     * 2.判定索引总数
     * 3.判定索引数据
     */
    public boolean indexEquals(String indexA, String indexB) {
        //校验非法索引
        compIdxCheck(indexA, indexB);
        //比对mapping
        if (!idxMappingSame(indexA, indexB)) {
            LOGGER.info("indexEquals_mapping_diff, [indexA:{},indexB:{}]", indexA, indexB);
            return false;
        }
        //比对所有索引总数
        if (!idxHitCountEquals(indexA, indexB)) {
            LOGGER.info("indexEquals_count_diff, [indexA:{},indexB:{}]", indexA, indexB);
            return false;
        }
        //比对单个索引数据
        boolean dataEquals = idxDataEquals(indexA, indexB);
        LOGGER.info("indexEquals, [indexA:{},indexB:{}],dataEquals:{}", indexA, indexB, dataEquals);
        return dataEquals;
    }

    /**
     * Equal names are checked before emptiness. Each failure throws a KDBizException rather than
     * returning false.
     */
    private void compIdxCheck(String indexA, String indexB) {
        if (HRStringUtils.equals(indexA, indexB)) {
            throw new KDBizException("indexNameEquals");
        }
        if (HRStringUtils.isEmpty(indexA) || HRStringUtils.isEmpty(indexB)) {
            throw new KDBizException("indexNameEMPTY");
        }
        if (!esStorage.isIndexExist(indexA)) {
            throw new KDBizException(indexA + "index not exists");
        }
        if (!esStorage.isIndexExist(indexB)) {
            throw new KDBizException(indexB + "index not exists");
        }
    }

    /**
     * An empty mapping on either side counts as different, so two indices that both lack a mapping
     * are never equal.
     */
    private boolean idxMappingSame(String indexA, String indexB) {
        Map<String, Object> mappingA = esStorage.getMapping(indexA);
        if (MapUtils.isEmpty(mappingA)) {
            return false;
        }
        Map<String, Object> mappingB = esStorage.getMapping(indexB);
        if (MapUtils.isEmpty(mappingB)) {
            return false;
        }
        return mappingA.equals(mappingB);
    }

    private boolean idxHitCountEquals(String indexA, String indexB) {
        // A null filter counts every document. This total check is the only one that catches
        // documents in B whose ids never appear in A, because the pages below are taken from A
        // only.
        long indexACount = esStorage.count(indexA, null);
        long indexBCount = esStorage.count(indexB, null);
        return indexACount == indexBCount;
    }

    /**
     * Pages through A's distinct ids using afterKey. For each page it counts the matching
     * documents in both indices, then loads them and compares the two lists. Example: 2500 ids
     * give pages of 1000, 1000 and 500; the short third page ends the loop after three rounds.
     * With exactly 2000 ids, a third empty page breaks out and the result is true.
     */
    private boolean idxDataEquals(String indexA, String indexB) {
        Map<String, Object> afterKey = null;
        boolean hasNext = false;
        int loopCount = 0;
        long startTime = System.currentTimeMillis();
        do {
            loopCount++;
            // Once the round count passes maxCycleIndex, the comparison throws instead of
            // returning.
            if (loopCount > maxCycleIndex) {
                throw new KDBizException("loopCount overstep maxCycleIndex");
            }
            List<String> distinctFieldList = new ArrayList<>(10);
            // id 字段用于分页查询
            distinctFieldList.add("id");
            // 采用去重分页查询指定索引数据
            EsDistinctResultVo distinctResultVo
                    = esStorage.distinctQuery(indexA, null, distinctFieldList, compBatch, afterKey, null);
            if (distinctResultVo == null) {
                //未能正确返回结果，直接抛错
                LOGGER.error("distinctResultVo is null");
                throw new KDBizException("distinctQuery exception");
            }
            afterKey = distinctResultVo.getAfterKey();
            // Computed before the empty check, so an empty page still ends the loop through the
            // break below.
            hasNext = distinctResultVo.getDataList().size() == compBatch;

            Object[] idArr = distinctResultVo.getDataList().stream().map(data -> data.get("id")).toArray();
            if (idArr.length == 0) {
                break;
            }
            EsFilterField esFilterField = new EsFilterField(null, "id", "in", idArr);
            List<EsFilterField> commonFilter = new ArrayList<>(1);
            commonFilter.add(esFilterField);
            long idxACount = esStorage.count(indexA, commonFilter);
            long idxBCount = esStorage.count(indexB, commonFilter);
            // A count of zero means the ids taken from A matched no documents even in A, and that
            // is treated as a difference.
            if (idxACount != idxBCount || idxACount == 0) {
                //数据条数不一致，直接踢出
                LOGGER.info("indexEquals_count_diff, [indexA:{}-count:{},indexB:{}-count:{}],idArr:{}",
                        indexA, idxACount, indexB, idxBCount, idArr);
                return false;
            }

            //比较指定数量的数据
            String[] allQueryFieldArr = {};
            // The page size is each index's own filtered count, cast to int, so all documents
            // carrying this page's ids are loaded.
            List<Map<String, Object>> dataListA = esStorage.queryListData(indexA, allQueryFieldArr, commonFilter,
                    null, 0, (int) idxACount);
            if (CollectionUtils.isEmpty(dataListA)) {
                LOGGER.info("indexEquals_detail_data_empty, [indexA:{}],idArr:{}", indexA, idArr);
                return false;
            }
            List<Map<String, Object>> dataListB = esStorage.queryListData(indexB, allQueryFieldArr, commonFilter,
                    null, 0, (int) idxBCount);
            if (CollectionUtils.isEmpty(dataListB)) {
                LOGGER.info("indexEquals_detail_data_empty, [indexB:{}],idArr:{}", indexB, idArr);
                return false;
            }
            // Only reached when both lists are non-empty and their counts match.
            boolean dataEqual = DataCompareUtil.listDataEqual(dataListA, dataListB);
            if (!dataEqual) {
                LOGGER.info("indexEquals_detail_data_diff, [indexA:{},indexB:{}]", indexA, indexB);
                return false;
            }
        } while (hasNext);

        long cost = System.currentTimeMillis() - startTime;
        LOGGER.info("idxDataEquals end loopCount:{},time:{} ms", loopCount, cost);
        // Reached after the last page, or after an empty page, without any difference found. An
        // index with no documents therefore compares equal once its mapping and total count match.
        return true;
    }

}
