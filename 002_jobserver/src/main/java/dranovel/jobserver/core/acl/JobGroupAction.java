package dranovel.jobserver.core.acl;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import dranovel.common.db.DbConnection;
import dranovel.jobserver.util.Schema;
import dranovel.jobserver.util.SeqKeeper;

/**
 * Creates, changes and deletes job groups (js_jobgroup) on the connection it is given. It does not
 * commit: the caller chooses the transaction.
 */
public class JobGroupAction
{
	/**
	 * The SeqKeeper counter of job group ids. The shipped group 1 ("default") is counted in it.
	 */
	public static final int JOBGROUP_SEQ_TYPE = 11;

	private DbConnection _oCon = null;

	public JobGroupAction(DbConnection con)
	{
		_oCon = con;
	}

	/**
	 * Adds a job group and returns its new id, or -1 when a group of that name already exists.
	 */
	public long createJobGroup(String stName, String stDescr) throws SQLException
	{
		PreparedStatement stmt = null;
		try
		{
			stmt = _oCon.getJdbcConnection().prepareStatement("SELECT idJobGroup FROM " + Schema.JOBGROUP
				+ " WHERE stName=?");
			stmt.setString(1, stName);
			if (stmt.executeQuery().next())
				return -1;
			stmt.close();
			stmt = null;

			long id = SeqKeeper.getNextSeq(_oCon, JOBGROUP_SEQ_TYPE);
			stmt = _oCon.getJdbcConnection().prepareStatement("INSERT INTO " + Schema.JOBGROUP
				+ " (idJobGroup, stName, stDescr) VALUES (?, ?, ?)");
			stmt.setLong(1, id);
			stmt.setString(2, stName);
			stmt.setString(3, stDescr);
			stmt.executeUpdate();
			return id;
		}
		finally
		{
			if (stmt != null)
				stmt.close();
		}
	}

	/**
	 * Sets the description, the alert addresses and the partitions of the group. Returns 0 when
	 * done, -1 when there is no such group.
	 */
	public int updateJobGroup(long id, String stDescr, String stAlertAddresses, String stPartitions) throws SQLException
	{
		PreparedStatement stmt = null;
		try
		{
			stmt = _oCon.getJdbcConnection().prepareStatement("UPDATE " + Schema.JOBGROUP
				+ " SET stDescr=?, stAlertAddresses=?, stPartitions=? WHERE idJobGroup=?");
			stmt.setString(1, stDescr);
			stmt.setString(2, stAlertAddresses);
			stmt.setString(3, stPartitions);
			stmt.setLong(4, id);
			if (stmt.executeUpdate() == 0)
				return -1;
			return 0;
		}
		finally
		{
			if (stmt != null)
				stmt.close();
		}
	}

	/**
	 * Deletes the group and the users' rights to it. Returns 0 when done, -1 when there is no such
	 * group, -2 (nothing deleted) while jobs still belong to it.
	 */
	public int deleteJobGroup(long id) throws SQLException
	{
		PreparedStatement stmt = null;
		try
		{
			stmt = _oCon.getJdbcConnection().prepareStatement("SELECT COUNT(*) FROM " + Schema.JOB
				+ " WHERE idjobgroup=?");
			stmt.setLong(1, id);
			ResultSet rs = stmt.executeQuery();
			rs.next();
			if (rs.getLong(1) > 0)
				return -2;
			stmt.close();
			stmt = null;

			stmt = _oCon.getJdbcConnection().prepareStatement("DELETE FROM " + Schema.USER_GROUP
				+ " WHERE idJobGroup=?");
			stmt.setLong(1, id);
			stmt.executeUpdate();
			stmt.close();
			stmt = null;

			stmt = _oCon.getJdbcConnection().prepareStatement("DELETE FROM " + Schema.JOBGROUP
				+ " WHERE idJobGroup=?");
			stmt.setLong(1, id);
			if (stmt.executeUpdate() == 0)
				return -1;
			return 0;
		}
		finally
		{
			if (stmt != null)
				stmt.close();
		}
	}
}
