/*
 * Dispatches queued jobs for a Mesos-backed job server. sendPendingJobs hands each job whose
 * remote node is available to the Mesos framework manager and updates that node's counters. The
 * first job without an available node moves to the retry list, where retryPendingJobs later tries
 * to start it through the thread counter as a local run. Both methods walk a copy of their list,
 * so entries can be removed inside the loop, and they share the pending list, the retry list and
 * the per-node counters with the parent thread.
 */
package dranovel.jobserver.core.flow;

import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;

import dranovel.common.util.Debug;
import dranovel.jobserver.core.log.SysLog;
import dranovel.jobserver.mesos.JSMesosFrameworkManager;
import dranovel.jobserver.util.ResourceFactory;

class MesosRemoteJobSendThread extends RemoteJobSendThread {
	
	MesosRemoteJobSendThread(WbManager WbManager, ThreadCounter threadCounter) {
		super(WbManager, threadCounter);
	}
	
	protected void retryPendingJobs() {
		if (_oRetryList.isEmpty())
			return;
	
		Debug.print_1("retryPendingJobs: enter", this);
		
		for (JobNodeInfo j : new LinkedList<JobNodeInfo>(_oRetryList)) {
			WbState wbState = j.getWbState();
			synchronized (_oThreadCounter) {
				try {
					RawRunThread thread = _oThreadCounter
							.processJobRemoteOrLocal(wbState, _oWbManager.getRemoteWbManagerStatusMap(), null);

					// Removal comes after the assignment call, so a NoCapacityException or
					// SQLException keeps the job in the retry list for the next pass; a null
					// thread drops the job without running it.
					_oRetryList.remove(j);
					if (thread != null) {
						// -1 marks a local run on the primary scheduler, -2 on a secondary one
						if(ResourceFactory.getInstance().isClientOnPrimarySchedServer() == true){
							wbState.setNodeID(-1L);
						}else{
							wbState.setNodeID(-2L);
						}
						wbState.setUpdateNodeID();
						try {
							_oThreadCounter.updateNodeName(wbState.getId(),
									wbState.getRunId(),
									wbState.getResourceGroup(),
									wbState.getNodeID(), null);
							thread.go();
						} catch (InternalJobFailureException e) {
							// If the node id cannot be recorded, the job is removed from the
							// manager rather than started.
							_oWbManager.removeWb(wbState.getRunId());
							SysLog.getInstance().logError("Not able to update local node id", e);
						}
					}
				} catch (NoCapacityException e) {
					Debug.print_1("no capacity to assign job from retry list: retrun list size: " +_oRetryList.size() , this);
					
				} catch (SQLException e) {
					SysLog.getInstance().logError("Not able to assign job from retry list", e);
				}
			}
		}
	}
	
	protected void sendPendingJobs() {
		if (_oPendingList.isEmpty())
			return;
		
		SysLog.getInstance().logDebug("sendPendingJobs: enter");
	
		List<JobNodeInfo> list = new LinkedList<JobNodeInfo>(_oPendingList);
		
		RemoteWbManagerStatus status = null;
		for (JobNodeInfo j : list) {
			status = j.getRemoteWbManagerStatus();
			if (status != null && status.isAvailable()) {
				sendJobToMesosSlave(j.getWbState());
				status.decPendingJobs();
		    	status.incrementCurrentSize();
		    	_oWbManager.recalacOverallPoolSize();
			     
				_oPendingList.remove(j);
				continue;
			}
			
			_oPendingList.remove(j);
			j.clearNodeName();
			_oRetryList.add(j);
			// Pending jobs are counted per node, so the count is released even when the job moves
			// to retry.
			if (status != null)
				status.decPendingJobs();
			// Returning here ends the pass: later jobs stay pending until the next call, even if
			// their nodes are available.
			return;
		}
	}
	
	private void sendJobToMesosSlave(WbState wbState) {
		JSMesosFrameworkManager.getInstance().sendJobToRunOnSlave(wbState);
	}
}
