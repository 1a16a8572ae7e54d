// Stand-in for the HR SQL helper: runs SQL on the embedded database, values as parameters.
package kd.hr.hbp.common.util;

import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.orm.EntityStore;

public class HRDBUtil {

    /**
     * The route is ignored in this stub, and every query runs on the one embedded database, unlike
     * the platform helper, which runs it on the database the route names.
     */
    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        return EntityStore.query(sql, params, handler);
    }
}
