package dranovel.jobserver.core.flow;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import dranovel.common.util.Debug;
import dranovel.jobserver.access.AgentContainerException;
import dranovel.jobserver.access.RemoteAgentServiceProxy;
import dranovel.jobserver.access.WSStateException;
import dranovel.jobserver.core.log.SysLog;
import dranovel.jobserver.util.ResourceFactory;

/**
 * Handles sending of jobs to remote nodes.
 * Handles retrying jobs be assigned to remote node.
 * <p/>
 * @see WbManager
 */
class RemoteJobSendThread extends Thread {


	// ********************************************************
	// ********************* Attributes ***********************
	// ********************************************************
	
	// Attributes used by the class methods
	protected WbManager      _oWbManager;
	protected ThreadCounter  _oThreadCounter;
	protected boolean        _bShutdown;

	// _bCheckStatus is used to determine if the thread needs to do an immediate
	// pass over the pending jobs.
	protected boolean        _bCheckStatus; 
	
	/**
	 * Jobs that have no node yet. Each pass offers them again through the thread counter, which
	 * either picks a remote node or starts them locally.
	 */
	protected List<JobNodeInfo> _oRetryList;
	/**
	 * Jobs that already have a node and wait to be sent. Both lists are synchronized wrappers
	 * because runJob and runJobAsRetry add from other threads while this thread removes.
	 */
	protected List<JobNodeInfo> _oPendingList;

	// 30 sec
	protected static final long SLEEP_TIME = 30000L;
	
	
	// ********************************************************
	// ********************** InnerClass **********************
	// ********************************************************
	
	//; Class to hold incoming job info.
	class JobNodeInfo {
		
		private WbState  __oWbState;
		
		private String   __stNodeName;
		
		private JobNodeInfo() {
			// Unsupported. Use other constructor
			super();	
			throw new UnsupportedOperationException("Not supported");
		}
		
		JobNodeInfo(WbState oWbState, String stNodeName) {

			__oWbState = oWbState;
			__stNodeName = stNodeName;
		}
		
		public void clearNodeName() {
			__stNodeName = null;
		}
		
		/* Begin inner class access methods */

		public WbState getWbState() {
			return __oWbState;
		}

		public String getNodeName() {
			return __stNodeName;
		}

		public RemoteWbManagerStatus getRemoteWbManagerStatus() {
			// A job with no node name (a retry job, or one after clearNodeName) has no status
			// entry. sendPendingJobs treats null as unavailable and moves the job to the retry
			// list.
			if (__stNodeName == null) return null;

			return (RemoteWbManagerStatus) _oWbManager.getRemoteWbManagerStatusMap().get(__stNodeName);
		}
		
		/* End inner class access methods */

	}  // end of class InnerClass definition
	
	

	
	
	// ********************************************************
	// ********************* Constructors *********************
	// ********************************************************

	RemoteJobSendThread() {
		_oWbManager = null;
		_oThreadCounter = null;
		_bShutdown  = false;
		_bCheckStatus = false;
		_oRetryList = Collections.synchronizedList(new ArrayList<>());
		_oPendingList = Collections.synchronizedList(new ArrayList<>());
	}

	RemoteJobSendThread(WbManager oWbManager, ThreadCounter oThreadCounter) {
		this();  //call default constructor
		_oWbManager = oWbManager;
		_oThreadCounter = oThreadCounter;
		
		// The manager must be non-null here; the no-argument constructor leaves it null.
		setName("RemoteJobSendThread-" + _oWbManager.getName());
	}

	
	
	// ********************************************************
	// **************  public methods **************************
	// ********************************************************
	
	
	/**
	 * Access method to WbManager
	 * 
	 * @return WbManager oWbManager
	 */
	public WbManager getWbManager() {
		return _oWbManager;
	}
	
	
   	/**
   	 * overrides java.lang.Thread.run()
   	 */
	public void run() {
		doIt();
	}
	
	
	/**
	 * Assigning the job as a retry job queues and triggers the thread to handle it.
	 * <p/>
	 * @param oWbState
	 */
	public synchronized void runJobAsRetry(WbState oWbState) {
		Debug.print_3("retry queuing job to remote node: hostname: run id: " + oWbState.getRunId(), this);
		// Retry jobs carry no node, because one is chosen when the job is retried. _bCheckStatus
		// is not set, so only the notifyAll wakes a waiting loop, which then sees the non-empty
		// retry list.
		_oRetryList.add(new JobNodeInfo(oWbState, null));
		notifyAll();
	}

	/**
	 * Queue Job for sending to remote node.
	 * <p/>
	 * @param oWbState
	 * @param stNodeName
	 */
	public synchronized void runJob(WbState oWbState, String stNodeName) {
		Debug.print_3("queuing job to remote node: hostname: " + stNodeName + " run id: " + oWbState.getRunId(), this);
		_oPendingList.add(new JobNodeInfo(oWbState, stNodeName));
		// The flag makes the next pass skip its wait even if this notify arrives while the thread
		// is busy and nobody is waiting.
		_bCheckStatus = true;
		notifyAll();
		return;
	}
	
	// Used to trigger the thread to re-attempt the pending jobs
	public synchronized void trigger() {
		_bCheckStatus = true;
		notifyAll();
	}
	

	
	// ********************************************************
	// *********************** main work **********************
	// ********************************************************

	protected void doIt() {

		while (true) {
			
			try {
			
				synchronized (this) {				
					try {
						// The thread waits only when nothing is pending and no trigger is set. If
						// it wakes with nothing to retry and no shutdown, it loops back. The top
						// check then runs at once if runJob or trigger set work in the meantime.
						if ((_oPendingList.size() == 0) && (_bCheckStatus == false)) {
							wait(SLEEP_TIME);
							if (_oRetryList.size() > 0 || _bShutdown) {
								// retry pending job.
							}
							else {
								// continue to sleep.
								continue;
							}
						}
					} 
					catch (InterruptedException e) {
					}
				}	
				
				// Death sweep. Exit with no cleanup.
				if (_bShutdown) return;		
				
				// reset status check for next group.
				_bCheckStatus = false;
				
				// Retries run before sends. Jobs that sendPendingJobs moves to the retry list are
				// therefore picked up on a later pass, after at most SLEEP_TIME unless something
				// triggers sooner.
				retryPendingJobs();
				
				sendPendingJobs();
				
			}
			catch (Throwable ex) {
				// Catching an exception within the thread so that the thread does not
				// die in the case of an exception being non-catchable by the calling methods
				//
				// In such a case, just report the exception.
				SysLog.getInstance().logError("Problem during job to node communication", ex);
			}
		}
	}
	

	/**
	 * Retry pending jobs in the retry list. 
	 */
	protected void retryPendingJobs() {

		if (_oRetryList.isEmpty() == true) return;

		Debug.print_1("retryPendingJobs: enter", this);

		WbState oWbState = null;
		
		RawRunThread oRawRunThread = null;
		
		// Iterates a copy because entries are removed inside the loop and other threads may add to
		// the list.
		for (JobNodeInfo oJNodeInfo :
				new LinkedList<>(_oRetryList)) {
			
			oWbState = oJNodeInfo.getWbState();
			
			// Allocation, removal from the retry list and the local start all happen while holding
			// the counter's lock.
			synchronized (_oThreadCounter) {

				try {

					// Try process job. This may result in a NoCapacityException.
					oRawRunThread = _oThreadCounter.processJobRemoteOrLocal(oWbState, _oWbManager.getRemoteWbManagerStatusMap(), null);

					// Removal happens only once a node or local thread was allocated. A job that
					// hit NoCapacityException or SQLException stays on the list for the next pass.
					_oRetryList.remove(oJNodeInfo);
					
					// A null result means the counter queued the job for a remote node itself.
					if (oRawRunThread == null) {
						// thread submitted to remote node.
						continue;
					}

					// thread tied to a local raw run thread.
					// Handle job locally.

					if (ResourceFactory.getInstance().isClientOnPrimarySchedServer()) {
						oWbState.setNodeID(-1L);
					}
					else {
						oWbState.setNodeID(-2L);
					}
					oWbState.setUpdateNodeID();

					try {
						_oThreadCounter.updateNodeName(
								oWbState.getId(), 
								oWbState.getRunId(), 
								oWbState.getResourceGroup(),
								oWbState.getNodeID(), 
								null);        

						oRawRunThread.go();
					} 
					catch (InternalJobFailureException e) {
						// If the node name update fails, the job is removed from the manager and
						// its raw run thread is never started.
						_oWbManager.removeWb(oWbState.getRunId());
						SysLog.getInstance().logError("Not able to update local node id", e);
					} 
				} 
				catch (NoCapacityException e) {
					// Not able to allocate this job. The retry queue may hold jobs
					// of differing sizes, so do not break; continue to the next job.
					
					Debug.print_1("no capacity to assign job from retry list: retrun list size: " + _oRetryList.size(), this);

				}
				catch (SQLException e) {
					// The job stays on the retry list for the next pass.
					SysLog.getInstance().logError("Database error while assigning job from retry list. run id: " + oWbState.getRunId(), e);
				}
			
			} // sync
			
		} // for
		
		
	} // method retryPendingJobs()
	
	
	/**
	 * Send Pending jobs to remote nodes.
	 */
	protected void sendPendingJobs() {
		if (_oPendingList.isEmpty() == true) return;
		 	
		SysLog.getInstance().logDebug("sendPendingJobs: enter");
		
		// Works on a copy so entries can be removed from the live list inside the loop.
		List<JobNodeInfo> oList = new LinkedList<>(_oPendingList);
		long[] lRet = null;
		RemoteWbManagerStatus oRemoteWbManagerStatus = null;

		for (JobNodeInfo oJNodeInfo : oList) {
			oRemoteWbManagerStatus = oJNodeInfo.getRemoteWbManagerStatus();

			// The node has vanished from the map or is unavailable, so the job goes back to the
			// retry list with no node.
			if (oRemoteWbManagerStatus == null || oRemoteWbManagerStatus.isAvailable() == false) {
				_oPendingList.remove(oJNodeInfo);

				oJNodeInfo.clearNodeName();
				_oRetryList.add(oJNodeInfo);
				
				if (oRemoteWbManagerStatus != null) {
					oRemoteWbManagerStatus.decPendingJobs();
				}
				// This stops the pass after the first unavailable node. The pending list is still
				// non-empty, so doIt skips its wait and the next pass handles the remaining jobs.
				break;
			}
			
			// Send the job to the remote node. go to the agent
			lRet = sendJobToNode(oJNodeInfo.getWbState(), oJNodeInfo.getNodeName());
			
			// lRet[0] is the result code: 1 sent, -1 or -2 agent failure, -5 node down, -3 ping
			// failed, and -4 or any other value a failure while sending. Slots 1 to 6 hold the
			// node state that is passed on.
			if (lRet[0] == 1) {
				// success.
				oRemoteWbManagerStatus.decPendingJobs(); // since update will also care about incoming job.
				RemoteNodeJobHandler.nodeUpdateState(
						_oWbManager, 
						oRemoteWbManagerStatus, 
						(int)lRet[1], // currentsize 
						(int)lRet[2], // maxpoolsize 
						(int)lRet[3], // partition status
						lRet[4], // server id
						lRet[5], // counter id
						(int)lRet[6]); // agent status
				
				_oPendingList.remove(oJNodeInfo);
			}
			else if (lRet[0] == -1) {
				// Agent reported a failure. Try back later.
				OneAtTimeCache.getInstance().updateJobOnDefault(oJNodeInfo.getWbState().getId());
				oRemoteWbManagerStatus.decPendingJobs(); // since update will also care about incoming job.
				RemoteNodeJobHandler.nodeUpdateState(
						_oWbManager, 
						oRemoteWbManagerStatus, 
						(int)lRet[1], // currentsize 
						(int)lRet[2], // maxpoolsize 
						(int)lRet[3], // partition status
						lRet[4], // server id
						lRet[5], // counter id
						(int)lRet[6]); // agent status
				_oPendingList.remove(oJNodeInfo);
				oJNodeInfo.clearNodeName();
				_oRetryList.add(oJNodeInfo);
			}	
			else if (lRet[0] == -2) {
				// Agent reported a failure. Move the job to the retry list
				// and try back later.
				OneAtTimeCache.getInstance().updateJobOnDefault(oJNodeInfo.getWbState().getId());
				oRemoteWbManagerStatus.decPendingJobs(); // since update will also care about incoming job.
				RemoteNodeJobHandler.nodeUpdateState(
						_oWbManager, 
						oRemoteWbManagerStatus, 
						(int)lRet[1], // currentsize 
						(int)lRet[2], // maxpoolsize 
						(int)lRet[3], // partition status
						lRet[4], // server id
						lRet[5], // counter id
						(int)lRet[6]); // agent status
				_oPendingList.remove(oJNodeInfo);
				oJNodeInfo.clearNodeName();
				_oRetryList.add(oJNodeInfo);
			}
			else if (lRet[0] == -5) {
				// Node down. Try back later.
				OneAtTimeCache.getInstance().updateJobOnDefault(oJNodeInfo.getWbState().getId());
				oRemoteWbManagerStatus.decPendingJobs(); // since update will also care about incoming job.
				// A negative current size makes nodeUpdateState treat the node as down. The other
				// values are ignored on that path.
				RemoteNodeJobHandler.nodeUpdateState(
						_oWbManager, 
						oRemoteWbManagerStatus, 
						-1, // currentsize 
						0, // maxpoolsize 
						0, // partition status
						0, // server id
						0, // counter id
						0); // agent status
				_oPendingList.remove(oJNodeInfo);
				oJNodeInfo.clearNodeName();
				_oRetryList.add(oJNodeInfo);
			}
			else if (lRet[0] == -3) {
				// Ping to the agent failed.
				// Try back later.
				OneAtTimeCache.getInstance().updateJobOnDefault(oJNodeInfo.getWbState().getId());
				oRemoteWbManagerStatus.decPendingJobs(); // since update will also care about incoming job.
				RemoteNodeJobHandler.nodeUpdateState(
						_oWbManager, 
						oRemoteWbManagerStatus, 
						-1, // currentsize 
						0, // maxpoolsize 
						0, // partition status
						0, // server id
						0, // counter id
						0); // agent status
				_oPendingList.remove(oJNodeInfo);
				oJNodeInfo.clearNodeName();
				_oRetryList.add(oJNodeInfo);
			}
			else {
				// Failure in request/response. 
				// Job in somewhat of a limbo state.
				OneAtTimeCache.getInstance().updateJobOnDefault(oJNodeInfo.getWbState().getId());
				oRemoteWbManagerStatus.decPendingJobs(); // since update will also care about incoming job.
				RemoteNodeJobHandler.nodeUpdateState(
						_oWbManager, 
						oRemoteWbManagerStatus, 
						-2, // currentsize 
						0, // maxpoolsize 
						0, // partition status
						0, // server id
						0, // counter id
						0); // agent status
				_oPendingList.remove(oJNodeInfo);
				SysLog.getInstance().logError("Job sent to Agent but failure in request/reponse. Job in limbo state. jobid: " + oJNodeInfo.getWbState().getId() + " runid: " + oJNodeInfo.getWbState().getRunId() + " node sent to: " + oJNodeInfo.getNodeName());
			}
		}
		
		// No cleanup required.
		
	} // method sendPendingJobs()
	
	
	public synchronized void shutdownThread() {
		_bShutdown = true;
		notifyAll();
	}
	
	
	protected long[] sendJobToNode(WbState oWbState, String stNodeName) {
		
		long[] lRet = null;
		
		Debug.print_3("about to ping job to remote node: hostname: " + stNodeName + " run id: " + oWbState.getRunId(), this);
		// The ping comes first. A result of -1 returns code -3 with all other slots zero, and no
		// send is attempted.
		int iResult = RemoteAgentServiceProxy.getInstance().relayJobPingAgentWebServer(stNodeName);
		Debug.print_3("successfully pinged job to remote node: hostname: " + stNodeName + " run id: " + oWbState.getRunId(), this);
		if (iResult == -1) {
			lRet = new long[7];
			lRet[0] = -3;
			 Debug.print_1("Send ping job to Agent failed run id:" + oWbState.getRunId(), this);
			return lRet;
		}
		
		try {
			// This array is preallocated so the catch blocks can set slot 0 to -4. A successful
			// relay replaces it with the array the proxy returns.
			lRet = new long[7];
			
			Debug.print_3("about to send job to remote node: hostname: " + stNodeName + " run id: " + oWbState.getRunId(), this);
			//Cache the job as being processed on a node
			OneAtTimeCache.getInstance().updateJobOnNode(oWbState.getId());
			//Send the job to the node
			lRet = RemoteAgentServiceProxy.getInstance().relayJobToAgentServer(stNodeName, oWbState);
			Debug.print_3("successfully sent job to remote node: hostname: " + stNodeName + " run id: " + oWbState.getRunId(), this);
		} 
		catch (WSStateException e) {
			Debug.print_1("Send job to Agent WS failed run id:" + oWbState.getRunId(), e, this);
			lRet[0] = -4;
		}
		catch (AgentContainerException e) {
			lRet[0] = -4;
			Debug.print_1("Send job to Agent Container failed run id:" + oWbState.getRunId(), e, this);
		}
		catch (Throwable e) {
			lRet[0] = -4;
			Debug.print_1("Send job to Agent failed run id:" + oWbState.getRunId(), e, this);
		}
		
		return lRet;
	}
	
	
}
