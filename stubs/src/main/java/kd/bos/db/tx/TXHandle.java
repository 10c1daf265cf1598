/* Stand-in for the platform: a transaction bound to the current thread. The outermost one owns a
   connection that close() commits (or rolls back after markRollback()); a nested one is a savepoint
   on the same connection, so work published synchronously inside a transaction sees its data. */
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Savepoint;

import kd.bos.db.DB;

public class TXHandle implements AutoCloseable {
    private static final ThreadLocal<TXHandle> CURRENT = new ThreadLocal<>();

    private final TXHandle outer = CURRENT.get();
    private final Connection conn;
    private final Savepoint savepoint;
    private boolean rollback;
    private boolean closed;

    TXHandle() {
        try {
            // A nested handle is only a savepoint, so its work commits with the outer one, unlike
            // a real requires-new transaction.
            if (outer != null) {
                conn = outer.conn;
                savepoint = conn.setSavepoint();
            } else {
                conn = DB.connect();
                conn.setAutoCommit(false);
                savepoint = null;
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
        CURRENT.set(this);
    }

    /** The connection of the current thread's transaction, or null outside one. Used by DB. */
    public static Connection current() {
        TXHandle h = CURRENT.get();
        return h == null ? null : h.conn;
    }

    public void markRollback() {
        rollback = true;
    }

    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        CURRENT.set(outer);
        try {
            if (savepoint != null) {
                if (rollback) {
                    conn.rollback(savepoint);
                } else {
                    conn.releaseSavepoint(savepoint);
                }
            } else {
                try {
                    if (rollback) {
                        conn.rollback();
                    } else {
                        conn.commit();
                    }
                } finally {
                    conn.close();
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
