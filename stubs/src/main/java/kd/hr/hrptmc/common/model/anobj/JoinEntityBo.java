// Stand-in for the report-management module's join entity: an entity an analysis object reads rows from.
package kd.hr.hrptmc.common.model.anobj;

public class JoinEntityBo {

    private final String entityNumber;
    private final String entityAlias;
    private final boolean mainEntity;

    /**
     * @param entityNumber the entity
     * @param entityAlias the path prefix of its properties from the main entity, "" for the main entity
     * @param mainEntity whether this is the analysis object's main entity
     */
    public JoinEntityBo(String entityNumber, String entityAlias, boolean mainEntity) {
        this.entityNumber = entityNumber;
        this.entityAlias = entityAlias;
        this.mainEntity = mainEntity;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public String getEntityAlias() {
        return entityAlias;
    }

    public boolean isMainEntity() {
        return mainEntity;
    }
}
