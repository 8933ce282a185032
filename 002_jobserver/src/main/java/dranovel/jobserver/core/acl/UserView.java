package dranovel.jobserver.core.acl;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import dranovel.common.db.DbConnection;
import dranovel.jobserver.util.Hasher;
import dranovel.jobserver.util.Schema;

/**
 * Reads users (js_juser) and their job group rights. Passwords are kept as the hex MD5 hash that
 * UserAction stores.
 */
public class UserView
{
	/**
	 * Results of isUserAndNotDisabled.
	 */
	public static final int USER_UNKNOWN = 0;
	public static final int USER_ENABLED = 1;
	public static final int USER_DISABLED = 2;

	/**
	 * The names of all users, sorted.
	 */
	public static ArrayList<String> getAllUsers(DbConnection con) throws SQLException
	{
		PreparedStatement stmt = null;
		ArrayList<String> users = new ArrayList<String>();
		try
		{
			stmt = con.getJdbcConnection().prepareStatement("SELECT stUserName FROM " + Schema.JUSER
				+ " ORDER BY stUserName");
			ResultSet rs = stmt.executeQuery();
			while (rs.next())
			{
				users.add(rs.getString(1));
			}
		}
		finally
		{
			if (stmt != null)
				stmt.close();
		}
		return users;
	}

	/**
	 * The user with all fields but the password, or null when there is no such user.
	 */
	public static UserModel getUser(DbConnection con, String stUsername) throws SQLException
	{
		PreparedStatement stmt = null;
		UserModel user = null;
		try
		{
			stmt = con.getJdbcConnection().prepareStatement("SELECT stUserName, stFirstName, stLastName, stEmail, "
				+ "stPhone, bEnabled, bAllPartition, bAllJobGroup FROM " + Schema.JUSER + " WHERE stUserName=?");
			stmt.setString(1, stUsername);
			ResultSet rs = stmt.executeQuery();
			if (rs.next())
			{
				user = new UserModel();
				user.stUsername = rs.getString(1);
				user.stFirstname = rs.getString(2);
				user.stLastname = rs.getString(3);
				user.stEmail = rs.getString(4);
				user.stPhone = rs.getString(5);
				user.iEnabled = toFlag(rs.getInt(6));
				user.iAllPartitions = toFlag(rs.getInt(7));
				user.iAllJobGroups = toFlag(rs.getInt(8));
			}
		}
		finally
		{
			if (stmt != null)
				stmt.close();
		}
		return user;
	}

	/**
	 * True when the user holds the right to all job groups or to this one. An unknown user has
	 * none.
	 */
	public static boolean checkUserJobRights(DbConnection con, String stUsername, long jobGroupId) throws SQLException
	{
		PreparedStatement stmt = null;
		try
		{
			stmt = con.getJdbcConnection().prepareStatement("SELECT bAllJobGroup FROM " + Schema.JUSER
				+ " WHERE stUserName=?");
			stmt.setString(1, stUsername);
			ResultSet rs = stmt.executeQuery();
			if (!rs.next())
				return false;
			if (rs.getInt(1) == 1)
				return true;
			stmt.close();

			stmt = con.getJdbcConnection().prepareStatement("SELECT idJobGroup FROM " + Schema.USER_GROUP
				+ " WHERE stUsername=? AND idJobGroup=?");
			stmt.setString(1, stUsername);
			stmt.setLong(2, jobGroupId);
			return stmt.executeQuery().next();
		}
		finally
		{
			if (stmt != null)
				stmt.close();
		}
	}

	/**
	 * The local password check: true when the user exists and the password matches the stored
	 * one. Whether the user is disabled is not looked at here (see isUserAndNotDisabled).
	 */
	public static boolean hasPassword(DbConnection con, String stUsername, String stPassword) throws SQLException
	{
		if (stUsername == null || stPassword == null)
			return false;
		PreparedStatement stmt = null;
		try
		{
			stmt = con.getJdbcConnection().prepareStatement("SELECT stPassword FROM " + Schema.JUSER
				+ " WHERE stUserName=?");
			stmt.setString(1, stUsername);
			ResultSet rs = stmt.executeQuery();
			if (!rs.next())
				return false;
			String stStored = rs.getString(1);
			return stStored != null && stStored.equals(hashPassword(stPassword));
		}
		finally
		{
			if (stmt != null)
				stmt.close();
		}
	}

	/**
	 * USER_UNKNOWN (0) when there is no such user, USER_DISABLED (2) when the user is disabled,
	 * USER_ENABLED (1) otherwise.
	 */
	public static int isUserAndNotDisabled(DbConnection con, String stUsername) throws SQLException
	{
		PreparedStatement stmt = null;
		try
		{
			stmt = con.getJdbcConnection().prepareStatement("SELECT bEnabled FROM " + Schema.JUSER
				+ " WHERE stUserName=?");
			stmt.setString(1, stUsername);
			ResultSet rs = stmt.executeQuery();
			if (!rs.next())
				return USER_UNKNOWN;
			if (rs.getInt(1) == 1)
				return USER_ENABLED;
			return USER_DISABLED;
		}
		finally
		{
			if (stmt != null)
				stmt.close();
		}
	}

	/**
	 * The stored form of a password.
	 */
	static String hashPassword(String stPassword)
	{
		return Hasher.getQuickHexHash(stPassword);
	}

	private static Integer toFlag(int iValue)
	{
		if (iValue == 1)
			return UserModel.ON;
		return UserModel.OFF;
	}
}
