// Stand-in for the HR string helpers: a blank string counts as empty.
package kd.hr.hbp.common.util;

import org.apache.commons.lang3.StringUtils;

public class HRStringUtils {

    public static boolean isEmpty(String value) {
        return StringUtils.isBlank(value);
    }

    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }

    public static boolean equals(String first, String second) {
        return StringUtils.equals(first, second);
    }
}
