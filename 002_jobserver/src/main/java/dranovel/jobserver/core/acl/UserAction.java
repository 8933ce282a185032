package dranovel.jobserver.core.acl;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;

import dranovel.common.db.DbConnection;
import dranovel.jobserver.util.Schema;

/**
 * Creates, changes and deletes users (js_juser) on the connection it is given. It does not commit:
 * the caller chooses the transaction.
 */
public class UserAction
{
	private DbConnection _oCon = null;

	public UserAction(DbConnection con)
	{
		_oCon = con;
	}

	/**
	 * Adds the user; its password is stored hashed. Flags left null default to enabled, no right
	 * to all partitions and no right to all job groups. Returns 0 when created, -1 when a user of
	 * that name already exists.
	 */
	public int createUser(UserModel user) throws SQLException
	{
		if (UserView.isUserAndNotDisabled(_oCon, user.stUsername) != UserView.USER_UNKNOWN)
			return -1;

		PreparedStatement stmt = null;
		try
		{
			stmt = _oCon.getJdbcConnection().prepareStatement("INSERT INTO " + Schema.JUSER
				+ " (stUserName, stPassword, stFirstName, stLastName, stEmail, stPhone, bEnabled, bAllPartition, "
				+ "bAllJobGroup) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)");
			stmt.setString(1, user.stUsername);
			stmt.setString(2, user.stPassword == null ? null : UserView.hashPassword(user.stPassword));
			stmt.setString(3, user.stFirstname);
			stmt.setString(4, user.stLastname);
			stmt.setString(5, user.stEmail);
			stmt.setString(6, user.stPhone);
			stmt.setInt(7, (user.iEnabled == null ? UserModel.ON : user.iEnabled).intValue());
			stmt.setInt(8, (user.iAllPartitions == null ? UserModel.OFF : user.iAllPartitions).intValue());
			stmt.setInt(9, (user.iAllJobGroups == null ? UserModel.OFF : user.iAllJobGroups).intValue());
			stmt.executeUpdate();
		}
		finally
		{
			if (stmt != null)
				stmt.close();
		}
		return 0;
	}

	/**
	 * Writes the fields of the model that are set (not null) to the user named by stUsername; the
	 * others keep their stored values. A new password is stored hashed.
	 */
	public void updateUser(UserModel user) throws SQLException
	{
		ArrayList<String> columns = new ArrayList<String>();
		ArrayList<Object> values = new ArrayList<Object>();
		addIfSet(columns, values, "stPassword", user.stPassword == null ? null : UserView.hashPassword(user.stPassword));
		addIfSet(columns, values, "stFirstName", user.stFirstname);
		addIfSet(columns, values, "stLastName", user.stLastname);
		addIfSet(columns, values, "stEmail", user.stEmail);
		addIfSet(columns, values, "stPhone", user.stPhone);
		addIfSet(columns, values, "bEnabled", user.iEnabled);
		addIfSet(columns, values, "bAllPartition", user.iAllPartitions);
		addIfSet(columns, values, "bAllJobGroup", user.iAllJobGroups);
		if (columns.isEmpty())
			return;

		StringBuilder sql = new StringBuilder("UPDATE " + Schema.JUSER + " SET ");
		for (int i = 0; i < columns.size(); i++)
		{
			if (i > 0)
				sql.append(", ");
			sql.append(columns.get(i)).append("=?");
		}
		sql.append(" WHERE stUserName=?");

		PreparedStatement stmt = null;
		try
		{
			stmt = _oCon.getJdbcConnection().prepareStatement(sql.toString());
			int i = 1;
			for (Object value : values)
			{
				if (value instanceof Integer)
					stmt.setInt(i++, ((Integer) value).intValue());
				else
					stmt.setString(i++, (String) value);
			}
			stmt.setString(i, user.stUsername);
			stmt.executeUpdate();
		}
		finally
		{
			if (stmt != null)
				stmt.close();
		}
	}

	/**
	 * Removes the user together with its region, job group and partition rights.
	 */
	public void deleteUser(String stUsername) throws SQLException
	{
		delete("DELETE FROM " + Schema.USER_REGION + " WHERE stUsername=?", stUsername);
		delete("DELETE FROM " + Schema.USER_GROUP + " WHERE stUsername=?", stUsername);
		delete("DELETE FROM " + Schema.USER_PARTITION + " WHERE stusername=?", stUsername);
		delete("DELETE FROM " + Schema.JUSER + " WHERE stUserName=?", stUsername);
	}

	private void delete(String sql, String stUsername) throws SQLException
	{
		PreparedStatement stmt = null;
		try
		{
			stmt = _oCon.getJdbcConnection().prepareStatement(sql);
			stmt.setString(1, stUsername);
			stmt.executeUpdate();
		}
		finally
		{
			if (stmt != null)
				stmt.close();
		}
	}

	private static void addIfSet(ArrayList<String> columns, ArrayList<Object> values, String column, Object value)
	{
		if (value != null)
		{
			columns.add(column);
			values.add(value);
		}
	}
}
