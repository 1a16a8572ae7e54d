/*
 * Runs as a scheduled job that only calls the data compare-and-merge service once, with a log line
 * before and after; it ignores the job parameters and the request context.
 */
package kd.hr.hrptc.business.task;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.hr.hrptc.business.datamerge.DataCompMergeService;

public class DataCompareTask extends AbstractTask {

    private static final Log LOGGER = LogFactory.getLog(DataCompareTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        LOGGER.info("DataCompareTask execute begin...");
        DataCompMergeService.doCompMerge();
        LOGGER.info("DataCompareTask execute end...");
    }
}
