package dranovel.jobserver.core.flow;

import java.util.ArrayList;

import dranovel.common.util.Debug;
import dranovel.jobserver.access.AgentContainerException;
import dranovel.jobserver.access.RemoteAgentServiceProxy;
import dranovel.jobserver.access.WSStateException;
import dranovel.jobserver.core.log.SysLog;

/**
 * Handles polling request to check for status changes on remote nodes.
 * <p/>
 * @see WbManager
 */
class RemoteWbManagerThread extends Thread {


	// ********************************************************
	// ********************* Attributes ***********************
	// ********************************************************
	
	// Attributes used by the class methods
	protected WbManager      _oWbManager;
	protected ThreadCounter  _oThreadCounter;
	protected boolean        _bShutdown;

	// _bCheckStatus is used to determine if the thread needs to do an immediate
	// full 'check status' on the remote nodes.
	protected boolean        _bCheckStatus; 
	
	protected RemoteJobSendThread _oRemoteJobSendThread;
	
	protected long _lSleepTime;
	
	/**
	 * This value is in seconds: 60 becomes 60000 ms in the constructor.
	 */
	protected static int STATUS_CHECK_MAX_SLEEP_TIME = 60;
	
	
	// ********************************************************
	// ********************* Constructors *********************
	// ********************************************************

	@SuppressWarnings("unused")
	private RemoteWbManagerThread() {
		_oWbManager = null;
		_oThreadCounter = null;
		_bShutdown  = false;
		_bCheckStatus = false;
		_lSleepTime = STATUS_CHECK_MAX_SLEEP_TIME * 1000L;
	}

	RemoteWbManagerThread(WbManager oWbManager,
							RemoteJobSendThread oRemoteJobSendThread, 
							ThreadCounter oThreadCounter) {
		this();  //call default constructor
		_oWbManager = oWbManager;
		_oThreadCounter = oThreadCounter;
		_oRemoteJobSendThread = oRemoteJobSendThread;
		
		setName("RemoteWbManagerThread-" + _oWbManager.getName());
	}

	
	
	// ********************************************************
	// **************  public methods **************************
	// ********************************************************

	
   	/**
   	 * overrides java.lang.Thread.run()
   	 */
	public void run() {
		doIt();
	}
	
	
	// ********************************************************
	// *********************** main work **********************
	// ********************************************************

	protected void doIt() {

		while (true) {
			
			try {
			
				synchronized (this) {
					
					// The wait is skipped when checkStatus was requested. The flag is cleared
					// before checkNodeStatus runs, so a request that arrives during a check causes
					// another pass at once.
					if (_bCheckStatus == false) {
						
						try {
							// The thread wakes on timeout, checkStatus or shutdownThread.
							wait(_lSleepTime);
						} 
						catch (InterruptedException e) {
						}
						
					}
				}	
				
				// Death sweep. Exit with no cleanup.
				if (_bShutdown) return;		
				
				// reset status check for next group.
				_bCheckStatus = false;
				
				checkNodeStatus();				
				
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

	protected void checkNodeStatus() {
		boolean bRefresh = false;
		RemoteWbManagerStatus oRemoteWbManagerStatus = null;
		
	 	
		long[] lNodeInfo = null;
		int iCurSize = 0;
		int iMaxSize = 0;
		
		bRefresh = false;

		
		// Iterates a copy of the status entries so nodes can be added or removed while pings run.
		for (RemoteWbManagerStatus oTmpRemoteWbManagerStatus : 
				new ArrayList<RemoteWbManagerStatus>(_oWbManager.getRemoteWbManagerStatusMap().values())) {
			  
			oRemoteWbManagerStatus = (RemoteWbManagerStatus)oTmpRemoteWbManagerStatus;
				
			
			// ping node(s) at this point. 
	        lNodeInfo = checkNode(
	        		oRemoteWbManagerStatus.getNodeName(), 
	        		oRemoteWbManagerStatus.getNodeHostname());
	
	        // Notice that currentsize is only updated from the remote node or else left alone.
	        // A reply from the remote node is required such that the local side does not 
	        // work on relative size values without having any absolute reference points.        
	        iCurSize = (int)lNodeInfo[0];
	        // On WSStateException or AgentContainerException, checkNode returns -1 in slot 0 with
	        // zeros elsewhere, which marks the node down.
	        iMaxSize = (int)lNodeInfo[1];
	        // The send thread is triggered whenever the node responds, including a responding
	        // node that reports 0.
	        boolean nodeUpdate = nodeUpdateState(
	        		oRemoteWbManagerStatus, 
	        		iCurSize, 
	        		iMaxSize, 
	        		(int)lNodeInfo[2], // partition status
	        		lNodeInfo[3], // server id
	        		lNodeInfo[4], // counter id
	        		(int)lNodeInfo[5]); // agent status

			// A non-negative current size means the node responded.
			if (lNodeInfo[0] >= 0) {
				// Trigger a retrial of remaining jobs.
				_oRemoteJobSendThread.trigger();
			}
	        
	        if (nodeUpdate == true) bRefresh = true;
	        
		} // for each loop	
		
		
	}

	
	protected boolean nodeUpdateState(
			RemoteWbManagerStatus oRemoteWbManagerStatus,
			int iCurrentSize,
			int iNodeMaxSize,
			int iPartitionActiveFlag,
			long lServerRunID, 
			long lCounterID,
			int iAgentActiveFlag
			) {
		return RemoteNodeJobHandler.nodeUpdateState(
				_oWbManager, 
				oRemoteWbManagerStatus,
				iCurrentSize,
				iNodeMaxSize,
				iPartitionActiveFlag,
				lServerRunID, 
				lCounterID,
				iAgentActiveFlag
				);
	}
	
	
	protected long[] checkNode(String stNodeName, String stNodeHostname) {
		
		long[] lNodeInfo = null;
		
		try {
			// Other exceptions propagate to doIt, which logs them and abandons the rest of that
			// pass.
			lNodeInfo = RemoteAgentServiceProxy.getInstance().checkAgentPartitionStats(stNodeHostname, _oWbManager.getResourceGroup());
			
			Debug.print_2("checkNode status success: "
					+ " node=" + stNodeHostname
					+ "response/currentRunSize=" + lNodeInfo[0] + "maxPoolSize=" + lNodeInfo[1] 
					+ "agentPartitionActive="+lNodeInfo[2]
					+ "serverID=" + lNodeInfo[3] + "msgID=" + lNodeInfo[4]
					+ "agentActive="+lNodeInfo[5]
					, this);    
		} 
		catch (WSStateException wse) {
			lNodeInfo = new long[6];
			lNodeInfo[0] = -1;
		}
		catch (AgentContainerException e){
			lNodeInfo = new long[6];
			lNodeInfo[0] = -1;			
		}
		return lNodeInfo;
		
	}
	
	
	public synchronized void shutdownThread() {
		_bShutdown = true;
		notifyAll();
	}

	
	/**
	 * The node name is ignored; every node is checked.
	 */
	void checkStatus(String stNodeName) {
		checkStatus();
		return;
	}
	
	
	public synchronized void checkStatus() {
		_bCheckStatus = true;
		notifyAll();
	}
	
	
}
