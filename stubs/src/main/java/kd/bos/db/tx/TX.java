// Stand-in for the host's transactions: a new connection per transaction, used by every ORM call on the thread.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;

import kd.bos.exception.KDBizException;
import kd.bos.orm.EntityStore;

public class TX {

    private static final ThreadLocal<Deque<TXHandle>> OPEN = ThreadLocal.withInitial(ArrayDeque::new);

    public static TXHandle requiresNew() {
        try {
            Connection connection = EntityStore.newConnection();
            connection.setAutoCommit(false);
            TXHandle handle = new TXHandle(connection);
            OPEN.get().push(handle);
            return handle;
        } catch (SQLException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * The connection of the innermost open transaction on this thread, or null.
     */
    public static Connection currentConnection() {
        TXHandle handle = OPEN.get().peek();
        return handle == null ? null : handle.getConnection();
    }

    static void pop(TXHandle handle) {
        OPEN.get().remove(handle);
    }
}
