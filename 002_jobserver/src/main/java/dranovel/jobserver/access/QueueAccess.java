package dranovel.jobserver.access;

import java.rmi.RemoteException;
import java.sql.SQLException;
import java.util.ArrayList;

import dranovel.common.db.DbConnection;
import dranovel.jobserver.core.flow.PersistentQueue;
import dranovel.jobserver.core.flow.WbState;
import dranovel.jobserver.server.EJServerInf;

/**
 * The web tier's access to the job queue: the master queue state, the queued runs and their
 * deletion. A RemoteException flags the server interface for reset before it is wrapped in
 * ServerTxException.
 */
public class QueueAccess
{
	/**
	 * Whether the running server takes jobs out of its queue (the master queue is not locked).
	 * @throws ServerStateException when the server is not running fully
	 */
	public boolean isMasterQueueEnabled() throws ServerStateException, ServerTxException
	{
		try
		{
			return RemoteAppResourceProxy.getInstance().getEJServerInf().isMasterQueueEnabled();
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
	 * The runs queued in a partition (-1: in all partitions). DomainProcAccess.SERVER_READ reads the
	 * running server's queue, and a server that is not running is a ServerTxException, so that the
	 * caller can read the stored queue instead; any other value reads the stored queue.
	 */
	public ArrayList<WbState> getQueuedJobsRO(long lPartitionId, int iFrom) throws ServerTxException
	{
		if (iFrom == DomainProcAccess.SERVER_READ)
		{
			try
			{
				EJServerInf oServer = RemoteAppResourceProxy.getInstance().getEJServerInf();
				return oServer.getQueuedJobs(lPartitionId);
			}
			catch (RemoteException e)
			{
				RemoteAppResourceProxy.getInstance().flagEJServerInfReset();
				throw new ServerTxException(e);
			}
			catch (ServerStateException e)
			{
				throw new ServerTxException(e);
			}
			catch (ContainerException e)
			{
				throw new ServerTxException(e);
			}
		}

		DbConnection oConn = null;
		try
		{
			oConn = RemoteAppResourceProxy.getInstance().getDbConnection();
			return new ArrayList<WbState>(PersistentQueue.readQueuedWbStates(oConn, lPartitionId));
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

	/**
	 * Deletes a queued run from its partition's queue on the running server; the run ends as
	 * deleted from the queue. A run that has left the queue is not touched.
	 * @throws ServerTxException when the server is not running normally or could not delete it
	 */
	public void deleteQueuedJobTX(long lRunId, long lPartitionId) throws ServerTxException
	{
		int iRes;
		try
		{
			EJServerInf oServer = RemoteAppResourceProxy.getInstance().getEJServerInf();
			iRes = oServer.deleteQueuedJob(lPartitionId, lRunId);
		}
		catch (RemoteException e)
		{
			RemoteAppResourceProxy.getInstance().flagEJServerInfReset();
			throw new ServerTxException(e);
		}
		catch (ServerStateException e)
		{
			throw new ServerTxException(e);
		}
		catch (ContainerException e)
		{
			throw new ServerTxException(e);
		}
		if (iRes != 0)
		{
			throw new ServerTxException("Server Container failure trying to delete queued job run id=" + lRunId
					+ " of DP id=" + lPartitionId);
		}
	}
}
