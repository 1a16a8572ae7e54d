/*
 * Runs the whole compare-then-merge cycle. For detail data and then base data, it fetches each
 * report's store list, forms every unordered pair of distinct stores within a report, and compares
 * each pair through the ES comparer, which logs the outcome. After both comparison passes, it
 * merges base data before detail data and times each merge.
 */
package kd.hr.hrptc.business.datamerge;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hrptc.business.subscribe.SubscribeService;
import kd.hr.hrptc.common.model.datamerge.CompDataGroupBo;

/**
 * @Description 数据合并
 */
public class DataCompMergeService {

    private static final Log LOGGER = LogFactory.getLog(DataCompMergeService.class);
    /**
     * 执行数据合并
     */
    public static void doCompMerge() {
        // Both comparison passes finish before merging, since the merges read only the "same" logs
        // these passes write.
        SubscribeService subscribeService = SubscribeService.getInstance();
        // 详细数据
        Map<Long, List<String>> reportStoresMap = subscribeService.queryEffEsIdxGrpByRpt();
        compareData(reportStoresMap, "detail");
        LOGGER.info("compare_detail_data_end size:{}", reportStoresMap.size());

        // 基础数据
        Map<Long, List<String>> reportBdStoresMap = subscribeService.queryEffBdEsIdxGrpByRpt();
        compareData(reportBdStoresMap, "basedata");
        LOGGER.info("compare_basedata_data_end size:{}", reportBdStoresMap.size());

        long time1 = System.currentTimeMillis();
        // Durations are wall-clock milliseconds between successive steps.
        DataMergeFactory.getDataMergeService("es_basedata").doMerge();

        long time2 = System.currentTimeMillis();
        LOGGER.info("merge_basedata_data_end time:{}ms", time2 - time1);

        DataMergeFactory.getDataMergeService("es_detail").doMerge();

        long time3 = System.currentTimeMillis();
        LOGGER.info("merge_detail_data_end time:{}ms", time3 - time2);
    }



    /**
     * 数据比对
     * @param reportStoresMap 计算结果集分组
     * @param dataType 详细数据/基础数据，detail/basedata
     */
    private static void compareData(Map<Long, List<String>> reportStoresMap, String dataType) {
        // 生成比对配对
        List<CompDataGroupBo> compDataGroupBos = compDataGroup(reportStoresMap);

        long startTime = System.currentTimeMillis();
        // 暂时只支持ES比对
        DataCompareAbstract dataCompare = DataCompareFactory.getDataCompareService("ES");
        // Pairs already logged, including ones that recur under several reports, are skipped
        // inside doCompare, so only the first report to reach a pair has its id stored.
        for (CompDataGroupBo compDataGroupBo : compDataGroupBos) {
            dataCompare.doCompare(compDataGroupBo.getDataAStore(), compDataGroupBo.getDataBStore(), compDataGroupBo.getReportId(), dataType);
        }

        long endTime = System.currentTimeMillis();
        LOGGER.info("all_data_comp end dataType:{}, row：{} cost:{} ms.", dataType, compDataGroupBos.size(), endTime - startTime);
    }


    private static List<CompDataGroupBo> compDataGroup(Map<Long, List<String>> reportStoresMap) {
        List<CompDataGroupBo> pairs = new ArrayList<>(10);

        reportStoresMap.forEach((key, value) -> {
            // 生成所有数据配对，用于比对数据
            List<String> distinctList = value.stream().distinct().collect(Collectors.toList());
            for (int i = 0; i < distinctList.size(); i++) {
                for (int j = i + 1; j < distinctList.size(); j++) {
                    CompDataGroupBo compDataGroup = new CompDataGroupBo();
                    compDataGroup.setReportId(key);
                    compDataGroup.setDataAStore(distinctList.get(i));
                    compDataGroup.setDataBStore(distinctList.get(j));
                    pairs.add(compDataGroup);
                }
            }
        });

        return pairs;
    }
}
