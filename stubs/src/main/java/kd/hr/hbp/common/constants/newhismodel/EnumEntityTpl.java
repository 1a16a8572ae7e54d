// Stand-in for the HR base layer's entity templates: plain entities vs. entities with history versions.
package kd.hr.hbp.common.constants.newhismodel;

public enum EnumEntityTpl {

    /**
     * An entity without history versions: every row is current.
     */
    COMMON_TPL("hbp_commontpl"),
    /**
     * An entity whose rows are versions; "iscurrentversion" marks the current one.
     */
    HIS_TPL("hbp_histpl");

    private final String number;

    EnumEntityTpl(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
