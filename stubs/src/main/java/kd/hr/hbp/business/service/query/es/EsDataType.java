// Stand-in for the HR search-index field types: the kinds of values an index property holds.
package kd.hr.hbp.business.service.query.es;

public enum EsDataType {
    KEYWORD,
    LONG,
    DOUBLE,
    BOOLEAN,
    DATE,
    INTEGER,
    OBJECT,
    NESTED
}
