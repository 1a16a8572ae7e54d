// Stand-in for the HR base layer's history-model service: tells versioned entities from plain ones by their metadata.
package kd.hr.hbp.business.domain.service.impl.newhismodel;

import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.common.constants.newhismodel.EnumEntityTpl;

public class HisCommonService {

    private static final HisCommonService INSTANCE = new HisCommonService();

    private HisCommonService() {
    }

    public static HisCommonService getInstance() {
        return INSTANCE;
    }

    /**
     * The template number the entity inherits: the history template when its metadata has an
     * "iscurrentversion" field, otherwise the common template.
     */
    public String entityInhRelation(String entityNumber) {
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entityNumber);
        if (entityType.getProperty("iscurrentversion") != null) {
            return EnumEntityTpl.HIS_TPL.getNumber();
        }
        return EnumEntityTpl.COMMON_TPL.getNumber();
    }
}
