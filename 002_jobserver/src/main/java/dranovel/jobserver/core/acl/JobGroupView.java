package dranovel.jobserver.core.acl;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import dranovel.common.db.DbConnection;
import dranovel.jobserver.util.Schema;

/**
 * Reads job groups (js_jobgroup) and which of them a user may use.
 */
public class JobGroupView
{
	private static final String COLUMNS = "g.idJobGroup, g.stName, g.stDescr, g.stAlertAddresses, g.stPartitions";

	/**
	 * The group, or null when there is no such group.
	 */
	public static JobGroupModel getJobGroupInfo(DbConnection con, long id) throws SQLException
	{
		PreparedStatement stmt = null;
		try
		{
			stmt = con.getJdbcConnection().prepareStatement("SELECT " + COLUMNS + " FROM " + Schema.JOBGROUP
				+ " g WHERE g.idJobGroup=?");
			stmt.setLong(1, id);
			ArrayList<JobGroupModel> list = readModels(stmt.executeQuery());
			if (list.isEmpty())
				return null;
			return list.get(0);
		}
		finally
		{
			if (stmt != null)
				stmt.close();
		}
	}

	/**
	 * The groups the user may use, sorted by name: all of them for a null user, for "admin" and for
	 * a user with the right to all job groups; otherwise those of the user's job group rights. An
	 * unknown user gets none.
	 */
	public static ArrayList<JobGroupModel> getAvailableJobGroups(DbConnection con, String stUsername) throws SQLException
	{
		PreparedStatement stmt = null;
		try
		{
			if (stUsername == null || stUsername.equals("admin") || hasAllJobGroups(con, stUsername))
			{
				stmt = con.getJdbcConnection().prepareStatement("SELECT " + COLUMNS + " FROM " + Schema.JOBGROUP
					+ " g ORDER BY g.stName");
			}
			else
			{
				stmt = con.getJdbcConnection().prepareStatement("SELECT " + COLUMNS + " FROM " + Schema.JOBGROUP
					+ " g, " + Schema.USER_GROUP + " ug WHERE ug.idJobGroup=g.idJobGroup AND ug.stUsername=?"
					+ " ORDER BY g.stName");
				stmt.setString(1, stUsername);
			}
			return readModels(stmt.executeQuery());
		}
		finally
		{
			if (stmt != null)
				stmt.close();
		}
	}

	/**
	 * As getAvailableJobGroups(con, user), for use in one region (RegionView.REGION_*): a user
	 * without the right to that region gets none. A null user and "admin" hold every region.
	 */
	public static ArrayList<JobGroupModel> getAvailableJobGroups(DbConnection con, String stUsername, String stRegion) throws SQLException
	{
		if (stUsername != null && !stUsername.equals("admin")
			&& !RegionView.getRegions(con, stUsername).contains(stRegion))
		{
			return new ArrayList<JobGroupModel>();
		}
		return getAvailableJobGroups(con, stUsername);
	}

	/**
	 * The ids (Long) of the job groups the user holds single rights to; empty when there are none.
	 */
	public static ArrayList<Long> getJobGroup(DbConnection con, String stUsername) throws SQLException
	{
		PreparedStatement stmt = null;
		ArrayList<Long> ids = new ArrayList<Long>();
		try
		{
			stmt = con.getJdbcConnection().prepareStatement("SELECT idJobGroup FROM " + Schema.USER_GROUP
				+ " WHERE stUsername=? ORDER BY idJobGroup");
			stmt.setString(1, stUsername);
			ResultSet rs = stmt.executeQuery();
			while (rs.next())
			{
				ids.add(Long.valueOf(rs.getLong(1)));
			}
		}
		finally
		{
			if (stmt != null)
				stmt.close();
		}
		return ids;
	}

	private static boolean hasAllJobGroups(DbConnection con, String stUsername) throws SQLException
	{
		PreparedStatement stmt = null;
		try
		{
			stmt = con.getJdbcConnection().prepareStatement("SELECT bAllJobGroup FROM " + Schema.JUSER
				+ " WHERE stUserName=?");
			stmt.setString(1, stUsername);
			ResultSet rs = stmt.executeQuery();
			return rs.next() && rs.getInt(1) == 1;
		}
		finally
		{
			if (stmt != null)
				stmt.close();
		}
	}

	private static ArrayList<JobGroupModel> readModels(ResultSet rs) throws SQLException
	{
		ArrayList<JobGroupModel> list = new ArrayList<JobGroupModel>();
		while (rs.next())
		{
			JobGroupModel model = new JobGroupModel();
			model.lId = rs.getLong(1);
			model.stName = rs.getString(2);
			model.stDescr = rs.getString(3);
			model.stAlertAddresses = rs.getString(4);
			model.stPartitions = rs.getString(5);
			list.add(model);
		}
		return list;
	}
}
