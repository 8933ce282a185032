/*
 * Exercises the database layer against a fresh in-memory database for each test. It covers
 * sequence numbers from SeqKeeper, how DbPoolMgr lends and takes back connections, and how
 * DbWrapper replaces a dead connection. Each test takes its connections from the manager built in
 * setUp and closes them in finally blocks, so a failed assertion does not leave a connection lent
 * out.
 */
package dranovel.common.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import dranovel.jobserver.TestDb;
import dranovel.jobserver.util.SeqKeeper;

public class DbLayerTest
{
    private DbManager _oManager;

    @Before
    public void setUp() throws Exception
    {
        // TestDb numbers each in-memory database, so one test's updates and sequence counters
        // never reach another test.
        _oManager = TestDb.create();
    }

    @Test
    public void seqKeeperHandsOutIncreasingNumbersPerTypeAfterTheSeededPartition() throws Exception
    {
        DbConnection oCon = _oManager.getDbConnection();
        try
        {
            // Two calls for the same type must differ by exactly one, and the connection must
            // still be in auto-commit afterwards, so SeqKeeper may not leave a transaction open on
            // the caller's connection.
            long lRun1 = SeqKeeper.getNextSeq(oCon, 4);
            long lRun2 = SeqKeeper.getNextSeq(oCon, 4);
            long lPartition = SeqKeeper.getNextSeq(oCon, 6);
            assertEquals(lRun1 + 1, lRun2);
            assertTrue("partition 1 is shipped, so a new partition id is above it", lPartition > 1);
            assertTrue(oCon.getJdbcConnection().getAutoCommit());
        }
        finally
        {
            oCon.close();
        }
    }

    @Test
    public void poolHandsBackConnectionsInAutoCommitAndDropsUncommittedWork() throws Exception
    {
        DbPoolMgr oPool = new DbPoolMgr(_oManager, 1, 1, 1);
        DbConnection oCon = oPool.getDbConnection();
        Connection oJdbc = oCon.getJdbcConnection();
        // With auto-commit off, the update below stays pending and uncommitted, and the pool has
        // to undo it before it lends the connection again.
        oJdbc.setAutoCommit(false);
        oJdbc.createStatement().executeUpdate("UPDATE js_lock_tbl SET val=5 WHERE type=1");
        oCon.close();
        // The second close must not throw on a connection that was already given back.
        oCon.close();

        // The next loan must be back in auto-commit and must not show the uncommitted value 5.
        DbConnection oAgain = oPool.getDbConnection();
        try
        {
            assertTrue(oAgain.getJdbcConnection().getAutoCommit());
            ResultSet oRs = oAgain.getJdbcConnection().createStatement()
                    .executeQuery("SELECT val FROM js_lock_tbl WHERE type=1");
            oRs.next();
            assertFalse(oRs.getInt(1) == 5);
        }
        finally
        {
            oAgain.close();
        }
    }

    @Test
    public void poolMakesACallerWaitForTheLastConnectionAndRefusesAfterDestroy() throws Exception
    {
        final DbPoolMgr oPool = new DbPoolMgr(_oManager, 1);
        DbConnection oFirst = oPool.getDbConnection();
        final List<DbConnection> oGot = new ArrayList<DbConnection>();
        Thread oWaiter = new Thread()
        {
            public void run()
            {
                try
                {
                    oGot.add(oPool.getDbConnection());
                }
                catch (SQLException e)
                {
                    // left empty: the assertion below fails
                }
            }
        };
        oWaiter.start();
        // Waiting 300 ms gives the second thread time to reach the pool; if it is still alive
        // then, it is blocked rather than failed or served.
        oWaiter.join(300);
        assertTrue("a second caller waits while the only connection is lent out", oWaiter.isAlive());
        oFirst.close();
        // Giving back the first connection should wake the waiter, which then has up to five
        // seconds to add its loan to oGot.
        oWaiter.join(5000);
        assertEquals(1, oGot.size());
        oGot.get(0).close();

        // After destroy, a request must end in SQLException rather than block.
        oPool.destroy();
        try
        {
            oPool.getDbConnection();
            fail("a destroyed pool lends nothing");
        }
        catch (SQLException e)
        {
            // expected
        }
    }

    @Test
    public void wrapperReplacesABrokenWriterConnection() throws Exception
    {
        DbWrapper oWrapper = new DbWrapper(_oManager);
        Connection oBroken = oWrapper.getCurrentCon().getJdbcConnection();
        // Closing the JDBC connection directly makes it invalid behind the wrapper's back, and
        // waitTillValidCon has to notice this and open another connection.
        oBroken.close();
        oWrapper.waitTillValidCon();
        Connection oNew = oWrapper.getCurrentCon().getJdbcConnection();
        assertNotSame(oBroken, oNew);
        Statement oStmt = oNew.createStatement();
        // The probe selects from js_job with a condition that never holds, so it returns no rows
        // but still fails if the connection or the table is unusable.
        oStmt.executeQuery("SELECT 'xyz' AS ttt FROM js_job WHERE 1=-1").close();
    }
}
