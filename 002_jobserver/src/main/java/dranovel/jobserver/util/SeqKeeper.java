/*
 * The counter is bumped by an UPDATE and read back by a SELECT on the same connection. When the
 * caller had auto-commit on, both statements run in one transaction that this method commits or
 * rolls back and then switches back. When the caller already has a transaction open, commit and
 * rollback are left to the caller.
 */
package dranovel.jobserver.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import dranovel.common.db.DbConnection;

/**
 * Sequence numbers kept in the database, one counter per type (4 = engine run id, 6 = partition
 * id). Each call bumps the type's counter and returns the new value; a type without a row starts
 * at 1.
 */
public final class SeqKeeper
{
    private SeqKeeper()
    {
    }

    public static long getNextSeq(DbConnection oDbCon, int iSeqType) throws SQLException
    {
        Connection oCon = oDbCon.getJdbcConnection();
        // The caller's auto-commit mode is saved so that this method opens, ends and restores a
        // transaction only when it created one.
        boolean bAutoCommit = oCon.getAutoCommit();
        if (bAutoCommit)
            oCon.setAutoCommit(false);
        try
        {
            long lNext;
            PreparedStatement oUpd = oCon.prepareStatement(
                    "UPDATE " + Schema.SERIAL + " SET lnextval=lnextval+1 WHERE itype=?");
            try
            {
                oUpd.setInt(1, iSeqType);
                // Zero updated rows means the type has no row yet, so one is inserted with value
                // 1; the SELECT below then returns 1 as the first number.
                if (oUpd.executeUpdate() == 0)
                {
                    PreparedStatement oIns = oCon.prepareStatement(
                            "INSERT INTO " + Schema.SERIAL + " (itype, lnextval) VALUES (?, 1)");
                    try
                    {
                        oIns.setInt(1, iSeqType);
                        oIns.executeUpdate();
                    }
                    finally
                    {
                        oIns.close();
                    }
                }
            }
            finally
            {
                oUpd.close();
            }
            PreparedStatement oSel = oCon.prepareStatement(
                    "SELECT lnextval FROM " + Schema.SERIAL + " WHERE itype=?");
            try
            {
                oSel.setInt(1, iSeqType);
                ResultSet oRs = oSel.executeQuery();
                // The result of next() is not tested, because the update or insert above has just
                // written this type's row.
                oRs.next();
                lNext = oRs.getLong(1);
            }
            finally
            {
                oSel.close();
            }
            // Committing only in its own transaction leaves the caller's transaction to the
            // caller.
            if (bAutoCommit)
                oCon.commit();
            return lNext;
        }
        catch (SQLException e)
        {
            // The rollback happens only in this method's own transaction, and the exception is
            // rethrown to the caller in every case.
            if (bAutoCommit)
                oCon.rollback();
            throw e;
        }
        finally
        {
            // Auto-commit is switched back on after success and after failure, restoring the
            // caller's mode.
            if (bAutoCommit)
                oCon.setAutoCommit(true);
        }
    }
}
