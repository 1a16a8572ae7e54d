// Stand-in for the host's filter comparison operators.
package kd.bos.orm.query;

public interface QCP {

    String equals = "=";
    String in = "in";
    String less_equals = "<=";
}
