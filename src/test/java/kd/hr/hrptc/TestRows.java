package kd.hr.hrptc;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Rows the tests put into the entity store.
 */
public class TestRows {

    public static long save(String entity, Object... namesAndValues) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
        DynamicObject row = helper.generateEmptyDynamicObject();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            row.set((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        helper.saveOne(row);
        return row.getLong("id");
    }

    public static long user(String number) {
        return save("bos_user", "number", number, "name", "User " + number);
    }

    public static long report(String number, String name) {
        LocaleString localeName = new LocaleString();
        localeName.put("zh_CN", name);
        localeName.put("en_US", name + " EN");
        return save("hrptmc_reportmanage", "number", number, "name", localeName);
    }

    public static DynamicObject load(String entity, Object pk) {
        return new HRBaseServiceHelper(entity).loadSingle(pk);
    }
}
