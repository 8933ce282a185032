package dranovel.jobserver.access;

import java.rmi.RemoteException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import dranovel.common.db.DbConnection;
import dranovel.jobserver.core.flow.SystemEmailCache;
import dranovel.jobserver.core.flow.dba.JobModelRO;
import dranovel.jobserver.core.flow.dba.JobModelRaw;
import dranovel.jobserver.core.flow.dba.JobModelW;
import dranovel.jobserver.core.flow.dba.ServerJobFactory;
import dranovel.jobserver.core.view.WbStatusModel;
import dranovel.jobserver.core.view.WbStatusRunIDReader;
import dranovel.jobserver.server.EJServerInf;
import dranovel.jobserver.util.ResourceFactory;
import dranovel.jobserver.util.Schema;

/**
 * The web tier's access to the scheduler: job (and app) models, the scheduler's scan-thread size
 * and state, and the job and run searches of the job tracker. A RemoteException flags the server
 * interface for reset before it is wrapped in ServerTxException.
 */
public class SchedulerAccess
{
	/**
	 * A job's model. DomainProcAccess.SERVER_READ takes the scheduler's copy (ServerStateException
	 * when the server is not running normally); any other value reads the stored job.
	 * @return the model, or null when there is no such job
	 */
	public JobModelRO getJobModelRO(long lJobId, int iFrom) throws ServerTxException, ServerStateException
	{
		if (iFrom == DomainProcAccess.SERVER_READ)
		{
			try
			{
				EJServerInf oServer = RemoteAppResourceProxy.getInstance().getEJServerInf();
				return oServer.getSchedJobModel(lJobId);
			}
			catch (RemoteException e)
			{
				RemoteAppResourceProxy.getInstance().flagEJServerInfReset();
				throw new ServerTxException(e);
			}
			catch (ContainerException e)
			{
				throw new ServerTxException(e);
			}
		}
		return readStoredModel(lJobId);
	}

	/**
	 * An app's model: an app is stored as a job, so this is its stored job model, or null when
	 * there is no such app.
	 */
	public JobModelRO getAppModelRO(long lAppId) throws ServerTxException, ServerStateException
	{
		return readStoredModel(lAppId);
	}

	/**
	 * The number of scan threads of the shared scheduler, as this process last read or set it.
	 */
	public int getDefaultSchedulerThreadSize()
	{
		return ResourceFactory.getInstance().getSchedulerDefaultThreadSize();
	}

	/**
	 * Stores the number of scan threads of the shared scheduler and hands it to the server, which
	 * resizes its scheduler when it runs one shared scheduler (else the size applies at its next
	 * start).
	 */
	public void setDefaultSchedulerThreadSize(int iSize) throws ServerTxException
	{
		DbConnection oConn = null;
		try
		{
			EJServerInf oServer = RemoteAppResourceProxy.getInstance().getEJServerInf();
			oConn = RemoteAppResourceProxy.getInstance().getDbConnection();
			SystemEmailCache.getInstance().updateSchedDefaultThreadSize(oConn, iSize);
			oServer.setDefaultSchedulerThreadSize(iSize);
		}
		catch (SQLException e)
		{
			throw new ServerTxException(e);
		}
		catch (RemoteException e)
		{
			RemoteAppResourceProxy.getInstance().flagEJServerInfReset();
			throw new ServerTxException(e);
		}
		catch (ContainerException e)
		{
			throw new ServerTxException(e);
		}
		finally
		{
			if (oConn != null)
			{
				oConn.close();
			}
		}
	}

	/**
	 * Stores the schedule columns the model records into the job's row, then has the server's
	 * scheduler take the stored job with its new schedule (its dates kept) and find its next run.
	 * @return 0 done, -1 server not running, -2 no such job or the scheduler refused the update
	 */
	public int updateJobSchedTX(JobModelW oModel) throws ServerTxException
	{
		DbConnection oConn = null;
		PreparedStatement oStmt = null;
		try
		{
			oConn = RemoteAppResourceProxy.getInstance().getDbConnection();
			Map<String, Object> oValues = oModel.getColumnValues();
			StringBuilder oSql = new StringBuilder("UPDATE " + Schema.JOB + " SET ");
			for (String stColumn : oValues.keySet())
				oSql.append(stColumn).append("=?,");
			oSql.setLength(oSql.length() - 1);
			oSql.append(" WHERE idjob=?");
			oStmt = oConn.getJdbcConnection().prepareStatement(oSql.toString());
			int i = 1;
			for (Object oValue : oValues.values())
				oStmt.setObject(i++, oValue);
			oStmt.setLong(i, oModel.getJobId());
			if (oStmt.executeUpdate() == 0)
				return -2;
			JobModelRaw oRaw = new ServerJobFactory().readJobModelRaw(oConn, oModel.getJobId());
			return RemoteAppResourceProxy.getInstance().getEJServerInf().updateJob(oRaw, 2);
		}
		catch (SQLException e)
		{
			throw new ServerTxException(e);
		}
		catch (RemoteException e)
		{
			RemoteAppResourceProxy.getInstance().flagEJServerInfReset();
			throw new ServerTxException(e);
		}
		catch (ContainerException e)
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
				throw new ServerTxException(e);
			}
			if (oConn != null)
				oConn.close();
		}
	}

	/**
	 * Whether job scheduling is on system-wide.
	 * @throws ServerStateException when the server is not running fully
	 */
	public boolean isSuperSchedulerEnabled() throws ServerStateException, ServerTxException
	{
		try
		{
			return RemoteAppResourceProxy.getInstance().getEJServerInf().isSuperSchedulerEnabled();
		}
		catch (RemoteException e)
		{
			RemoteAppResourceProxy.getInstance().flagEJServerInfReset();
			throw new ServerTxException(e);
		}
		catch (ContainerException e)
		{
			throw new ServerTxException(e);
		}
	}

	/**
	 * The stored jobs whose name matches the pattern (* matches any text; case is ignored), or
	 * whose id is the pattern, in a partition and a job group (-1: any), that the user may see: a
	 * user other than admin sees only the partitions and job groups granted, unless granted all.
	 * At most iMax jobs, by name, each known by id and name.
	 */
	public List<JobModelRO> searchJobModelListRO(String stPattern, String stUser, long lPartitionId, long lGroupId,
			int iMax) throws ServerTxException
	{
		DbConnection oConn = null;
		PreparedStatement oStmt = null;
		try
		{
			oConn = RemoteAppResourceProxy.getInstance().getDbConnection();
			boolean bUserPartitions = false;
			boolean bUserGroups = false;
			if (stUser != null && !stUser.equals("admin"))
			{
				oStmt = oConn.getJdbcConnection().prepareStatement("SELECT bAllPartition, bAllJobGroup FROM "
						+ Schema.JUSER + " WHERE stUserName=?");
				oStmt.setString(1, stUser);
				ResultSet oRs = oStmt.executeQuery();
				if (!oRs.next())
				{
					throw new SQLException("User " + stUser + " not found in db");
				}
				bUserPartitions = oRs.getInt(1) != 1;
				bUserGroups = oRs.getInt(2) != 1;
				oStmt.close();
				oStmt = null;
			}

			Long oId = null;
			try
			{
				oId = Long.valueOf(stPattern);
			}
			catch (NumberFormatException e)
			{
				oId = null;
			}
			String stSql = "SELECT j.idjob, j.stname FROM " + Schema.JOB + " j WHERE (LOWER(j.stname) LIKE ? ESCAPE '\\'";
			if (oId != null)
				stSql += " OR j.idjob=?";
			stSql += ")";
			if (lPartitionId != -1)
				stSql += " AND j.iresourcegrp=?";
			if (lGroupId != -1)
				stSql += " AND j.idjobgroup=?";
			if (bUserPartitions)
				stSql += " AND EXISTS (SELECT 1 FROM " + Schema.USER_PARTITION
						+ " up WHERE up.idpartition=j.iresourcegrp AND up.stusername=?)";
			if (bUserGroups)
				stSql += " AND EXISTS (SELECT 1 FROM " + Schema.USER_GROUP
						+ " ug WHERE ug.idJobGroup=j.idjobgroup AND ug.stUsername=?)";
			stSql += " ORDER BY j.stname, j.idjob";

			oStmt = oConn.getJdbcConnection().prepareStatement(stSql);
			int iParam = 1;
			oStmt.setString(iParam++, likePattern(stPattern).toLowerCase());
			if (oId != null)
				oStmt.setLong(iParam++, oId.longValue());
			if (lPartitionId != -1)
				oStmt.setLong(iParam++, lPartitionId);
			if (lGroupId != -1)
				oStmt.setLong(iParam++, lGroupId);
			if (bUserPartitions)
				oStmt.setString(iParam++, stUser);
			if (bUserGroups)
				oStmt.setString(iParam++, stUser);
			oStmt.setMaxRows(iMax);
			ResultSet oRs = oStmt.executeQuery();
			List<JobModelRO> oList = new ArrayList<JobModelRO>();
			while (oRs.next())
			{
				oList.add(new JobModelRO(oRs.getLong(1), oRs.getString(2)));
			}
			return oList;
		}
		catch (SQLException e)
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
			{
				oConn.close();
			}
		}
	}

	/**
	 * The status rows of a run and of its retries, newest first, in a partition and a job group
	 * (-1: any), that the user may see (see searchJobModelListRO).
	 */
	public List<WbStatusModel> searchRunIdForJobModelListRO(long lRunId, String stUser, long lPartitionId,
			long lGroupId) throws ServerTxException
	{
		DbConnection oConn = null;
		WbStatusRunIDReader oReader = null;
		try
		{
			oConn = RemoteAppResourceProxy.getInstance().getDbConnection();
			oReader = new WbStatusRunIDReader(oConn, lRunId, stUser, lPartitionId, lGroupId);
			return oReader.execute();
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
			{
				oConn.close();
			}
		}
	}

	private JobModelRO readStoredModel(long lJobId) throws ServerTxException
	{
		DbConnection oConn = null;
		try
		{
			oConn = RemoteAppResourceProxy.getInstance().getDbConnection();
			JobModelRaw oRaw = new ServerJobFactory().readJobModelRaw(oConn, lJobId);
			if (oRaw == null)
				return null;
			return new JobModelRO(oRaw);
		}
		catch (SQLException e)
		{
			throw new ServerTxException(e);
		}
		finally
		{
			if (oConn != null)
			{
				oConn.close();
			}
		}
	}

	/** The search pattern as a LIKE pattern: * matches any text, the LIKE wildcards stand for themselves. */
	private static String likePattern(String stPattern)
	{
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < stPattern.length(); i++)
		{
			char c = stPattern.charAt(i);
			if (c == '*')
				sb.append('%');
			else if (c == '%' || c == '_' || c == '\\')
				sb.append('\\').append(c);
			else
				sb.append(c);
		}
		return sb.toString();
	}
}
