/*
 * Scheduled job that starts report subscription runs. From its parameters it picks either every
 * subscription config that matches a report and schedule, or the single config of one user. It
 * builds and saves one subscription record per config, named after the report and the current
 * date. It then hands the report id and config ids to SubscribeScheduleTaskService, which does the
 * rest on its own thread pool. Errors after the parameters are parsed are logged, not rethrown.
 */
package kd.hr.hrptc.business.task;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.exception.KDException;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrptc.business.subscribe.ReportMySubscribeService;
import kd.hr.hrptc.business.subscribe.ReportSubscribeConfigService;
import kd.hr.hrptc.common.constant.subscribe.ReportSubscribeConstants;
import kd.hr.hrptc.common.model.subscribe.ReportMySubscribeBo;
import kd.hr.hrptc.common.model.subscribe.ReportSubscribeConfigBo;

public class ReportSubscribeTask extends AbstractTask implements ReportSubscribeConstants {

    private static final Log LOGGER = LogFactory.getLog(ReportSubscribeTask.class);

    private final ReportSubscribeConfigService subscribeService = new ReportSubscribeConfigService();

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        LOGGER.info("ReportSubscribeTask execute params: {}", map);
        String reportIdStr = (String) map.get("reportId");
        String cycle = (String) map.get("cycle");
        String cron = (String) map.get("cron");
        String cronLast = (String) map.get("cronLast");
        // reportId must be present and numeric; a missing or bad value throws
        // NumberFormatException here, outside any try block.
        long reportId = Long.parseLong(reportIdStr);
        // When both cycle and cron are non-empty, every matching config is run. Otherwise userId
        // is required and only that user's config is run.
        if (!HRStringUtils.isEmpty(cycle) && !HRStringUtils.isEmpty(cron)) {
            execute(reportId, cycle, cron, cronLast);
        } else {
            String userIdStr = (String) map.get("userId");
            long userId = Long.parseLong(userIdStr);
            executeForReportAndUser(reportId, userId);
        }
    }

    /**
     * Batch mode loads the configs for this report and schedule and builds one record per config,
     * all with the same subscribe time. It saves them in one call and then queues the run for all
     * config ids. An empty config list still reaches callService, with an empty id list.
     */
    private void execute(long reportId, String cycle, String cron, String cronLast) {
        try {
            Date now = new Date();
            List<ReportSubscribeConfigBo> reportSubscribeConfigs = subscribeService.getReportSubscribeConfigs(reportId, cycle, cron, cronLast);
            OrmLocaleValue reportName = subscribeService.getReportName(reportId);

            List<ReportMySubscribeBo> reportMySubscribeBoList = Lists.newArrayListWithExpectedSize(reportSubscribeConfigs.size());
            for (ReportSubscribeConfigBo reportSubscribeConfig : reportSubscribeConfigs) {
                ReportMySubscribeBo mySubscribeBo = generateMySubscribe(reportName, reportSubscribeConfig, now);
                reportMySubscribeBoList.add(mySubscribeBo);
            }

            ReportMySubscribeService mySubscribeService = new ReportMySubscribeService();
            mySubscribeService.saveMySubscribeBoList(reportMySubscribeBoList);

            // The ids passed on are config ids; the scheduled service loads the tasks whose
            // subscriberecord is one of them.
            List<Long> subscribeConfigIds = reportSubscribeConfigs.stream().map(ReportSubscribeConfigBo::getId).collect(Collectors.toList());
            callService(reportId, subscribeConfigIds);
        } catch (Exception exception) {
            LOGGER.error("ReportSubscribeTask execute error: ", exception);
        }
    }

    /**
     * Single-user mode takes the same steps as batch mode, but for this user's one config, saved
     * with saveMySubscribeBo.
     */
    private void executeForReportAndUser(long reportId, long userId) {
        try {
            Date now = new Date();
            ReportSubscribeConfigBo reportSubscribeConfig = subscribeService.getReportSubscribeConfig(reportId, userId);
            OrmLocaleValue reportName = subscribeService.getReportName(reportId);
            ReportMySubscribeService mySubscribeService = new ReportMySubscribeService();
            mySubscribeService.saveMySubscribeBo(generateMySubscribe(reportName, reportSubscribeConfig, now));
            List<Long> subscribeIds = Lists.newArrayListWithCapacity(10);
            subscribeIds.add(reportSubscribeConfig.getId());
            callService(reportId, subscribeIds);
        } catch (Exception exception) {
            LOGGER.error("ReportSubscribeTask executeForReportAndUser error: ", exception);
        }
    }

    /**
     * reportId is boxed to Long and subscribeId holds the list, which matches the casts in
     * SubscribeScheduleTaskService.execute. That call only queues the work, so this method returns
     * before any data is stored.
     */
    private void callService(long reportId, List<Long> subscribeIds) {
        SubscribeScheduleTaskService scheduleTaskService = new SubscribeScheduleTaskService();
        Map<String, Object> paramMap = Maps.newHashMapWithExpectedSize(16);
        paramMap.put("reportId", reportId);
        paramMap.put("subscribeId", subscribeIds);
        scheduleTaskService.execute(paramMap);
    }

    /**
     * For each locale in the report name, the subscribe name is that name plus "_" and today's
     * date as eight yyyyMMdd digits. User, report id and cycle are copied from the config, and the
     * trace id comes from the current request.
     */
    private ReportMySubscribeBo generateMySubscribe(OrmLocaleValue reportName, ReportSubscribeConfigBo reportSubscribeConfig, Date now) {
        LocaleString subscribeName = new LocaleString();
        DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
        String dateStr = dateFormat.format(new Date());
        for (String loId : reportName.keySet()) {
            subscribeName.put(loId, reportName.get(loId) + "_" + dateStr);
        }

        ReportMySubscribeBo mySubscribeBo = new ReportMySubscribeBo();
        mySubscribeBo.setId(ID.genLongId());
        mySubscribeBo.setSubscribeName(subscribeName);
        mySubscribeBo.setSubscribeRecord(reportSubscribeConfig);
        mySubscribeBo.setSubscribeUserId(reportSubscribeConfig.getUserId());
        mySubscribeBo.setSubscribeTime(now);
        mySubscribeBo.setTraceId(RequestContext.get().getTraceId());
        mySubscribeBo.setStartTime(new Date());
        // Status "0" matches the runstatus value that SubscribeScheduleTaskService.getTasks
        // selects.
        mySubscribeBo.setRunStatus("0");
        mySubscribeBo.setReportId(reportSubscribeConfig.getReportId());
        mySubscribeBo.setCycle(reportSubscribeConfig.getCycle());
        return mySubscribeBo;
    }

}
