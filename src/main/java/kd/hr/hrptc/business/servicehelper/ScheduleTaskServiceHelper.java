package kd.hr.hrptc.business.servicehelper;

import java.util.List;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.hr.hrptmc.common.constant.center.ReportCenterConstants;

/**
 * @description ES数据存储 任务调度 ServiceHelper
 */
public class ScheduleTaskServiceHelper implements ReportCenterConstants {
    /**
     * 共享缓存
     */
    private static final DistributeSessionlessCache CACHE = CacheFactory.getCommonCacheFactory()
            .getDistributeSessionlessCache("hrptmc", true);

    /**
     * ES索引停止动作
     *
     * @param id      任务ID、我的订阅ID
     * @param isShare 是否是共享
     */
    public static void stop(long id, boolean isShare) {
        String stopKey = getStopKey(id, isShare);
        // Stopping only sets a shared-cache flag. The running collector must poll isStop for it to
        // take effect.
        CACHE.put(stopKey, Boolean.TRUE.toString());
    }

    /**
     * 判断ES索引停止动作
     *
     * @param stopKey ES索引停止动作key
     * @return 缓存字段是否停止
     */
    public static boolean isStop(String stopKey) {
        // Any value other than "true", including a missing key, means not stopped.
        return Boolean.TRUE.toString().equals(CACHE.get(stopKey));
    }

    /**
     * 批量判断ES索引停止动作
     *
     * @param stopKeyList ES索引停止动作key列表
     * @return 缓存字段是否停止
     */
    public static boolean isStop(List<String> stopKeyList) {
        // True only if every key is stopped. An empty list returns true.
        for (String stopKey : stopKeyList) {
            if (!isStop(stopKey)) {
                return false;
            }
        }
        return true;
    }

    /**
     * ES索引停止动作 获取缓存的key
     *
     * @param id      任务ID、我的订阅ID
     * @param isShare 是否是共享
     * @return ES索引停止动作 缓存key
     */
    public static String getStopKey(long id, boolean isShare) {
        // 共享：stop_center_data_store_share_任务ID
        // 非共用：stop_center_data_store_subscribe_我的订阅ID
        if (isShare) {
            // getId relies on the id being the text after the last "_", so the prefixes may
            // contain "_" but the id may not.
            return "stop_center_data_store_share_" + id;
        }
        // 我的订阅
        return "stop_center_data_store_subscribe_" + id;
    }

    /**
     * 获取key后半部分的id
     *
     * @param stopKey key
     * @return id
     */
    public static String getId(String stopKey) {
        // A key with no "_" gives index -1, and the whole key is returned.
        int index = stopKey.lastIndexOf("_");
        return stopKey.substring(index + 1);
    }

    /**
     * 删除停止缓存的Key
     *
     * @param stopKey stopKey
     */
    public static void removeStopCache(String stopKey) {
        CACHE.remove(stopKey);
    }

    /**
     * 组织异常信息，用于回填对象信息
     * @param exception 异常对象
     * @return 异常信息
     */
    public static String getErrorMsg(Exception exception) {
        StringBuilder errorMsg = new StringBuilder();
        errorMsg.append("message: ").append(exception.getMessage()).append("\r\n");
        for (StackTraceElement stackTraceElement : exception.getStackTrace()) {
            errorMsg.append(stackTraceElement.getClassName()).append("  ").append(stackTraceElement.getMethodName())
                    .append(": ").append(stackTraceElement.getLineNumber());
            errorMsg.append("\r\n");
            // The check runs after each appended frame, so the text can go past 1000 before it is
            // cut to 1000 below.
            if (errorMsg.length() > 1000) {
                break;
            }
        }
        if (errorMsg.length() > 1000) {
            return errorMsg.substring(0, 1000);
        }
        return errorMsg.toString();
    }
}
