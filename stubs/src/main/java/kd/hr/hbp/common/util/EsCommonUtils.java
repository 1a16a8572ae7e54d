// Stand-in for the HR search-index helpers: gives the lower-case index name prefix of an application.
package kd.hr.hbp.common.util;

import java.util.Locale;

import kd.bos.exception.KDBizException;

public class EsCommonUtils {

    /**
     * The word for the tenant (this stand-in host has a single one) that follows the application.
     */
    private static final String TENANT = "tenant";

    /**
     * The application name and the tenant, lower case: "hr" gives "hr_tenant".
     */
    public static String getIndexNamePrefix(String appName) {
        if (appName == null || appName.trim().isEmpty()) {
            throw new KDBizException("getIndexNamePrefix: the application name is empty.");
        }
        return (appName.trim() + "_" + TENANT).toLowerCase(Locale.ROOT);
    }
}
