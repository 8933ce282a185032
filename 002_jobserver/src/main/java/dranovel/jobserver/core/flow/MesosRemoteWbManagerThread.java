/*
 * Polls each remote node of a Mesos-backed job server and feeds the results into node state.
 * checkNodeStatus walks a snapshot of the manager's status map, so the map can change during
 * polling. It asks checkNode for six agent statistics per hostname and passes them to
 * RemoteNodeJobHandler.nodeUpdateState. It wakes the job send thread whenever a node reports a
 * positive run size.
 */
package dranovel.jobserver.core.flow;

import java.util.ArrayList;
import java.util.Iterator;

import dranovel.common.util.Debug;
import dranovel.jobserver.access.AgentContainerException;
import dranovel.jobserver.access.RemoteAgentServiceProxy;
import dranovel.jobserver.access.WSStateException;

class MesosRemoteWbManagerThread extends RemoteWbManagerThread {

	MesosRemoteWbManagerThread(WbManager WbManager,
			RemoteJobSendThread RemoteJobSendThread,
			ThreadCounter threadCounter) {
		super(WbManager, RemoteJobSendThread, threadCounter);
	}
	
	@Override
	void checkStatus(String stMessage) {
		checkStatus();
	}
	
	protected void checkNodeStatus() {
		boolean stateChanged = false;

		Iterator<RemoteWbManagerStatus> it = (new ArrayList<RemoteWbManagerStatus>(
				_oWbManager.getRemoteWbManagerStatusMap().values()))
				.iterator();

		long[] stats;
		RemoteWbManagerStatus remoteWbManagerStatus = null;
		while (it.hasNext()) {
			remoteWbManagerStatus = it.next();
			stats = checkNode(remoteWbManagerStatus.getNodeName(), remoteWbManagerStatus.getNodeHostname());
			
			stateChanged = nodeUpdateState(remoteWbManagerStatus, (int)stats[0], (int)stats[1], (int)stats[2], stats[3], stats[4], (int)stats[5]);
			// Only a positive first value triggers sending, so a node that returns 0 or the -1
			// error value does not.
			if(stats[0] > 0){
				_oRemoteJobSendThread.trigger();
			}
			stateChanged = stateChanged || stateChanged;
		}
	}
	
	protected boolean nodeUpdateState(RemoteWbManagerStatus remoteWbManagerStatus, int currentRunSize, int maxPoolSize, int agentPartitionActive, long serverID, long msgID, int agentActive) {
		return RemoteNodeJobHandler.nodeUpdateState(_oWbManager,remoteWbManagerStatus, currentRunSize, maxPoolSize, agentPartitionActive, serverID, msgID, agentActive);
	}


	/**
	 * Returns, in order, the current run size, max pool size, agent partition active flag, server
	 * id, message id and agent active flag, as logged below. On either caught exception, slots 1
	 * to 5 stay zero.
	 */
	protected long[] checkNode(String stNode, String nodeHostname) {
		try {
			long[] stats = RemoteAgentServiceProxy.getInstance().checkAgentPartitionStats(nodeHostname, _oWbManager.getResourceGroup());
			Debug.print_2("checkNode status success:  node=" + nodeHostname + "response/currentRunSize=" + stats[0] + "maxPoolSize=" + stats[1] +
					"agentPartitionActive=" + stats[2] + "serverID=" + stats[3] + "msgID=" + stats[4] + "agentActive=" + stats[5], this);
			return stats;
		} catch (WSStateException e) {
			// a response of -1 marks the node as unreachable
			long[] stats = new long[6];
			stats[0] = -1;
			return stats;
		} catch (AgentContainerException e) {
			long[] stats = new long[6];
			stats[0] = -1;
			return stats;
		}
	}
}
