package dranovel.jobserver.core.view;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import dranovel.common.db.DbConnection;
import dranovel.jobserver.util.Schema;

/**
 * Writes the system info row and the install's sync file.
 */
public class JSSystemInfoWriter
{
	private JSSystemInfoWriter()
	{
	}

	/**
	 * Updates the single system info row with the fields the model has set; fields left null keep
	 * their stored values. Returns true when the row was updated, false when the model set no
	 * field or the table holds no row.
	 */
	public static boolean updateModel(DbConnection oCon, JSSystemInfoModel oModel) throws SQLException
	{
		StringBuffer sb = new StringBuffer();
		List<Object> oValues = new ArrayList<Object>();
		if (oModel.getInstanceDisplayNameRaw() != null)
		{
			sb.append(", stinstancename=?");
			oValues.add(oModel.getInstanceDisplayNameRaw());
		}
		if (oModel.getSystemSyncTag() != null)
		{
			sb.append(", stsynctag=?");
			oValues.add(oModel.getSystemSyncTag());
		}
		if (oModel.getSystemSyncTagCreate() != null)
		{
			sb.append(", dtsynctagcreate=?");
			oValues.add(new Timestamp(oModel.getSystemSyncTagCreate().getTime()));
		}
		if (oModel.getSystemSyncTagUpdate() != null)
		{
			sb.append(", dtsynctagupdate=?");
			oValues.add(new Timestamp(oModel.getSystemSyncTagUpdate().getTime()));
		}
		if (oValues.isEmpty())
			return false;

		// drop the leading comma; the table has one row, so WHERE 1=1 as for JS_PROPS
		String stSql = "UPDATE " + Schema.JS_SYSTEMINFO + " SET " + sb.substring(2) + " WHERE 1=1";
		PreparedStatement oStmt = null;
		try
		{
			oStmt = oCon.getJdbcConnection().prepareStatement(stSql);
			int iParam = 1;
			for (Object oValue : oValues)
			{
				if (oValue instanceof Timestamp)
					oStmt.setTimestamp(iParam++, (Timestamp) oValue);
				else
					oStmt.setString(iParam++, (String) oValue);
			}
			return oStmt.executeUpdate() > 0;
		}
		finally
		{
			if (oStmt != null)
				oStmt.close();
		}
	}

	/**
	 * Replaces the content of the sync file with the tag.
	 */
	public static void updateSystemSyncTagToFile(File oFile, String stTag) throws IOException
	{
		Writer oWriter = new OutputStreamWriter(new FileOutputStream(oFile, false), "UTF-8");
		try
		{
			oWriter.write(stTag);
		}
		finally
		{
			oWriter.close();
		}
	}
}
