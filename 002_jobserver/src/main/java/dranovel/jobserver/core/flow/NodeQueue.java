/*
 * Queues WbState jobs for one node and hands them out first-in first-out. addRemoteNodeJob
 * registers a job with the NodeWbManager, records the agent on the job's database record, then
 * appends it and wakes waiters. pop blocks on this object's monitor until a job is present, stamps
 * it with the manager's node id and increments the manager's pool size. close only sets a flag
 * that pop checks after a wait returns.
 */
package dranovel.jobserver.core.flow;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import dranovel.common.db.DbConnection;
import dranovel.common.util.Debug;
import dranovel.jobserver.core.log.SysLog;
import dranovel.jobserver.mesos.RawResourceOffered;

public class NodeQueue implements SimpleQueueInf
{
	private NodeWbManager _oWbManager = null;
	private List<WbState> _oList = new ArrayList<WbState>();
	private boolean _bExit = false;

	public NodeQueue(NodeWbManager oWbManager)
	{
		this._oWbManager = oWbManager;
	}

	@Override
	public synchronized WbState pop(DbConnection conn)
			throws NoCapacityException, SQLException
	{
		_oWbManager.getThread();

		// Thread.interrupted clears the calling thread's interrupt status as it tests it, and an
		// interrupted caller gets null without waiting.
		if (Thread.interrupted())
			return null;

		WbState oWbState = null;
		while (_oList.isEmpty())
		{
			try
			{
				wait();
				if (_oWbManager.getThread().isInterrupted() || _bExit)
					return null;
			} catch (InterruptedException ex)
			{
				return null;
			}
		}

		Debug.print_1("MiniQueue.pop 3", this);
		
		// Removes the oldest job, so the list is consumed first-in first-out.
		oWbState = _oList.remove(0);
		
		// assign the job to this node
		oWbState.setNodeID(_oWbManager.getNodeID());
		
		_oWbManager.incPoolSize(oWbState, null);

		return oWbState;
	}

	/**
	 * Returns -4 for a null job or a failed database update, passes through any negative code from
	 * addRemoteNodeJobToAgent, and otherwise returns that call's result.
	 */
	public int addRemoteNodeJob(WbState oWbState)
	{
		int retVal;
		if(oWbState == null)
			return -4;
		
		retVal = _oWbManager.addRemoteNodeJobToAgent(oWbState);
		if(retVal < 0) // error adding the job
			return retVal;
		
		try
		{
			// record the agent on the job's db record
			_oWbManager.updateNodeName(oWbState);
		}
		catch(InternalJobFailureException ex)
		{
			SysLog.getInstance().logError("Problem updating agent job db record", ex);
			// Removes the job from the agent again so it is not left registered without being
			// queued.
			_oWbManager.removeRemoteNodeJobToAgent(oWbState);
			retVal = -4;
			return retVal;
		}
		
		// Only the append and notify hold the monitor, so the manager and database calls above do
		// not block callers of pop.
		synchronized(this)
		{
			_oList.add(oWbState);
			notifyAll();
		}
		return retVal;
	}
	
	@Override
	public void freeze()
	{
		//nothing here
	}

	@Override
	public void thaw()
	{
		//nothing here
	}

	@Override
	public void close()
	{
		_bExit = true;
	}

	@Override
	public boolean isAllowedToRun()
	{
		throw new UnsupportedOperationException("Not supported yet."); 
	}

	@Override
	public synchronized void presentMesosOffer(RawResourceOffered rro)
	{
		throw new UnsupportedOperationException("Not supported yet."); 
	}
}
