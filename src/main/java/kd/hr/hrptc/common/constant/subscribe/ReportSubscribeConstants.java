package kd.hr.hrptc.common.constant.subscribe;

/**
 * 报表订阅常量
 */
public interface ReportSubscribeConstants {
}
