/* Part of the stand-in for the maker's persistence framework: the TransactionManager DataAccess hands out, one JDBC transaction per thread that DataAccess and Persistence write through until commit or rollback. */
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;

import javax.transaction.NotSupportedException;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * One JDBC connection per thread, unlike a full JTA manager: suspend and resume throw, and
 * rollback-only and timeouts are ignored.
 */
class JdbcTransactionManager implements TransactionManager {
    public void begin() throws NotSupportedException, SystemException {
        if (DataAccess.TRANSACTION.get() != null) {
            throw new NotSupportedException("A transaction is already active in this thread");
        }
        try {
            Connection c = RelationalAPI.getInstance().getConnection();
            c.setAutoCommit(false);
            DataAccess.TRANSACTION.set(c);
        } catch (SQLException e) {
            throw systemException(e);
        }
    }

    public void commit() throws SystemException {
        end(true);
    }

    public void rollback() throws SystemException {
        end(false);
    }

    private void end(boolean commit) throws SystemException {
        Connection c = DataAccess.TRANSACTION.get();
        if (c == null) {
            throw new IllegalStateException("No transaction is active in this thread");
        }
        DataAccess.TRANSACTION.remove();
        try (Connection con = c) {
            if (commit) {
                con.commit();
            } else {
                con.rollback();
            }
        } catch (SQLException e) {
            throw systemException(e);
        }
    }

    public int getStatus() {
        return DataAccess.TRANSACTION.get() == null ? Status.STATUS_NO_TRANSACTION : Status.STATUS_ACTIVE;
    }

    /**
     * JTA returns the thread's active Transaction here; this stub gives null even while one is
     * active.
     */
    public Transaction getTransaction() {
        return null;
    }

    public void resume(Transaction transaction) throws SystemException {
        throw new SystemException("Suspending transactions is not supported");
    }

    public Transaction suspend() throws SystemException {
        throw new SystemException("Suspending transactions is not supported");
    }

    public void setRollbackOnly() {
    }

    public void setTransactionTimeout(int seconds) {
    }

    private static SystemException systemException(SQLException e) {
        SystemException se = new SystemException(e.getMessage());
        se.initCause(e);
        return se;
    }
}
