/*
 * Immutable record of one index change, fixed at construction: the detail index, its base-data
 * index, the index that replaces it and the kind of change; the tests build it with "detail" and
 * with blank strings for index names.
 */
package kd.hr.hrptc.common.model.datamerge;

/**
 * ES索引变更：明细索引、基础数据索引、替换后的索引及变更类型
 */
public class EsIdxModifyBo {

    private final String esIdx;
    private final String bdEsIdx;
    private final String replaceIdx;
    private final String modifyType;

    public EsIdxModifyBo(String esIdx, String bdEsIdx, String replaceIdx, String modifyType) {
        this.esIdx = esIdx;
        this.bdEsIdx = bdEsIdx;
        this.replaceIdx = replaceIdx;
        this.modifyType = modifyType;
    }

    public String getEsIdx() {
        return esIdx;
    }

    public String getBdEsIdx() {
        return bdEsIdx;
    }

    public String getReplaceIdx() {
        return replaceIdx;
    }

    public String getModifyType() {
        return modifyType;
    }
}
