package dranovel.jobserver.core.acl;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;

import dranovel.common.db.DbConnection;
import dranovel.jobserver.util.Schema;

/**
 * The partition rights of users: the right to all partitions (the bAllPartition flag of js_juser) and
 * the rights to single partitions (js_user_partition rows). It does not commit: the caller chooses the
 * transaction.
 */
public class UserPartitionAction
{
	private DbConnection _oCon = null;

	public UserPartitionAction(DbConnection con)
	{
		_oCon = con;
	}

	/**
	 * Gives the user the right to all partitions.
	 */
	public void addAllAssocation(String stUsername) throws SQLException
	{
		setAllFlag(stUsername, 1);
	}

	/**
	 * Takes the right to all partitions away; the rights to single partitions stay.
	 */
	public void removeAllAssocation(String stUsername) throws SQLException
	{
		setAllFlag(stUsername, 0);
	}

	/**
	 * Gives the user the right to each partition in the list (ids, as numbers or digit strings);
	 * rights the user already holds are left as they are.
	 */
	public void addAssocation(String stUsername, ArrayList aPartitions) throws SQLException
	{
		PreparedStatement find = null;
		PreparedStatement insert = null;
		try
		{
			find = _oCon.getJdbcConnection().prepareStatement("SELECT idpartition FROM " + Schema.USER_PARTITION
				+ " WHERE stUsername=? AND idpartition=?");
			insert = _oCon.getJdbcConnection().prepareStatement("INSERT INTO " + Schema.USER_PARTITION
				+ " (idpartition, stUsername) VALUES (?, ?)");
			for (Object oId : aPartitions)
			{
				long id = toId(oId);
				find.setString(1, stUsername);
				find.setLong(2, id);
				if (find.executeQuery().next())
					continue;
				insert.setLong(1, id);
				insert.setString(2, stUsername);
				insert.executeUpdate();
			}
		}
		finally
		{
			if (find != null)
				find.close();
			if (insert != null)
				insert.close();
		}
	}

	/**
	 * Takes the user's right to each partition in the list away.
	 */
	public void deleteAssocation(String stUsername, ArrayList aPartitions) throws SQLException
	{
		PreparedStatement stmt = null;
		try
		{
			stmt = _oCon.getJdbcConnection().prepareStatement("DELETE FROM " + Schema.USER_PARTITION
				+ " WHERE stUsername=? AND idpartition=?");
			for (Object oId : aPartitions)
			{
				stmt.setString(1, stUsername);
				stmt.setLong(2, toId(oId));
				stmt.executeUpdate();
			}
		}
		finally
		{
			if (stmt != null)
				stmt.close();
		}
	}

	private void setAllFlag(String stUsername, int iValue) throws SQLException
	{
		PreparedStatement stmt = null;
		try
		{
			stmt = _oCon.getJdbcConnection().prepareStatement("UPDATE " + Schema.JUSER + " SET bAllPartition=?"
				+ " WHERE stUserName=?");
			stmt.setInt(1, iValue);
			stmt.setString(2, stUsername);
			stmt.executeUpdate();
		}
		finally
		{
			if (stmt != null)
				stmt.close();
		}
	}

	private static long toId(Object oId)
	{
		if (oId instanceof Number)
			return ((Number) oId).longValue();
		return Long.parseLong(oId.toString().trim());
	}
}
