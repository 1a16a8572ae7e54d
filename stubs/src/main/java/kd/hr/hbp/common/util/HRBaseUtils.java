// Stand-in for the HR base helpers that fill an object's creator and modifier fields.
package kd.hr.hbp.common.util;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * Sets user and time fields from RequestContext; setSysField's two times share one Date.
 */
public class HRBaseUtils {

    public static void setSysField(DynamicObject dynamicObject) {
        Date now = new Date();
        dynamicObject.set("creator", RequestContext.get().getCurrUserId());
        dynamicObject.set("createtime", now);
        dynamicObject.set("modifier", RequestContext.get().getCurrUserId());
        dynamicObject.set("modifytime", now);
    }

    public static void setModifyField(DynamicObject dynamicObject) {
        dynamicObject.set("modifier", RequestContext.get().getCurrUserId());
        dynamicObject.set("modifytime", new Date());
    }
}
