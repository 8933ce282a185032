package dranovel.jobserver.access;

import java.rmi.RemoteException;
import java.util.Date;
import java.util.Map;

import dranovel.jobserver.server.EJServerInf;
import dranovel.jobserver.util.FileBufferWrapper;

/**
 * The web tier's access to jobs on the running server. A RemoteException flags the server
 * interface for reset before it is wrapped in ServerTxException.
 */
public class JobAccess
{
	/**
	 * Runs the job once now, by hand. The end of the effective range comes before its start, as the
	 * run screen passes them; a priority of -1 keeps the job's own.
	 * @return the run id, or -2 when the server does not know the job, -3 while a one-at-a-time
	 * job still runs
	 */
	public long runJobTX(long lJobId, Date dtEffEnd, Date dtEffStart, String stUser, String stEmail,
			int iPriority, Map<String, Object> oProps, Map<String, FileBufferWrapper> oFiles)
			throws ServerTxException, ServerStateException
	{
		try
		{
			EJServerInf oServer = RemoteAppResourceProxy.getInstance().getEJServerInf();
			return oServer.runJob(lJobId, dtEffStart, dtEffEnd, stUser, stEmail, iPriority, oProps, oFiles);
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
}
