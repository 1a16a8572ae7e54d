// Stand-in for the host permission service: reads the super-user flag of bos_user.
package kd.bos.servicehelper.permission;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class PermissionServiceHelper {

    /**
     * False for a user that does not exist.
     */
    public static boolean isSuperUser(long userId) {
        DynamicObject userDy = new HRBaseServiceHelper("bos_user").queryOriginalOne("issuperuser", userId);
        return userDy != null && userDy.getBoolean("issuperuser");
    }
}
