package dranovel.jobserver.access;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import dranovel.common.db.DbConnection;
import dranovel.jobserver.core.flow.OpStatusTable;
import dranovel.jobserver.core.flow.dba.BlobUtil;
import dranovel.jobserver.core.view.OpStatusModel;
import dranovel.jobserver.core.view.WbStatusModel;
import dranovel.jobserver.core.view.WbStatusReader;
import dranovel.jobserver.util.Schema;
import dranovel.jobserver.util.TBCLCache;
import dranovel.jobserver.util.TBClassloadException;

/**
 * The web tier's access to the run history: the job runs (js_wbstatus) that match the tracker's
 * filters, a page at a time, and the tasklet rows (js_opstatus) of one run. Each call opens its own
 * connection and closes it again.
 */
public class LogAccess
{
	/**
	 * The runs that match the filters (see WbStatusReader), newest first: at most iMaxRows of them,
	 * and, when lCursor is not -1, only those whose run id is below it.
	 */
	public List<WbStatusModel> getJobStatusModelSearch(String stUser, long lJobId, long lAgentId, String stPattern,
			long lPartitionId, long lGroupId, Date dtStart, Date dtEnd, boolean bMsg, boolean bError, boolean bWarn,
			boolean bFailure, boolean bExpired, boolean bServerRunning, boolean bRunning, boolean bQueued,
			boolean bFinished, long lCursor, int iMaxRows) throws ServerTxException
	{
		DbConnection oConn = null;
		WbStatusReader oReader = null;
		try
		{
			oConn = RemoteAppResourceProxy.getInstance().getDbConnection();
			oReader = new WbStatusReader(oConn, stUser, lJobId, lAgentId, stPattern, lPartitionId, lGroupId,
					dtStart, dtEnd, bMsg, bError, bWarn, bFailure, bExpired, bServerRunning, bRunning, bQueued,
					bFinished, lCursor, iMaxRows);
			oReader.execute();
			List<WbStatusModel> oList = new ArrayList<WbStatusModel>();
			while (oReader.next())
			{
				oList.add(oReader.getModel());
			}
			return oList;
		}
		catch (SQLException e)
		{
			throw new ServerTxException(e);
		}
		finally
		{
			if (oReader != null)
				oReader.close();
			if (oConn != null)
				oConn.close();
		}
	}

	/**
	 * How many runs match the same filters as getJobStatusModelSearch, over all pages.
	 */
	public int getJobStatusModelSearchCount(String stUser, long lJobId, long lAgentId, String stPattern,
			long lPartitionId, long lGroupId, Date dtStart, Date dtEnd, boolean bMsg, boolean bError, boolean bWarn,
			boolean bFailure, boolean bExpired, boolean bServerRunning, boolean bRunning, boolean bQueued,
			boolean bFinished) throws ServerTxException
	{
		DbConnection oConn = null;
		WbStatusReader oReader = null;
		try
		{
			oConn = RemoteAppResourceProxy.getInstance().getDbConnection();
			oReader = new WbStatusReader(oConn, stUser, lJobId, lAgentId, stPattern, lPartitionId, lGroupId,
					dtStart, dtEnd, bMsg, bError, bWarn, bFailure, bExpired, bServerRunning, bRunning, bQueued,
					bFinished);
			oReader.execute();
			return oReader.getRecordCount();
		}
		catch (SQLException e)
		{
			throw new ServerTxException(e);
		}
		finally
		{
			if (oReader != null)
				oReader.close();
			if (oConn != null)
				oConn.close();
		}
	}

	/**
	 * The tasklet rows of one run of a job, in the order the tasklets started; lTaskId -1 gives every
	 * tasklet, another value only that tasklet's row.
	 */
	public List<OpStatusModel> getTaskBeanStatusModel(long lRunId, long lJobId, long lTaskId) throws ServerTxException
	{
		DbConnection oConn = null;
		try
		{
			oConn = RemoteAppResourceProxy.getInstance().getDbConnection();
			List<OpStatusModel> oList = new OpStatusTable().getTaskStatusList(oConn, lRunId, lJobId);
			if (lTaskId != -1)
			{
				Iterator<OpStatusModel> it = oList.iterator();
				while (it.hasNext())
				{
					if (it.next().lIdOp != lTaskId)
						it.remove();
				}
			}
			return oList;
		}
		catch (SQLException e)
		{
			throw new ServerTxException(e);
		}
		finally
		{
			if (oConn != null)
				oConn.close();
		}
	}

	/**
	 * The bean a tasklet of a run stored (bOutput: its output bean, else the input bean it ran
	 * with), read with the class loader of the tasklet's bundle (stType); null when none is stored.
	 */
	public Object getTaskBeanData(long lRunId, long lTaskId, String stType, boolean bOutput) throws ServerTxException
	{
		DbConnection oConn = null;
		PreparedStatement oStmt = null;
		try
		{
			oConn = RemoteAppResourceProxy.getInstance().getDbConnection();
			oStmt = oConn.getJdbcConnection().prepareStatement("SELECT " + (bOutput ? "cloutputbean" : "clinputbean")
					+ " FROM " + Schema.JOBRUN_DATA + " WHERE idrun=? AND idtask=?");
			oStmt.setLong(1, lRunId);
			oStmt.setLong(2, lTaskId);
			ResultSet oRs = oStmt.executeQuery();
			String stXml = oRs.next() ? oRs.getString(1) : null;
			if (stXml == null)
				return null;
			return BlobUtil.decodeJavaBean(stXml.toCharArray(),
					TBCLCache.getInstance().getHandler(stType).getTaskletClazz().getClassLoader());
		}
		catch (SQLException e)
		{
			throw new ServerTxException(e);
		}
		catch (IOException e)
		{
			throw new ServerTxException(e);
		}
		catch (TBClassloadException e)
		{
			throw new ServerTxException(e);
		}
		finally
		{
			try
			{
				if (oStmt != null)
					oStmt.close();
			}
			catch (SQLException e)
			{
				// the statement goes with its connection
			}
			if (oConn != null)
				oConn.close();
		}
	}
}
