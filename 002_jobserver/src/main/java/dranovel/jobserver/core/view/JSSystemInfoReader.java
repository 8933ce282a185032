package dranovel.jobserver.core.view;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import dranovel.common.db.DbConnection;
import dranovel.jobserver.util.Schema;

/**
 * Reads the system info row from the database and the sync tag from the install's sync file.
 */
public class JSSystemInfoReader
{
	private JSSystemInfoReader()
	{
	}

	/**
	 * Never null: with no row in the table, every field of the returned model is unset.
	 */
	public static JSSystemInfoModel getSystemInfoModel(DbConnection oCon) throws SQLException
	{
		JSSystemInfoModel oModel = new JSSystemInfoModel();
		String stSql = "SELECT stinstancename, stsynctag, dtsynctagcreate, dtsynctagupdate FROM " +
					   Schema.JS_SYSTEMINFO;
		Statement oStmt = null;
		try
		{
			oStmt = oCon.getJdbcConnection().createStatement();
			ResultSet oRs = oStmt.executeQuery(stSql);
			// a single-row table: only the first row is read
			if (oRs.next())
			{
				oModel.setInstanceDisplayName(oRs.getString(1));
				oModel.setSystemSyncTag(oRs.getString(2));
				oModel.setSystemSyncTagCreate(oRs.getTimestamp(3));
				oModel.setSystemSyncTagUpdate(oRs.getTimestamp(4));
			}
		}
		finally
		{
			if (oStmt != null)
				oStmt.close();
		}
		return oModel;
	}

	/**
	 * The first line of the sync file as written, or null when the file is empty.
	 */
	public static String getSystemSyncTagFromFile(File oFile) throws IOException
	{
		BufferedReader oReader = new BufferedReader(new InputStreamReader(new FileInputStream(oFile), "UTF-8"));
		try
		{
			return oReader.readLine();
		}
		finally
		{
			oReader.close();
		}
	}
}
