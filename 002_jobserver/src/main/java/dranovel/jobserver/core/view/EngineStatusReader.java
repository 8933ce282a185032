package dranovel.jobserver.core.view;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import dranovel.common.db.DbConnection;
import dranovel.jobserver.util.Schema;

/**
 * Reads the engine status rows, one per container run, newest run first. The first element of
 * getModel() is therefore the latest run.
 */
public class EngineStatusReader
{
	private DbConnection _oCon = null;
	private List<EngineStatusModel> _oList = new ArrayList<EngineStatusModel>();

	public EngineStatusReader(DbConnection oCon)
	{
		_oCon = oCon;
	}

	@SuppressWarnings("unused")
	private EngineStatusReader()
	{
		// prevent this
	}

	/**
	 * Runs the query and replaces the list that getModel returns.
	 */
	public void execute() throws SQLException
	{
		String stSql = "SELECT idrun, dtstart, dtexit, sthostname, imanualstart, ijprocstate, ijschedstate, iexitstatus FROM " +
					   Schema.JS_LOG + " ORDER BY idrun DESC";
		List<EngineStatusModel> oList = new ArrayList<EngineStatusModel>();
		Statement oStmt = null;
		try
		{
			oStmt = _oCon.getJdbcConnection().createStatement();
			ResultSet oRs = oStmt.executeQuery(stSql);
			while (oRs.next())
			{
				EngineStatusModel oModel = new EngineStatusModel();
				oModel.lIdRun = oRs.getLong(1);
				oModel.dtStart = oRs.getTimestamp(2);
				oModel.dtExit = oRs.getTimestamp(3);
				oModel.stHostName = oRs.getString(4);
				oModel.iManualStart = oRs.getInt(5);
				oModel.iJProcState = oRs.getInt(6);
				oModel.iJSchedState = oRs.getInt(7);
				oModel.iExitStatus = oRs.getInt(8);
				oList.add(oModel);
			}
		}
		finally
		{
			if (oStmt != null)
				oStmt.close();
		}
		_oList = oList;
	}

	/**
	 * The rows read by the last execute, newest first; empty before execute or when the table
	 * has no rows.
	 */
	public List<EngineStatusModel> getModel()
	{
		return _oList;
	}
}
