// Stand-in for the host's organisation view scheme of an org field.
package kd.bos.entity.property.org;

public class OrgViewSchemeProp {

    private final String number;

    public OrgViewSchemeProp(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
