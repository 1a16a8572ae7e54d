// Stand-in for the host organization service: organizations of a view scheme, from bos_org.
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

public class OrgUnitServiceHelper {

    /**
     * The stand-in keeps no view schemes apart: every organization of bos_org belongs to any
     * named view scheme, and an empty view number gives none. The flag of the host changes
     * nothing here.
     */
    public static List<Long> getAllOrgByViewNumber(String viewNumber, boolean flag) {
        List<Long> orgIds = new ArrayList<>();
        if (HRStringUtils.isEmpty(viewNumber)) {
            return orgIds;
        }
        for (DynamicObject orgDy : new HRBaseServiceHelper("bos_org").queryOriginalCollection("id", new QFilter[0])) {
            orgIds.add(orgDy.getLong("id"));
        }
        return orgIds;
    }
}
