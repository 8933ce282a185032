package dranovel.jobserver.core.flow;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import dranovel.common.db.DbConnection;
import dranovel.jobserver.util.Schema;

/**
 * Reads and writes the JobServer container's status rows, one per container run (the run id
 * comes from SeqKeeper type 4). The container twin of NodeEngineStatusTable, with the same codes.
 * Every method runs on the caller's connection and closes only the statements it opens.
 * <p>
 * At startup the latest row tells how the previous run ended: a row still RUNNING (the run went
 * away while the engine ran), CLEANUP or SHUTDOWN_HOOK_CALLED lets an automatic launch resume the
 * previous state; IDLING or a shutdown an admin asked for keeps the new run idle.
 */
public class EngineStatusTable
{
	/**
	 * Values stored in iexitstatus. Only rows in IDLING or RUNNING with a null dtexit are open.
	 */
	public static final int IDLING = 99;
	public static final int RUNNING = 0;
	public static final int SHUTDOWN_GRACE = 1;
	public static final int SHUTDOWN_ABRUPT = 2;
	public static final int CLEANUP = 3;
	public static final int SHUTDOWN_HOOK_CALLED = 4;

	/**
	 * Values of ijprocstate (job processing, the queue) and ijschedstate (the scheduler).
	 */
	public static final int STATE_DISABLED = 0;
	public static final int STATE_ENABLED = 1;

	/**
	 * Inserts the row of this run with dtstart now and status IDLING. The processing and
	 * scheduler states carry over from the latest earlier row (enabled when there is none), so
	 * a run that never starts the engine keeps the previous state for the next start.
	 * manualOnlyIdle is stored as imanualstart 1 or 0.
	 */
	public void startEngineIdling(long lRunId, DbConnection oCon, String stHostName, boolean bManualOnlyIdle)
			throws SQLException
	{
		insertRun(lRunId, oCon, stHostName, bManualOnlyIdle, IDLING);
	}

	/**
	 * Same insert as startEngineIdling, but the row starts directly in RUNNING.
	 */
	public void startEngineRunning(long lRunId, DbConnection oCon, String stHostName, boolean bManualStart)
			throws SQLException
	{
		insertRun(lRunId, oCon, stHostName, bManualStart, RUNNING);
	}

	/**
	 * Moves the row of this run to RUNNING when the engine starts.
	 */
	public void updateEngineToRunning(long lRunId, DbConnection oCon) throws SQLException
	{
		PreparedStatement pst = null;
		try
		{
			pst = oCon.getJdbcConnection().prepareStatement(
					"UPDATE " + Schema.JS_LOG + " SET iexitstatus=? WHERE idrun=?");
			pst.setInt(1, RUNNING);
			pst.setLong(2, lRunId);
			pst.executeUpdate();
		}
		finally
		{
			if (pst != null)
				pst.close();
		}
	}

	/**
	 * Records whether job processing (the queue) is enabled for this run.
	 */
	public void updateEngineJProcState(long lRunId, DbConnection oCon, boolean bEnabled) throws SQLException
	{
		updateState("ijprocstate", lRunId, oCon, bEnabled);
	}

	/**
	 * Records whether the scheduler is enabled for this run.
	 */
	public void updateEngineJSchedState(long lRunId, DbConnection oCon, boolean bEnabled) throws SQLException
	{
		updateState("ijschedstate", lRunId, oCon, bEnabled);
	}

	/**
	 * Closes the row of this run: dtexit now and the exit status (SHUTDOWN_GRACE,
	 * SHUTDOWN_ABRUPT, SHUTDOWN_HOOK_CALLED, or IDLING for a container that ends while idle).
	 */
	public static void exitingEngine(long lRunId, int iExitVal, DbConnection oCon) throws SQLException
	{
		PreparedStatement pst = null;
		try
		{
			pst = oCon.getJdbcConnection().prepareStatement(
					"UPDATE " + Schema.JS_LOG + " SET dtexit=?, iexitstatus=? WHERE idrun=?");
			pst.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
			pst.setInt(2, iExitVal);
			pst.setLong(3, lRunId);
			pst.executeUpdate();
		}
		finally
		{
			if (pst != null)
				pst.close();
		}
	}

	/**
	 * Closes every row left open by earlier runs (IDLING or RUNNING with no dtexit) as CLEANUP
	 * with dtexit now. Run at container startup, before this run's row is written.
	 */
	public void cleanUpOnStartUp(DbConnection oCon) throws SQLException
	{
		PreparedStatement pst = null;
		try
		{
			pst = oCon.getJdbcConnection().prepareStatement(
					"UPDATE " + Schema.JS_LOG + " SET dtexit=?, iexitstatus=?" +
					" WHERE (iexitstatus=? OR iexitstatus=?) AND dtexit IS NULL");
			pst.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
			pst.setInt(2, CLEANUP);
			pst.setInt(3, RUNNING);
			pst.setInt(4, IDLING);
			pst.executeUpdate();
		}
		finally
		{
			if (pst != null)
				pst.close();
		}
	}

	private void insertRun(long lRunId, DbConnection oCon, String stHostName, boolean bManual, int iStatus)
			throws SQLException
	{
		int iProcState = STATE_ENABLED;
		int iSchedState = STATE_ENABLED;
		PreparedStatement pst = null;
		try
		{
			pst = oCon.getJdbcConnection().prepareStatement("SELECT ijprocstate, ijschedstate FROM " + Schema.JS_LOG +
					" WHERE idrun<? ORDER BY idrun DESC");
			pst.setLong(1, lRunId);
			ResultSet rs = pst.executeQuery();
			if (rs.next())
			{
				iProcState = rs.getInt(1);
				iSchedState = rs.getInt(2);
			}
			pst.close();
			pst = null;

			pst = oCon.getJdbcConnection().prepareStatement("INSERT INTO " + Schema.JS_LOG +
					" (idrun,dtstart,sthostname,imanualstart,ijprocstate,ijschedstate,iexitstatus)" +
					" values (?,?,?,?,?,?,?)");
			pst.setLong(1, lRunId);
			pst.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
			pst.setString(3, stHostName);
			pst.setInt(4, bManual ? 1 : 0);
			pst.setInt(5, iProcState);
			pst.setInt(6, iSchedState);
			pst.setInt(7, iStatus);
			pst.executeUpdate();
		}
		finally
		{
			if (pst != null)
				pst.close();
		}
	}

	private void updateState(String stColumn, long lRunId, DbConnection oCon, boolean bEnabled) throws SQLException
	{
		PreparedStatement pst = null;
		try
		{
			pst = oCon.getJdbcConnection().prepareStatement(
					"UPDATE " + Schema.JS_LOG + " SET " + stColumn + "=? WHERE idrun=?");
			pst.setInt(1, bEnabled ? STATE_ENABLED : STATE_DISABLED);
			pst.setLong(2, lRunId);
			pst.executeUpdate();
		}
		finally
		{
			if (pst != null)
				pst.close();
		}
	}
}
