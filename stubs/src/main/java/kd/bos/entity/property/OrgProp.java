// Stand-in for the host's organisation reference property, with its optional view scheme.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.org.OrgViewSchemeProp;

public class OrgProp extends DynamicProperty {

    private final OrgViewSchemeProp orgViewScheme;

    public OrgProp(String name, String refEntity, String viewSchemeNumber) {
        super(name, "ref", refEntity, null, null);
        this.orgViewScheme = viewSchemeNumber == null ? null : new OrgViewSchemeProp(viewSchemeNumber);
    }

    public OrgViewSchemeProp getOrgViewScheme() {
        return orgViewScheme;
    }
}
