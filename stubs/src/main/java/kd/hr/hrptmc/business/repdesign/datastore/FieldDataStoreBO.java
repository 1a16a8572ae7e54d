// Stand-in for the report-management module's store-field set: the fields a report's rows are stored with.
package kd.hr.hrptmc.business.repdesign.datastore;

import java.util.ArrayList;
import java.util.List;

import kd.hr.hrptmc.business.repdesign.info.FieldInfo;

public class FieldDataStoreBO {

    private final List<FieldInfo> storeFieldInfoList;

    public FieldDataStoreBO(List<FieldInfo> storeFieldInfoList) {
        this.storeFieldInfoList = new ArrayList<>(storeFieldInfoList);
    }

    /**
     * The store fields; the list is the BO's own and callers add fields to it.
     */
    public List<FieldInfo> getStoreFieldInfoList() {
        return storeFieldInfoList;
    }
}
