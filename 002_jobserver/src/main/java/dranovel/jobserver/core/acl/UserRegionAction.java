package dranovel.jobserver.core.acl;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashSet;

import dranovel.common.db.DbConnection;
import dranovel.jobserver.util.Schema;

/**
 * The region rights of users (js_user_region rows, see RegionView). It does not commit: the caller
 * chooses the transaction.
 */
public class UserRegionAction
{
	private DbConnection _oCon = null;

	public UserRegionAction(DbConnection con)
	{
		_oCon = con;
	}

	/**
	 * Replaces the user's regions with those in the list; a region named twice is stored once.
	 */
	public void addAssocation(String stUsername, ArrayList aRegions) throws SQLException
	{
		PreparedStatement stmt = null;
		try
		{
			stmt = _oCon.getJdbcConnection().prepareStatement("DELETE FROM " + Schema.USER_REGION
				+ " WHERE stUsername=?");
			stmt.setString(1, stUsername);
			stmt.executeUpdate();
			stmt.close();
			stmt = null;

			stmt = _oCon.getJdbcConnection().prepareStatement("INSERT INTO " + Schema.USER_REGION
				+ " (stUsername, stRegion) VALUES (?, ?)");
			for (Object oRegion : new LinkedHashSet<Object>(aRegions))
			{
				stmt.setString(1, stUsername);
				stmt.setString(2, oRegion.toString());
				stmt.executeUpdate();
			}
		}
		finally
		{
			if (stmt != null)
				stmt.close();
		}
	}
}
