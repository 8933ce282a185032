package dranovel.jobserver.core.acl;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;

import dranovel.common.db.DbConnection;
import dranovel.jobserver.util.Schema;

/**
 * Rights of users to one kind of item (partitions, job groups): the right to all of them (a flag of
 * js_juser) and the rights to single items (rows of a link table). It does not commit: the caller
 * chooses the transaction.
 */
abstract class UserRightsAction
{
	private DbConnection _oCon = null;
	private final String _stTable;
	private final String _stIdColumn;
	private final String _stAllFlag;

	UserRightsAction(DbConnection con, String stTable, String stIdColumn, String stAllFlag)
	{
		_oCon = con;
		_stTable = stTable;
		_stIdColumn = stIdColumn;
		_stAllFlag = stAllFlag;
	}

	/**
	 * Gives the user the right to all items.
	 */
	public void addAllAssocation(String stUsername) throws SQLException
	{
		setAllFlag(stUsername, 1);
	}

	/**
	 * Takes the right to all items away; the rights to single items stay.
	 */
	public void removeAllAssocation(String stUsername) throws SQLException
	{
		setAllFlag(stUsername, 0);
	}

	/**
	 * Gives the user the right to each item in the list (ids, as numbers or digit strings);
	 * rights the user already holds are left as they are.
	 */
	public void addAssocation(String stUsername, ArrayList aIds) throws SQLException
	{
		PreparedStatement find = null;
		PreparedStatement insert = null;
		try
		{
			find = _oCon.getJdbcConnection().prepareStatement("SELECT " + _stIdColumn + " FROM " + _stTable
				+ " WHERE stUsername=? AND " + _stIdColumn + "=?");
			insert = _oCon.getJdbcConnection().prepareStatement("INSERT INTO " + _stTable
				+ " (" + _stIdColumn + ", stUsername) VALUES (?, ?)");
			for (Object oId : aIds)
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
	 * Takes the user's right to each item in the list away.
	 */
	public void deleteAssocation(String stUsername, ArrayList aIds) throws SQLException
	{
		PreparedStatement stmt = null;
		try
		{
			stmt = _oCon.getJdbcConnection().prepareStatement("DELETE FROM " + _stTable
				+ " WHERE stUsername=? AND " + _stIdColumn + "=?");
			for (Object oId : aIds)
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
			stmt = _oCon.getJdbcConnection().prepareStatement("UPDATE " + Schema.JUSER + " SET " + _stAllFlag + "=?"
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
