/*
 * Converts "my subscription" records to and from ReportMySubscribeBo. getMySubscribeBo loads one
 * record and resolves the report number and name through ReportHisVersionService using the
 * subscription time. getMySubscribeF7QFilters reads only the two F7 filter strings. Both save
 * methods run each BO through generateMySubscribeDy, which either loads the existing record or
 * starts an empty one and then copies every BO field onto it.
 */
package kd.hr.hrptc.business.subscribe;

import com.google.common.collect.Maps;

import java.sql.Timestamp;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.service.labelandreport.AnalyseObjectUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrptc.common.constant.subscribe.ReportSubscribeConstants;
import kd.hr.hrptc.common.model.subscribe.ReportMySubscribeBo;
import kd.hr.hrptc.common.model.subscribe.ReportSubscribeConfigBo;
import kd.hr.hrptmc.business.repdesign.hisversion.ReportHisVersionService;

/**
 * 我的订阅服务
 */
public class ReportMySubscribeService implements ReportSubscribeConstants {

    private final HRBaseServiceHelper mySubscribeHelper = new HRBaseServiceHelper("hrptmc_mysubscribe");

    private static final Log LOGGER = LogFactory.getLog(ReportMySubscribeService.class);

    /**
     * Returns null when no record exists for the id.
     */
    public ReportMySubscribeBo getMySubscribeBo(long subscribeId){
        DynamicObject dy = mySubscribeHelper.loadSingle(subscribeId);

        if(dy == null){
            return null;
        }
        ReportMySubscribeBo mySubscribeBo = new ReportMySubscribeBo();
        mySubscribeBo.setId(dy.getLong("id"));

        long reportId = dy.getLong("report");
        mySubscribeBo.setReportId(reportId);
        // createtime is cast to Timestamp and copied into a plain Date, which is then used as the
        // time for the report lookup.
        Timestamp timestamp = (Timestamp)dy.getDate("createtime");
        mySubscribeBo.setSubscribeTime(new Date(timestamp.getTime()));
        // The lookup takes the report id and subscription time and returns a map whose "number"
        // value is a String and whose "name" value is a LocaleString.
        Map<String, Object> reportNumberAndName = ReportHisVersionService.getInstance().getReportNumberAndName(reportId, mySubscribeBo.getSubscribeTime());
        mySubscribeBo.setReportNumber((String) reportNumberAndName.get("number"));
        LocaleString reportName = (LocaleString) reportNumberAndName.get("name");
        mySubscribeBo.setReportName(reportName.getLocaleValue());

        // The subscription name is read as a localized value and passed through AnalyseObjectUtil
        // to obtain its string form.
        OrmLocaleValue name = (OrmLocaleValue)dy.getLocaleString("name");
        mySubscribeBo.setSubscribeName(AnalyseObjectUtil.getLocaleString(name));
        mySubscribeBo.setSubscribeUserId(dy.getDynamicObject("user").getLong("id"));

        // The link to the subscription configuration is optional; the config BO is only built and
        // attached when it is present.
        DynamicObject subscribeDy = dy.getDynamicObject("subscriberecord");
        if(subscribeDy!= null){
            ReportSubscribeConfigBo subscribeConfigBo = new ReportSubscribeConfigBo();
            subscribeConfigBo.setId(dy.getDynamicObject("subscriberecord").getLong("id"));
            subscribeConfigBo.setReportId(dy.getDynamicObject("subscriberecord").getLong("report.id"));
            subscribeConfigBo.setReportNumber(dy.getDynamicObject("subscriberecord").getString("report.number"));
            mySubscribeBo.setSubscribeRecord(subscribeConfigBo);
        }
        mySubscribeBo.setRunStatus(dy.getString("runstatus"));
        mySubscribeBo.setStartTime(dy.getDate("starttime"));
        mySubscribeBo.setEndTime(dy.getDate("endtime"));
        mySubscribeBo.setTraceId(dy.getString("traceid"));
        // This replaces the subscription time set above with the createtime Date exactly as read.
        mySubscribeBo.setSubscribeTime(dy.getDate("createtime"));
        mySubscribeBo.setCount(dy.getInt("count"));
        mySubscribeBo.setCycle(dy.getString("cycle"));
        // esindex is a reference record: its id is the data index name and its basedataesindex
        // field is the base-data index name.
        if(dy.getDynamicObject("esindex") != null){
            mySubscribeBo.setEsIndex(dy.getDynamicObject("esindex").getString("id"));
            mySubscribeBo.setBaseDataEsIndex(dy.getDynamicObject("esindex").getString("basedataesindex"));
        }

        mySubscribeBo.setDataQFilter(dy.getString("dataqfilter"));
        mySubscribeBo.setF7QFilter(dy.getString("f7qfilter"));
        mySubscribeBo.setAdminOrgF7QFilter(dy.getString("admorgf7qfilter"));
        return mySubscribeBo;
    }


    /**
     * Returns an empty map when the id has no record; otherwise both keys are present even if
     * their values are empty.
     */
    public Map<String, String> getMySubscribeF7QFilters(Long mySubscribeId){
        Map<String,String> resultMap = Maps.newHashMapWithExpectedSize(16);
        DynamicObject dy = mySubscribeHelper.queryOriginalOne("f7qfilter, admorgf7qfilter",mySubscribeId);
        if(dy!= null){
            resultMap.put("f7qfilter",dy.getString("f7qfilter"));
            resultMap.put("admorgf7qfilter", dy.getString("admorgf7qfilter"));
        }
        return resultMap;
    }


    /**
     * Every BO is converted first, and then all records go to the store in one save call.
     */
    public void saveMySubscribeBoList(List<ReportMySubscribeBo> mySubscribeBoList){
        DynamicObjectCollection dys = new DynamicObjectCollection();
        for(ReportMySubscribeBo mySubscribeBo : mySubscribeBoList){
            DynamicObject dy = generateMySubscribeDy(mySubscribeBo);
            dys.add(dy);

        }

        mySubscribeHelper.save(dys);
    }


    public void saveMySubscribeBo(ReportMySubscribeBo mySubscribeBo){
        DynamicObject dy = generateMySubscribeDy(mySubscribeBo);
        mySubscribeHelper.saveOne(dy);
    }

    /**
     * If the id is null or 0, the record starts empty. An existing id is loaded so fields not set
     * below keep their stored values. An unknown non-zero id is set on an empty record, so the
     * save creates it under that id.
     */
    private DynamicObject generateMySubscribeDy(ReportMySubscribeBo mySubscribeBo) {
        Long id = mySubscribeBo.getId();
        DynamicObject dy = mySubscribeHelper.generateEmptyDynamicObject();
        if(id != null && id != 0){
            if(mySubscribeHelper.isExists(id)){
                dy =  mySubscribeHelper.loadSingle(id);
            }else {
                dy.set("id", id);
            }
        }
        // Each field except subscriberecord is overwritten from the BO, so null BO values replace
        // loaded ones.
        dy.set("name", mySubscribeBo.getSubscribeName());
        dy.set("createtime", mySubscribeBo.getSubscribeTime());
        if(mySubscribeBo.getSubscribeRecord() != null){
            // When the BO has no config, a loaded record keeps its previous subscriberecord link.
            dy.set("subscriberecord", mySubscribeBo.getSubscribeRecord().getId());
        }
        dy.set("user", mySubscribeBo.getSubscribeUserId());
        dy.set("starttime", mySubscribeBo.getStartTime());
        dy.set("endtime", mySubscribeBo.getEndTime());
        // The BO's index name string is set as the reference to the esindex record.
        dy.set("esindex", mySubscribeBo.getEsIndex());
        dy.set("report", mySubscribeBo.getReportId());
        dy.set("cycle", mySubscribeBo.getCycle());
        dy.set("runstatus", mySubscribeBo.getRunStatus());
        dy.set("count", mySubscribeBo.getCount());
        dy.set("traceid", mySubscribeBo.getTraceId());
        dy.set("errormsg", mySubscribeBo.getErrorMsg());
        dy.set("dataqfilter", mySubscribeBo.getDataQFilter());
        dy.set("f7qfilter", mySubscribeBo.getF7QFilter());
        dy.set("admorgf7qfilter", mySubscribeBo.getAdminOrgF7QFilter());
        return dy;
    }
}
