package dranovel.jobserver.core.flow;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.mesos.Protos;

import dranovel.common.db.DbConnection;
import dranovel.common.util.Debug;
import dranovel.jobserver.core.log.SysLog;
import dranovel.jobserver.mesos.JobResourceRequest;

/**
 * Static helpers for assigning jobs to remote nodes and tracking remote node state.
 */
public class RemoteNodeJobHandler {

	// ***********************************************************
	// ******************  field attributes  *********************
	// ***********************************************************
	
	private static StatusTable _oStatusTable = new StatusTable();
	

	// ***********************************************************
	// **************** method calls  ****************************
	// ***********************************************************
	
	/**
	 * Pick a random available node and queue the job on the job send thread for that node.
	 * @param oRemoteJobSendThread
	 * @param oWbState
	 * @param oRemoteWbMap
	 * @param bUseLocally
	 * @param oConnection
	 * @return 2 if no node is available, 0 if the job is to be run locally, 1 if queued for a remote node
	 * @throws SQLException
	 */
	public static int processJobRemoteOrLocal(RemoteJobSendThread oRemoteJobSendThread, WbState oWbState, Map<String, RemoteWbManagerStatus> oRemoteWbMap, boolean bUseLocally, DbConnection oConnection) throws SQLException {
		SysLog.getInstance().logMsg("Mesos: Static.processJobRemoteorLocal 1");
		int iRet = 0;
		// convert map to list so random can be used. Only keep available nodes.
		List<RemoteWbManagerStatus> remoteWbList = null;
		
		remoteWbList = new ArrayList<RemoteWbManagerStatus>();
		
		RemoteWbManagerStatus oRemoteWbManagerStatus = null;
		// Iterates a copy of the keys. A node removed in the meantime yields null and is skipped.
		for (String stNodeKey : new ArrayList<String>(oRemoteWbMap.keySet())) {
			oRemoteWbManagerStatus = oRemoteWbMap.get(stNodeKey);
			if (oRemoteWbManagerStatus == null) continue;
			
			
			// A candidate must be responding, have current plus pending size below its max, and be
			// an active master.
			if (oRemoteWbManagerStatus.hasCapacity() && oRemoteWbManagerStatus.isAvailable()) {
				remoteWbList.add(oRemoteWbManagerStatus);
			}
		}
		
		// The value 2 is returned only when there is no remote candidate and local running is not
		// allowed.
		if (remoteWbList.size() == 0 && bUseLocally == false) {
			// List is empty. No node to use.
			SysLog.getInstance().logMsg("Mesos: processJobRemoteorLocal 2");
			return 2;
		}
		
		if (bUseLocally) {
			SysLog.getInstance().logMsg("Mesos: processJobRemoteorLocal 3");
			// The local option is a placeholder entry with a null node name, so it is drawn with
			// the same chance as each remote node. For example, with 3 available nodes the job
			// runs locally 1 time in 4.
			oRemoteWbManagerStatus = new RemoteWbManagerStatus(null, null, 1, true, true);
			oRemoteWbManagerStatus.setCurrentSize(1);
			remoteWbList.add(oRemoteWbManagerStatus);
		}
		
		int iSize = remoteWbList.size();
		
		Random oRand = new Random();
		int newRandomNumber = 0;
		int iRandomCeiling = iSize;
		// nextInt returns a value in 0 to iSize-1. iSize is at least 1 here, because an empty list
		// either returned above or got the local entry.
		newRandomNumber = oRand.nextInt(iRandomCeiling);
		
		oRemoteWbManagerStatus = remoteWbList.get(newRandomNumber);
		SysLog.getInstance().logMsg("Mesos: processJobRemoteorLocal 4");
		if (oRemoteWbManagerStatus.getNodeName() == null) {
			// To be run locally.
			return 0;
		}
		
		
		// Status table entries are written only when a connection is given. With null the job is
		// still counted and queued.
		if (oConnection != null) {
			// non local;
			
			if(oRemoteJobSendThread.getWbManager().isMesosPartition()){
				oWbState.setNodeID(WbState.MESOS_NODE_ID);
				setupJobForMesosLaunchTask(oWbState);
				_oStatusTable.jpStartingViaQueueMesos(oWbState, oConnection, oWbState.getResourceGroup());
			}else{
				//TODO: Change the class structure for this
				_oStatusTable.jpStartingViaQueue(oWbState, oConnection, oWbState.getResourceGroup());
			}
		}
		
		// The job is counted as pending before it is queued, so hasCapacity sees it before the
		// node reports back. The send thread decrements the count on every send result.
		oRemoteWbManagerStatus.incPendingJobs();

		// Queue the job onto the job send queue.
		// Does not block.
		oRemoteJobSendThread.runJob(oWbState, oRemoteWbManagerStatus.getNodeName());
		
		iRet = 1;
		
		return iRet;
	}
	

	/**
	 * Applies a node report to its status entry. A negative current size means the node is down,
	 * and a flag of 2 means down. Returns true when the change warrants a refresh. Returns false
	 * if the node left the map or the report is older than the last one applied.
	 */
	public static boolean nodeUpdateState(
			WbManager oWbManager,
			RemoteWbManagerStatus oRemoteWbManagerStatus,
			int iCurrentSize,
			int iNodeMaxSize,
			int iPartitionActiveFlag,
			long lServerRunID, 
			long lCounterID,
			int iAgentActiveFlag
			) {
		boolean bRefresh = false;
		boolean bPartitionActive = true;
		boolean bAgentActive = true;
		

		// Active master: Agent up and active. Agent Partition up and active.
		// A negative currentsize indicates a down node.
		//
		// A flag value of 2 means down; any other value is treated as up.
		if (iPartitionActiveFlag == 2) bPartitionActive = false;
		if (iAgentActiveFlag == 2) bAgentActive = false;
		
		if (iCurrentSize >= 0) {
			
		
			if (oRemoteWbManagerStatus.isNodeResponding() == false) {

				SysLog.getInstance().logDebug("nodeUpdateState: was not responding now is: " + oRemoteWbManagerStatus.getNodeHostname());

				// The map membership is checked again under the manager's lock, because the node
				// may have been removed while this thread waited for it.
				synchronized (oWbManager) {
					if (oWbManager.getRemoteWbManagerStatusMap().containsValue(oRemoteWbManagerStatus) == false) {
						// aborted.
						// node removed while waiting on mutex.
						return false;
					}
					
					// update only if latest message is received.
					if (oRemoteWbManagerStatus.isMostRecentMsg(lServerRunID, lCounterID) == true) {
					
						oRemoteWbManagerStatus.updateLatestMsg(lServerRunID, lCounterID);
						oRemoteWbManagerStatus.setNodeResponding(true);
						oRemoteWbManagerStatus.setCurrentSize(iCurrentSize);
						oRemoteWbManagerStatus.setMaxSize(iNodeMaxSize);
						oRemoteWbManagerStatus.setActiveAgent(bAgentActive);
						oRemoteWbManagerStatus.setActiveAgentPartitionRel(bPartitionActive);
						bRefresh = true;

						oWbManager.recalacOverallPoolSize();
					}
					else {
						// Old message. Disregard.
					}
				} // sync
			}
			else {
				
				SysLog.getInstance().logDebug("nodeUpdateState: responding before and still is: " + oRemoteWbManagerStatus.getNodeHostname());

				synchronized (oWbManager) {
					
					if (oWbManager.getRemoteWbManagerStatusMap().containsValue(oRemoteWbManagerStatus) == false) {
						// aborted.
						// node removed while waiting on mutext.
						return false;
					}
					
					// update only if latest message is received.
					if (oRemoteWbManagerStatus.isMostRecentMsg(lServerRunID, lCounterID) == true) {
					
						oRemoteWbManagerStatus.updateLatestMsg(lServerRunID, lCounterID);
						
						// Pending jobs are not reset here.
						if (oRemoteWbManagerStatus.getCurrentSize() != iCurrentSize) {
							oRemoteWbManagerStatus.setCurrentSize(iCurrentSize);
							bRefresh = true;
						}
						if (oRemoteWbManagerStatus.getMaxSize() != iNodeMaxSize) {
							oRemoteWbManagerStatus.setMaxSize(iNodeMaxSize);
							bRefresh = true;
						}				
						
						// A refresh is flagged only when the combined active state flips, but both
						// flags are stored either way.
						if (oRemoteWbManagerStatus.isActiveMaster() != (bPartitionActive && bAgentActive)) {
							bRefresh = true;
						}
						
						oRemoteWbManagerStatus.setActiveAgent(bAgentActive);
						oRemoteWbManagerStatus.setActiveAgentPartitionRel(bPartitionActive);

						oWbManager.recalacOverallPoolSize();
					}
					else {
						// Old message. Disregard.
					}

				} // sync
			}
						
			
		} // done online node

		
		
		else { // this is a dead node
			Debug.print_1("nodeUpdateState: not responding node: " + oRemoteWbManagerStatus.getNodeHostname(), oWbManager);

			// A down report acts only on a responding-to-down transition, and repeated down
			// reports return false. No message-order check is made on this path.
			if (oRemoteWbManagerStatus.isNodeResponding() == true) {
				Debug.print_1("nodeUpdateState: but was responding", oWbManager);
				
				synchronized (oWbManager) {
					if (oWbManager.getRemoteWbManagerStatusMap().containsValue(oRemoteWbManagerStatus) == false) {
						// aborted.
						// node removed while waiting on mutex.
						return false;
					}

					Debug.print_1("nodeUpdateState: node marked as disabled: " + oRemoteWbManagerStatus.getNodeHostname(), oWbManager);
					oRemoteWbManagerStatus.setNodeResponding(false);
					// The size is zeroed. hasCapacity already returns false while the node is not
					// responding.
					oRemoteWbManagerStatus.setCurrentSize(0);
					bRefresh = true;
					oWbManager.recalacOverallPoolSize();
				} // sync
			} 
		}

		return bRefresh;

	}
	


	private static void setupJobForMesosLaunchTask(WbState oWbState) { 

		// TASK INFO!

		Protos.Offer oOffer = oWbState.getMesosRawResourceOffered().getOffer();
		JobResourceRequest oJobResourceRequest = oWbState.getMesosRawResourceOffered().getJobResourceRequest();
		List<Protos.TaskInfo> offeredTasks;

		// Then create and configure a task.
		Protos.TaskID taskId = Protos.TaskID.newBuilder().setValue(String.valueOf(oJobResourceRequest.getJobRunID())).build();

		// Use the job's command script, or a placeholder echo when none is given.
		String stCmdScript = null;
		// A null, empty or whitespace-only script is replaced by a harmless echo so the task still
		// has a command.
		if(oWbState.getMesosCmdScript() != null && oWbState.getMesosCmdScript().trim().length() != 0){
			stCmdScript = oWbState.getMesosCmdScript();
		}else{
			stCmdScript = "echo Looks like no command script was provided";
		}

		Protos.CommandInfo cmd = Protos.CommandInfo.newBuilder().setValue(stCmdScript).build();


		double dCPU = oJobResourceRequest.getResourceRequest().getCpu();
		double dMem = oJobResourceRequest.getResourceRequest().getMem();

		Protos.TaskInfo oTaskInfo = Protos.TaskInfo.newBuilder()
				.setName("task " + taskId.getValue())
				.setTaskId(taskId)
				.setSlaveId(oOffer.getSlaveId())
				.addResources(Protos.Resource.newBuilder()
						.setName("cpus")
						.setType(Protos.Value.Type.SCALAR)
						.setScalar(Protos.Value.Scalar.newBuilder().setValue(dCPU)))
				.addResources(Protos.Resource.newBuilder()
						.setName("mem")
						.setType(Protos.Value.Type.SCALAR)
						.setScalar(Protos.Value.Scalar.newBuilder().setValue(dMem)))
				.setCommand(cmd)
				.build();

		

		Protos.ExecutorID oExecutorID = oTaskInfo.getExecutor().getExecutorId();

		
		offeredTasks = new ArrayList<Protos.TaskInfo>();
		offeredTasks.add(oTaskInfo);
 		
		oWbState.getMesosRawResourceOffered().setTasks(offeredTasks);
		oWbState.getMesosRawResourceOffered().setTaskID(taskId);
		oWbState.getMesosRawResourceOffered().setExecutorID(oExecutorID);

	}



}
