/*
 * Scheduled job that deletes stored data older than a cutoff date. It reads an optional day count
 * from the job parameters, turns it into a date that many days before now, and passes that date to
 * the clear service.
 */
package kd.hr.hrptc.business.task;

import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hrptc.business.datamerge.EsDataClearService;

import org.apache.commons.lang3.StringUtils;

public class EsDataClearTask extends AbstractTask {

    private static final Log LOGGER = LogFactory.getLog(EsDataClearTask.class);

    /**
     * Key of the job parameter that holds the number of days of data to keep.
     */
    private String paramBeforeDay = "beforeday";

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        LOGGER.info("EsDataClearTask_param:{}", map);
        Object object = map.get(paramBeforeDay);
        int beforeday = 30;  //默认保留30天数据
        try {
            // Only all-digit strings are parsed. Anything else, or a digit string too large for an
            // int, keeps the 30-day default.
            if (object != null && StringUtils.isNumeric(object.toString())) {
                beforeday = Integer.parseInt(object.toString());
            }
        } catch (Exception e) {
            LOGGER.error("EsDataClearTask_param parse error,", e);
        }
        LOGGER.info("EsDataClearTask Clear data from {} days ago ", beforeday);
        Date curdate = new Date();
        // 大于0 将天数取为负数，等于0 取 -1
        if (beforeday > 0) {
            beforeday = -beforeday;
        } else if (beforeday == 0) {
            beforeday = -1;
        }
        curdate = HRDateTimeUtils.addDays(beforeday , curdate);
        LOGGER.info("EsDataClearTask Clear data before :{} ", HRDateTimeUtils.format(curdate));
        EsDataClearService.deleteUselessData(curdate);
    }
}
