package dranovel.jobserver.core.flow;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import dranovel.common.db.DbConnection;
import dranovel.common.util.Debug;
import dranovel.jobserver.core.log.SysLog;
import dranovel.jobserver.mesos.JSMesosFrameworkManager;
import dranovel.jobserver.mesos.JobResourceRequest;
import dranovel.jobserver.mesos.RawResourceOffered;
import dranovel.jobserver.mesos.RawResourceRequest;
import dranovel.jobserver.util.ResourceFactory;

public class MiniQueue implements SimpleQueueInf
{
	/*
	 * MiniQueue is a synchronized priority queue, backed by a persistent queue in the database.
	 */
  public static final int PRIORITY_TOP = 1;
  public static final int PRIORITY_BOTTOM = 2;
  public static final int PRIORITY_UP = 3;
  public static final int PRIORITY_DOWN = 4;

	/**
	 * There are twenty buckets, and priority p is held at index p - 1. A priority outside 1..20
	 * throws ArrayIndexOutOfBoundsException in push, simplePush and editOrder; only editPriority
	 * range-checks its argument.
	 */
	private ArrayList[] _arPriorityQ = new ArrayList[20];
	private boolean _bLock = false;
	private boolean _bFreeze = false;
	private StatusTable _oStatusTable = new StatusTable();
	private PersistentQueue _oPQueue = null;
	private boolean _bExit = false;
	private long _lGrpId = -1;
	private WbManager _oWbManager = null;
	private List<WbState> _oOfferedMap = new LinkedList<WbState>(); //Mesos hold area for work to be ran

	public MiniQueue(long lGrpId)
	{
		_lGrpId = lGrpId;
		_oPQueue = new PersistentQueue(_lGrpId);

		//Init all the queues, small processing
		for (int i = 0; i < _arPriorityQ.length; i++)
			_arPriorityQ[i] = new ArrayList();
	}

	private MiniQueue()
	{
	}

	void associateProcessor(WbManager oWbManager)
	{
		_oWbManager = oWbManager;
	}

	synchronized void lock()
	{
		_bLock = true;
	}

	public long getGrpId()
	{
		return _lGrpId;
	}

	/**
	 * Wakes pops blocked on the lock flag.
	 */
	synchronized void unLock()
	{
		_bLock = false;
		notifyAll();
	}

	public synchronized void freeze()
	{
		_bFreeze = true;
	}

	/**
	 * Wakes pops blocked on the freeze flag.
	 */
	public synchronized void thaw()
	{
		_bFreeze = false;
		notifyAll();
	}

	public boolean isAllowedToRun()
	{
		if (_bFreeze || _bLock)
			return false;
		return true;
	}

	/**
	 * Waiting pops return null once they are woken.
	 */
	public synchronized void close()
	{
		_bExit = true;
		notifyAll();
	}

	/**
	 * Runs are listed by priority, then by position within the bucket. The list is new, but the
	 * WbState objects are shared with the queue.
	 */
	public synchronized LinkedList getClonedList()
	{
		LinkedList oReturnList = new LinkedList();
		for (int i = 0; i < _arPriorityQ.length; i++)
			if (_arPriorityQ[i].size() > 0)
				oReturnList.addAll((Collection) _arPriorityQ[i].clone());
		return oReturnList;
	}

  /**
   * Obsolete function for MESOS
   * @param oConn connection used for the queue and status updates
   * @return the popped run, or null if interrupted or closed
   * @throws NoCapacityException
   * @throws SQLException
   */
  public synchronized WbState popMesosOLDXXX(DbConnection oConn) throws NoCapacityException, SQLException
  {
    RawRunThread oRunThread = null;

    _oWbManager.getThread();
		if (Thread.interrupted())
		{
			return null;
		}

		while (isEmpty() || _bLock || _bFreeze)
		{
			try
			{
				wait();
				if (_oWbManager.getThread().isInterrupted() || _bExit)
					return null;
			}
			catch (InterruptedException oIE)
			{
				return null;
			}
		}

		Debug.print_1("MiniQueue.pop 3", this);
		WbState oWbState = getFirstWb();

		oRunThread = _oWbManager.incPoolSize(oWbState, oConn);
		_oPQueue.rmvNextToRun(oConn, oWbState, null);

    if(oRunThread!= null)
    {
      if (ResourceFactory.getInstance().isClientOnPrimarySchedServer())
      {
        oWbState.setNodeID(-1);
      }
      else
      {
        oWbState.setNodeID(-2);
      }
      // Post it to the status table
      _oStatusTable.jpStartingViaQueue(oWbState, oConn, _lGrpId);
    }

    removeFirstWb();
		return oWbState;
	}

	public synchronized WbState pop(DbConnection oConn) throws NoCapacityException, SQLException
	{
		_oWbManager.getThread();
		// Thread.interrupted tests and clears the calling thread's own flag.
		if (Thread.interrupted())
		{
			return null;
		}

		// This is rechecked after each wake-up because notifyAll wakes every waiter. It returns
		// null once the manager thread is interrupted or the queue is closed.
		while (isEmpty() || _bLock || _bFreeze)
		{
			try
			{
				wait();
				if (_oWbManager.getThread().isInterrupted() || _bExit)
					return null;
			}
			catch (InterruptedException oIE)
			{
				return null;
			}
		}

    // if this is mesos then
    if(_oWbManager.isMesosPartition())
    {
      return popMesos(oConn);
    }
    else
    {
      return popOrig(oConn);
    }
  }

	private WbState popMesos(DbConnection oConn) throws NoCapacityException, SQLException
	{
		RawRunThread oRunThread = null;

		// This waits for an offer, not just for a queued run: pop already returned from its own
		// wait once the memory queue was non-empty, but a run can start only after the Mesos
		// framework has presented an offer for it.
		while (_oOfferedMap.isEmpty() || _bLock || _bFreeze)
		{
			try
			{
				wait();
				if (_oWbManager.getThread().isInterrupted() || _bExit)
					return null;
			}
			catch (InterruptedException oIE)
			{
				return null;
			}
		}

		// Offered runs are taken in the order their offers arrived, not in priority order.
		WbState oWbState = _oOfferedMap.remove(0);
    if(oWbState == null) return null;

		oRunThread = _oWbManager.incPoolSize(oWbState, oConn);

		// The offered run need not be at the head of its bucket, so it is removed by run id rather
		// than with removeFirstWb.
		_oPQueue.rmvNextToRun(oConn, oWbState, null);
		removeSpecificWb(oWbState);
		return oWbState;
	}

  private WbState popOrig(DbConnection oConn) throws NoCapacityException, SQLException
  {
    RawRunThread oRunThread = null;

		Debug.print_1("MiniQueue.popOrig 3", this);
		// This is never null here, because pop waited for a non-empty queue while holding the same
		// lock.
		WbState oWbState = getFirstWb();

		oRunThread = _oWbManager.incPoolSize(oWbState, oConn);
		// The in-memory entry is removed last. If incPoolSize or rmvNextToRun throws, the run
		// stays at the head of its bucket.
		_oPQueue.rmvNextToRun(oConn, oWbState, null);

    if(oRunThread!= null)
    {
      // A node id of -1 marks a start on the primary scheduling server and -2 any other start.
      // Both are recorded only when incPoolSize returned a thread.
      if (ResourceFactory.getInstance().isClientOnPrimarySchedServer())
      {
        oWbState.setNodeID(-1);
      }
      else
      {
        oWbState.setNodeID(-2);
      }
      // Post it to the status table
      _oStatusTable.jpStartingViaQueue(oWbState, oConn, _lGrpId);
    }

		removeFirstWb();
		return oWbState;
  }

	/**
	 * Pushes the WbState into the priority queue
	 * @param oNewWbState
	 */
	synchronized void simplePush(WbState oNewWbState)
	{
		requestResource(oNewWbState);
		// The run goes into memory only. No order is assigned and nothing is written to the
		// persistent queue.
		_arPriorityQ[oNewWbState.getPriority() - 1].add(oNewWbState);
		notifyAll();
	}

	public void push(DbConnection oConn, WbState oNewWbState) throws SQLException, IOException
	{
		push(oConn, oNewWbState, false);
	}

	public synchronized void push(DbConnection oConn, WbState oNewWbState, boolean bClose) throws SQLException, IOException
	{
		Debug.print_1("MiniQueue.push 1", this);

		/**
		 * Expired runs are only recorded in the status table and are not queued.
		 */
		if (oNewWbState.isExpired())
		{
			_oStatusTable.scheduledWbStarting(oNewWbState, oConn);

            if (!bClose)
                    oConn.getJdbcConnection().commit();


      return;
		}

		/**
		 * On a non-mesos partition, when nothing is queued and the queue is neither locked nor frozen,
		 * the run is handed directly to the manager.
		 */
		if(!_bLock && !_bFreeze && !_oWbManager.isMesosPartition() && isEmpty())
		{
			boolean bStarted = _oWbManager.pushJobDirectly(oConn, oNewWbState, bClose);
			if (bStarted)
				return;
		}

		long lNewOrder = -1;
		Debug.print_1("MiniQueue.push 2", this);


		// The order is the last order in the bucket plus one. If the last order is 7 the new one
		// is 8, and an empty bucket gives 0.
		lNewOrder = getNextMaxOrder(oNewWbState.getPriority()); //handles the priority within priority

		oNewWbState.setOrder(lNewOrder);
		_oPQueue.addWbToPerQueue(oConn, oNewWbState, lNewOrder);
		_oStatusTable.scheduledWbStarting(oNewWbState, oConn);

		// When bClose is true the caller owns the commit. The run enters memory only after the
		// database writes, so an SQLException leaves the memory queue unchanged.
		if (!bClose)
			oConn.getJdbcConnection().commit();


		requestResource(oNewWbState);
		appendWb(oNewWbState);

		notifyAll();
	}

	/**
	 * lRunId -1 means all queued runs. Returns 0 on success and -1 after an SQLException, in which
	 * case memory is left unchanged.
	 */
	public synchronized int delete(DbConnection oConn, long lRunId)
	{
		int iRV = 0;
		try
		{
			if (lRunId == -1)
			{
				// Use lRunId == -1 to represent "all"
				_oPQueue.deleteAllWb(oConn);
				StatusTable oSt = new StatusTable();
				oSt.cleanUpOnQueuedDelete(oConn,_lGrpId,-1);
			}
			else
			{
				_oPQueue.deleteWb(oConn, lRunId);
				StatusTable oSt = new StatusTable();
				oSt.cleanUpOnQueuedDelete(oConn,_lGrpId,lRunId);
			}

			oConn.getJdbcConnection().commit();
			deleteResourceRequest(lRunId); //clean up this order requests for those mesos knows about

			// Memory is updated only after the commit succeeded. The removal stops at the first
			// run with the id.
			if (lRunId != -1)
			{
				// remove from memory if lRunId != -1
				for (int i = 0; i < _arPriorityQ.length; i++)
				{
					for (Iterator it = _arPriorityQ[i].iterator(); it.hasNext();)
					{
						WbState oWbState = (WbState) it.next();
						if (oWbState.getRunId() != lRunId)
							continue;

						// remove the WbState of the list
						it.remove();
						oWbState.oneAtTimeJobFinishCheck();
						return iRV;
					}
				}
			}
			else
			{
				clearAllWb();
			}
		}
		catch (SQLException oSe)
		{
			iRV = -1;
			SysLog.getInstance().logError(oSe);
			try
			{
				oConn.getJdbcConnection().rollback();
			}
			catch (SQLException oSEx)
			{
				SysLog.getInstance().logError(oSEx);
			}
		}

		return iRV;
	}

	/**
	 * Returns 0 on success, when the priority is unchanged, or when it is outside 1..20. Returns 1
	 * if the run is not queued and 2 on a database error. Nothing is committed here.
	 */
	public synchronized int editPriority(DbConnection oConn, long lRunId, int iNewPriority)
	{
		/*
			* check that the new priority is valid
			* find the run and its current position
			* move it to the end of the new priority, in memory and in the db
			*/

		int iCurrentPriority = -1;
		long lCurrentOrder = -1;

		if (iNewPriority - 1 < 0 || iNewPriority - 1 >= _arPriorityQ.length)
			return 0;

		int iPosition = -1;
		WbState oWbState = null;
		int iPrimary = 0, iSecondary = 0;
		primaryloop:
		for (iPrimary = 0; iPrimary < _arPriorityQ.length; iPrimary++)
		{
			for (iSecondary = 0; iSecondary < _arPriorityQ[iPrimary].size(); iSecondary++)
			{
				oWbState = (WbState) _arPriorityQ[iPrimary].get(iSecondary);
				if (oWbState.getRunId() != lRunId)
					continue;
				iCurrentPriority = iPrimary + 1;
				iPosition = iSecondary;
				lCurrentOrder = oWbState.getOrder();
				break primaryloop;
			}
		}
		if (iCurrentPriority == -1)
			return 1;
		if (iNewPriority == iCurrentPriority)
			return 0;

		// The new order is read before the run leaves its old bucket. It becomes the tail of the
		// target bucket.
		long lNewOrder = getNextMaxOrder(iNewPriority);
		oWbState.setOrder(lNewOrder);
		oWbState.setPriority(iNewPriority);
		try
		{

			_oPQueue.editPriority(oConn, oWbState.getRunId(), iNewPriority, lNewOrder);
		}
		catch (SQLException oSe)
		{
			try
			{
				oConn.getJdbcConnection().rollback();
			}
			catch (SQLException oSEx)
			{
				SysLog.getInstance().logError("MiniQueue: job run id: " + oWbState.getRunId(), oSEx);
			}
			// The in-memory values are restored so that they match the rolled-back row. The run
			// keeps its place in the old bucket.
			oWbState.setOrder(lCurrentOrder);
			oWbState.setPriority(iCurrentPriority);
			SysLog.getInstance().logError("MiniQueue: job run id: " + oWbState.getRunId(), oSe);
			return 2;
		}
		// iPosition is still valid because the search and the removal happen under the same lock.
		_arPriorityQ[iCurrentPriority - 1].remove(iPosition);
		// add
		appendWb(oWbState);
		// Any change in order changes the index numbers Mesos uses, so every request of the group
		// is registered again.
		reorderForMesos(); //TODO: only update the ones affected by the change in priority + the ones affected in queue it came from
		return 0;
	}

	/**
	 *
	 * @param oConn connection used for the db update
	 * @param lRunId run to move
	 * @param bUp true moves the run to the front of its priority, false to the back
	 * @return 0 on success, 1 if the run is not queued, 2 on a db error
	 */
	public synchronized int editOrder(DbConnection oConn, long lRunId, boolean bUp)
	{
		int iCurrentPriority = -1;
		int iPosition = -1;
		long lCurrentOrder = -1;

		WbState oWbState = null;
		int iPrimary = 0, iSecondary = 0;
		primaryloop:
		for (iPrimary = 0; iPrimary < _arPriorityQ.length; iPrimary++)
		{
			for (iSecondary = 0; iSecondary < _arPriorityQ[iPrimary].size(); iSecondary++)
			{
				oWbState = (WbState) _arPriorityQ[iPrimary].get(iSecondary);
				if (oWbState.getRunId() != lRunId)
					continue;
				iCurrentPriority = iPrimary + 1;
				iPosition = iSecondary;
				lCurrentOrder = oWbState.getOrder();
				break primaryloop;
			}
		}

		if (iCurrentPriority == -1)
			return 1;

		// get next order for the queue, set and log
		// priorities are within priorities
		long lOrder = 0;
		if (bUp)
			lOrder = getNextMinOrder(iCurrentPriority);
		else
			lOrder = getNextMaxOrder(iCurrentPriority);

		oWbState.setOrder(lOrder);
		try
		{
			_oPQueue.editOrder(oConn, oWbState.getRunId(), lOrder);
		}
		catch (SQLException oSe)
		{
			try
			{
				oConn.getJdbcConnection().rollback();
			}
			catch (SQLException oSEx)
			{
				SysLog.getInstance().logError("MiniQueue: job run id: " + oWbState.getRunId(), oSEx);
			}
			oWbState.setOrder(lCurrentOrder);
			SysLog.getInstance().logError("MiniQueue: job run id: " + oWbState.getRunId(), oSe);
			return 2;
		}
		_arPriorityQ[iCurrentPriority - 1].remove(iPosition);
		// The memory position follows the new order: the front for up and the back for down.
		if (bUp)
			_arPriorityQ[iCurrentPriority - 1].add(0, oWbState);
		else
			_arPriorityQ[iCurrentPriority - 1].add(oWbState);

		reorderForMesos();
		return 0;
	}

	private long getNextMaxOrder(int iCurrentPriority)
	{
		long lReturn = -1;
		if (_arPriorityQ[iCurrentPriority - 1].size() > 0)
			lReturn = ((WbState) _arPriorityQ[iCurrentPriority - 1].get(_arPriorityQ[iCurrentPriority - 1].size() - 1)).getOrder();

		return lReturn + 1;
}

	private long getNextMinOrder(int iCurrentPriority)
	{
		long lReturn = -1;
		if (_arPriorityQ[iCurrentPriority - 1].size() > 0)
			lReturn = ((WbState) _arPriorityQ[iCurrentPriority - 1].get(0)).getOrder();

		return lReturn - 1;
	}

	private void appendWb(WbState oNewWbState)
	{
		_arPriorityQ[oNewWbState.getPriority() - 1].add(oNewWbState);
	}

	private boolean isEmpty()
	{
		for (int i = 0; i < _arPriorityQ.length; i++)
			if (_arPriorityQ[i].size() > 0)
				return false;

		return true;
	}

	private void updateWbIncAwayOrder(WbState oWbState, long lOldOrder, long lNewOrder, boolean bIsNew)
	{
		int iStartIndex = (int) lOldOrder;
		int iEndIndex = (int) lNewOrder;
		int iIncr = 1;

		if (bIsNew)
		{
			iStartIndex = (int) lNewOrder;
			iEndIndex = (int) lOldOrder;
			iIncr = -1;
		}

		for (int i = iStartIndex + 1; i < iEndIndex; i++)
			((WbState) _arPriorityQ[oWbState.getPriority() - 1].get(i)).setOrderDelta(iIncr);

	}

	private String getMemoryRunList()
	{
		StringBuffer builder = null;
		for (int i = 0; i < _arPriorityQ.length; i++)
		{
			for (Iterator it = _arPriorityQ[i].iterator(); it.hasNext();)
			{
				if (builder == null)
				{
					builder = new StringBuffer();
					builder.append(((WbState) it.next()).getRunId());
				}
				else
					builder.append(",").append(((WbState) it.next()).getRunId());
			}
		}

		if (builder == null)
			return null;

		return builder.toString();

	}

	private WbState getFirstWb()
	{
		for (int i = 0; i < _arPriorityQ.length; i++)
			if (_arPriorityQ[i].size() > 0)
				return (WbState) _arPriorityQ[i].get(0);

		return null;
	}

	private void removeFirstWb()
	{
		// This removes the same run getFirstWb returned, provided no change happened in between
		// under the lock.
		for (int i = 0; i < _arPriorityQ.length; i++)
			if (_arPriorityQ[i].size() > 0)
			{
				_arPriorityQ[i].remove(0);
				return;
			}
	}

	private void clearAllWb()
	{
		// oneAtTimeJobFinishCheck is called on every run before its bucket is cleared.
		for (int i = 0; i < _arPriorityQ.length; i++)
		{
			for (Iterator it = _arPriorityQ[i].iterator(); it.hasNext();)
			{
				WbState oWbState = (WbState) it.next();
				oWbState.oneAtTimeJobFinishCheck();
			}
			_arPriorityQ[i].clear();
		}
	}

  /**
   * On a non-Mesos partition this does nothing. Otherwise it attaches a new request to the run and
   * registers it with the framework manager.
   */
  private void requestResource(WbState oNewWbState)
  {
    if(!_oWbManager.isMesosPartition())
    {
      return;
    }

    RawResourceRequest oRawRequest = new RawResourceRequest(null, oNewWbState.getMesosCpuRequest(), oNewWbState.getMesosMemRequest(), null);
    JobResourceRequest oJobRequest = new JobResourceRequest(oNewWbState, oRawRequest);
    oNewWbState.setJobResourceRequest(oJobRequest);
    JSMesosFrameworkManager.getInstance().addResRequestFromQueue(oJobRequest);
  }

  private void deleteResourceRequest(long lRunId)
  {
    if(!_oWbManager.isMesosPartition())
    {
      return;
    }

    if (lRunId == -1)
      JSMesosFrameworkManager.getInstance().removeResRequestsFromQueue(_oWbManager.getResourceGroup());
    else
      JSMesosFrameworkManager.getInstance().removeResRequestFromQueue(_oWbManager.getResourceGroup(), lRunId);
		// drop any offered run with this id (all for -1) so it is not started after the delete
		for (Iterator<WbState> it = _oOfferedMap.iterator(); it.hasNext();)
		{
			if (it.next().getRunId() == lRunId || lRunId == -1)
				it.remove();
		}
  }

	/**
	 * The offer satisfies the run's request, so the request is withdrawn and the run is parked for
	 * popMesos. Waiting pops are then woken.
	 */
	public synchronized void presentMesosOffer(RawResourceOffered oOffer)
	{
		WbState oWbState = oOffer.getJobResourceRequest().getWbState();
		oOffer.getJobResourceRequest().getWbState().setMesosResourceOffered(oOffer);

    JSMesosFrameworkManager.getInstance().removeResRequestFromQueue(_oWbManager.getResourceGroup(), oWbState.getRunId());

		_oOfferedMap.add(oWbState);
		notifyAll();

	}

	/**
	 * Because the mesos algorithm uses the index number to track the priority of items being fed into it, the priorities
	 * have to be in order. All requests of this group are removed from mesos and then added back in queue order,
	 * which resets the index numbers. This must be done whenever a priority or order is changed.
	 */
	private void reorderForMesos()
	{
    if(!_oWbManager.isMesosPartition())
    {
      return;
    }

		// All requests of this group are dropped and then re-added bucket by bucket from the head.
		// Mesos then sees them in queue order.
		JSMesosFrameworkManager.getInstance().removeResRequestsFromQueue(_lGrpId);

		WbState oWbState = null;
		for (int i = 0; i < _arPriorityQ.length; i++)
		{
			for (int k = 0; k < _arPriorityQ[i].size(); k++)
			{
				if((oWbState=(WbState) _arPriorityQ[i].get(k)) != null && !_oOfferedMap.contains(oWbState))
        {
          requestResource(oWbState);
        }
			}
		}
	}

	/**
	 * Removes the WbState with an id matching the one passed in (but not the same object).
	 * @param oWbState
	 */
	private void removeSpecificWb(WbState oWbState)
	{
		for (int i = 0; i < _arPriorityQ.length; i++)
		{
			for (int k = 0; k < _arPriorityQ[i].size(); k++)
			{
				//Don't just do indexOf, technically it could be a different object referenced by another id
				if(((WbState) _arPriorityQ[i].get(k)).getRunId() == oWbState.getRunId())
        {
          _arPriorityQ[i].remove(k);
        }
			}
		}
	}

}
