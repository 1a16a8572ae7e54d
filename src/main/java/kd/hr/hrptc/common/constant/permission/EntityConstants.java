package kd.hr.hrptc.common.constant.permission;

/**
 * 报表权限实体常量
 */
public interface EntityConstants {
}
