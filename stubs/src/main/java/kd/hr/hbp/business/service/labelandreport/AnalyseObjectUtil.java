// Stand-in for the HR base layer's analysis-object util: copies a stored multi-language value.
package kd.hr.hbp.business.service.labelandreport;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;

public class AnalyseObjectUtil {

    /**
     * A plain LocaleString holding the same texts per language; an empty one for null.
     */
    public static LocaleString getLocaleString(OrmLocaleValue value) {
        LocaleString copy = new LocaleString();
        if (value != null) {
            copy.putAll(value);
        }
        return copy;
    }
}
