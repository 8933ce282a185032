package dranovel.jobserver.core.view;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import dranovel.common.db.DbConnection;
import dranovel.jobserver.util.Schema;

/**
 * Looks up node (agent) rows.
 */
public class NodeEngineReader
{
	private NodeEngineReader()
	{
	}

	/**
	 * The node whose host name matches, compared without case, or null when there is none. When
	 * several rows name the host, the newest node id wins.
	 */
	public static NodeEngineModel findNode(DbConnection oCon, String stHostName) throws SQLException
	{
		String stSql = "SELECT idnode, stname, sthostname, bnodeonly, imaxjvmmem, stotherjvmoptions FROM " +
					   Schema.NODE + " WHERE LOWER(sthostname)=? ORDER BY idnode DESC";
		PreparedStatement oStmt = null;
		try
		{
			oStmt = oCon.getJdbcConnection().prepareStatement(stSql);
			oStmt.setString(1, stHostName.toLowerCase());
			ResultSet oRs = oStmt.executeQuery();
			if (!oRs.next())
				return null;
			NodeEngineModel oModel = new NodeEngineModel();
			oModel.idNode = oRs.getLong(1);
			oModel.stName = oRs.getString(2);
			oModel.stHostName = oRs.getString(3);
			oModel.bNodeOnly = (oRs.getInt(4) == 1);
			oModel.iMaxJvmMem = oRs.getInt(5);
			if (oRs.wasNull())
				oModel.iMaxJvmMem = -1;
			oModel.stOtherJvmOptions = oRs.getString(6);
			return oModel;
		}
		finally
		{
			if (oStmt != null)
				oStmt.close();
		}
	}
}
