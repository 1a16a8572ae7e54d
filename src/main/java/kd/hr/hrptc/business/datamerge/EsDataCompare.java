/*
 * Decides whether two stored values are equal by treating them as Elasticsearch index names and
 * comparing them through EsDataMrService.
 */
package kd.hr.hrptc.business.datamerge;

public class EsDataCompare extends DataCompareAbstract {

    private final EsDataMrService esDataMrService = new EsDataMrService();

    @Override
    protected boolean dataEqual(String dataAStore, String dataBStore) {
        return esDataMrService.indexEquals(dataAStore, dataBStore);
    }

}
