/*
 * Template for comparing two stores once and recording the outcome. doCompare skips pairs that
 * already have a log and delegates the equality test to a subclass. It then writes either a
 * same/diff log with the elapsed time or, on any exception, a failure log with a trimmed stack
 * trace.
 */
package kd.hr.hrptc.business.datamerge;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public abstract class DataCompareAbstract {

    private static final Log LOGGER = LogFactory.getLog(DataCompareAbstract.class);
    private final DataCompLogService compLogService = new DataCompLogService();

    public void doCompare(String dataAStore, String dataBStore, Long reportPk, String dataType) {
        // 是否已经比较过
        boolean existsCompRst = compLogService.existsCompRst(dataAStore, dataBStore);
        // Every outcome, failures included, leaves a log row, so a pair is compared at most once
        // across runs.
        if (existsCompRst) {
            LOGGER.info("DataCompareTemplate_existsCompRst, dataAStore:{},dataBStore:{}", dataAStore, dataBStore);
            return;
        }

        // 比较
        long startTime = System.currentTimeMillis();
        // Timing covers only dataEqual; the log write falls outside it.
        try {
            boolean dataEqual = dataEqual(dataAStore, dataBStore);
            long endTime = System.currentTimeMillis();
            compLogService.writeCompLog(dataAStore, dataBStore, reportPk, dataType, dataEqual, endTime-startTime);
        } catch (Exception exception) {
            LOGGER.error("DataCompareTemplate_exception: ", exception);
            // 写异常比对日志
            long endTime = System.currentTimeMillis();
            compLogService.writeExpCompLog(dataAStore, dataBStore, reportPk, dataType, getStack(exception), endTime-startTime);
        }
    }


    /**
     * Produces at most 1000 characters holding the message and "class  method: line" frames; the
     * loop stops after the first frame that pushes the text past 1000, and the result is then cut
     * back to exactly 1000.
     */
    private String getStack(Exception exception) {
        StringBuilder errorMsg = new StringBuilder();
        errorMsg.append("message: ").append(exception.getMessage()).append("\r\n");
        for (StackTraceElement stackTraceElement : exception.getStackTrace()) {
            errorMsg.append(stackTraceElement.getClassName()).append("  ")
                    .append(stackTraceElement.getMethodName()).append(": ")
                    .append(stackTraceElement.getLineNumber());
            errorMsg.append("\r\n");
            if (errorMsg.length() > 1000) {
                break;
            }
        }

        if(errorMsg.length() > 1000) {
            return errorMsg.substring(0, 1000);
        }
        
        return errorMsg.toString();
    }


    /**
     * 数据是否一致
     * @param dataAStore es实际存储数据
     * @param dataBStore es实际存储数据
     * @return 是否一致
     */
    protected abstract boolean dataEqual(String dataAStore, String dataBStore);
}
