// Stand-in for the host's transaction handle: commits on close unless marked for rollback.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

import kd.bos.exception.KDBizException;

public class TXHandle implements AutoCloseable {

    private final Connection connection;
    private boolean rollback;

    TXHandle(Connection connection) {
        this.connection = connection;
    }

    Connection getConnection() {
        return connection;
    }

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        TX.pop(this);
        try {
            if (rollback) {
                connection.rollback();
            } else {
                connection.commit();
            }
            connection.close();
        } catch (SQLException e) {
            throw new KDBizException(e.getMessage());
        }
    }
}
