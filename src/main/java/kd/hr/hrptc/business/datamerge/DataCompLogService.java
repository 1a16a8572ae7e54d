package kd.hr.hrptc.business.datamerge;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRBaseUtils;
import kd.hr.hrptc.common.model.datamerge.CompDataGroupBo;

import org.apache.commons.collections.CollectionUtils;

/**
 * <p>
 * 数据比对日志. <br>
 * </p>
 */
public class DataCompLogService {
    private static final Log LOGGER = LogFactory.getLog(DataCompLogService.class);

    /**
     * All reads and writes go through this entity; the helper below is bound to it at
     * construction.
     */
    private final String entityNumber = "hrptmc_datacomplog";
    private final HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityNumber);

    // 要比对的数据
    private final String fieldDataA = "dataa";
    private final String fieldDataB = "datab";
    // 异常详细信息
    private final String fieldExpMsg = "expmsg";
    private final String fieldCost = "cost";
    // 汇报方案
    private final String fieldReportid = "reportid";
    // 数据类型，详细数据/基础数据
    private final String fieldDatatype = "datatype";
    // 比对结果，same/diff/fail
    private final String fieldCompRst = "comprst";
    /**
     * Values of the result field; querySameDetailLog selects only "same".
     */
    private final String compRstSame = "same";
    private final String compRstDiff = "diff";
    private final String compRstFail = "fail";
    // 处理状态，todo/finish
    private final String fieldDealStatus = "dealstatus";
    private final String dealStatusTodo = "todo";
    private final String dealStatusFinish = "finish";
    private final String dealStatusFail = "fail";

    /**
     * 写比对日志-异常情况
     */
    public void writeExpCompLog(String dataAStore, String dataBStore, Long reportPk, String dataType, String expMsg, long cost) {
        LOGGER.info("writeExpCompLog param[dataAStore:{},dataBStore:{},sameData:{}]", dataAStore, dataBStore, expMsg);

        DynamicObject dynamicObject = genCompareLogDyo(dataAStore, dataBStore, reportPk, dataType, cost);
        dynamicObject.set(fieldCompRst, compRstFail);
        // Messages longer than 500 characters are cut to their first 490; one of exactly 500 is
        // kept whole.
        if (expMsg.length() > 500) {
            expMsg = expMsg.substring(0, 490);
        }
        dynamicObject.set(fieldExpMsg, expMsg);
        // The row is finished at once, so a failed pair is never merged, and because existsCompRst
        // still finds it, it is never compared again.
        dynamicObject.set(fieldDealStatus, dealStatusFinish);

        serviceHelper.saveOne(dynamicObject);
    }


    /**
     * Builds an unsaved log row with system fields filled in; callers then set the result and
     * status and save it. The pair is reordered first, so arguments "b", "a" store dataa "a" and
     * datab "b".
     */
    public DynamicObject genCompareLogDyo(String dataAStore, String dataBStore, Long reportPk, String dataType, long cost) {
        String[] orderedStr = orderStrings(dataAStore, dataBStore);
        dataAStore = orderedStr[0];
        dataBStore = orderedStr[1];
        DynamicObject dynamicObject = serviceHelper.generateEmptyDynamicObject();
        HRBaseUtils.setSysField(dynamicObject);

        dynamicObject.set(fieldDataA, dataAStore);
        dynamicObject.set(fieldDataB, dataBStore);
        dynamicObject.set(fieldReportid, reportPk);
        dynamicObject.set(fieldDatatype, dataType);
        dynamicObject.set(fieldCost, cost);

        return  dynamicObject;
    }


    /**
     * 写比对日志
     */
    public void writeCompLog(String dataAStore, String dataBStore, Long reportPk, String dataType, boolean sameData, long cost) {
        LOGGER.info("writeCompLog param[dataAStore:{},dataBStore:{},sameData:{}]", dataAStore, dataBStore, sameData);

        DynamicObject dynamicObject = genCompareLogDyo(dataAStore, dataBStore, reportPk, dataType, cost);
        // 比较
        dynamicObject.set(fieldCompRst, sameData ? compRstSame : compRstDiff);
        dynamicObject.set(fieldDealStatus, sameData ? dealStatusTodo : dealStatusFinish);
        // 入库
        serviceHelper.saveOne(dynamicObject);
    }

    /**
     * 查询比较结果一致的待处理比对日志
     */
    public List<CompDataGroupBo> querySameDetailLog(String dataType) {
        QFilter[] qFilters = new QFilter[]{
                new QFilter(fieldDealStatus, QCP.equals, dealStatusTodo),
                new QFilter(fieldCompRst, QCP.equals, compRstSame),
                new QFilter(fieldDatatype, QCP.equals, dataType),
        };
        DynamicObject[] dynamicObjects = serviceHelper.queryOriginalArray("id,reportid,dataa,datab", qFilters);
        List<CompDataGroupBo> compDataGroupList = new ArrayList<>(10);
        for (DynamicObject dynamicObject : dynamicObjects) {
            CompDataGroupBo compDataGroup = new CompDataGroupBo();
            compDataGroup.setReportId(dynamicObject.getLong("reportid"));
            compDataGroup.setDataAStore(dynamicObject.getString("dataa"));
            compDataGroup.setDataBStore(dynamicObject.getString("datab"));
            // The primary key is kept so the merge can pass it back to markFinish.
            compDataGroup.setPk(dynamicObject.getLong("id"));
            compDataGroupList.add(compDataGroup);
        }
        return compDataGroupList;
    }

    /**
     * 标记处理状态为已完成
     */
    public void markFinish(List<Long> pkList) {
        // An empty or null list returns without querying.
        if (CollectionUtils.isEmpty(pkList)) {
            return;
        }
        QFilter[] qFilters = new QFilter[]{
                new QFilter("id", QCP.in, pkList),
                new QFilter(fieldDealStatus, QCP.equals, dealStatusTodo)
        };
        DynamicObject[] dynamicObjects = serviceHelper.query(fieldDealStatus, qFilters);
        for (DynamicObject dynamicObject : dynamicObjects) {
            dynamicObject.set(fieldDealStatus, dealStatusFinish);
        }
        // 更新处理状态
        serviceHelper.update(dynamicObjects);
    }



    /**
     * 是否已存在比对日志
     */
    public boolean existsCompRst(String dataAStore, String dataBStore) {
        String[] orderedStr = orderStrings(dataAStore, dataBStore);
        dataAStore = orderedStr[0];
        dataBStore = orderedStr[1];
        // The lookup matches on the pair alone, regardless of report, data type, result or status,
        // so any earlier row for the pair counts.
        QFilter[] qFilters = new QFilter[]{
                new QFilter(fieldDataA, QCP.equals, dataAStore),
                new QFilter(fieldDataB, QCP.equals, dataBStore),
        };
        return serviceHelper.isExists(qFilters);
    }

    private String[] orderStrings(String a, String b) {
        String[] result = new String[2];

        // Ties and the smaller-first case keep the argument order; orderStrings("b", "a") returns
        // ["a", "b"].
        if (a.compareTo(b) <= 0) {
            result[0] = a;
            result[1] = b;
        } else {
            result[0] = b;
            result[1] = a;
        }

        return result;
    }
}
