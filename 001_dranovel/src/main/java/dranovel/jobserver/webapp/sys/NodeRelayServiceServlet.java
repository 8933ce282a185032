/*
 * Hands four kinds of callback to the job server: running a job, a node's job completion, a
 * one-at-a-time notice, and a changed dependency rule. Each relay looks up the server interface
 * through RemoteAppResourceProxy on every call and passes its arguments on. A failure to reach the
 * server comes back as an exception to the Hessian caller. runJob keeps the server's own checked
 * exceptions, and the other relays turn every failure into an IllegalStateException. Every other
 * method of the service interface throws UnsupportedOperationException.
 */
package dranovel.jobserver.webapp.sys;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import com.caucho.hessian.server.HessianServlet;

import dranovel.jobserver.access.RemoteAgentServiceProxy;
import dranovel.jobserver.access.RemoteAppResourceProxy;
import dranovel.jobserver.access.ServerStateException;
import dranovel.jobserver.access.ServerTxException;
import dranovel.jobserver.core.flow.AgentInfo;
import dranovel.jobserver.core.flow.WbState;
import dranovel.jobserver.core.flow.WbStateInfo;
import dranovel.jobserver.core.flow.dba.DepRuleModel;
import dranovel.jobserver.server.EJServerInf;
import dranovel.jobserver.util.FileBufferWrapper;

/**
 * The web server's Hessian service at /jobserver/noderelay (ResourceFactory.getMainWebServerUrl),
 * which agents and external job JVMs call back (RemoteAgentServiceProxy): each relay is handed to
 * the running container over RMI. The agent's own calls are not served here.
 */
public class NodeRelayServiceServlet extends HessianServlet implements RemoteAgentServiceProxy.NodeRelayService {

	private static final long serialVersionUID = 1L;

	/** Runs the job as the container's own runJob does for a tasklet there (TriggerJobUtil). */
	public long relayNodeRunJob(String nodeName, long fromWbId, int fromJobNodeId, Map<String, Object> metaData,
			Map<String, FileBufferWrapper> fileMetaData, Calendar fromScheduledCalendar, Calendar scheduledEndTime)
			throws ServerTxException, ServerStateException {
		// A null calendar becomes a null date, so the run is passed on with no scheduled start and
		// no scheduled end.
		Date dtStart = (fromScheduledCalendar == null) ? null : fromScheduledCalendar.getTime();
		Date dtEnd = (scheduledEndTime == null) ? null : scheduledEndTime.getTime();
		try {
			// The user is fixed to "admin-tool" and the next argument is null; the caller's job
			// node id, metadata and file metadata go through unchanged.
			return server().runJob(fromWbId, dtStart, dtEnd, "admin-tool", null, fromJobNodeId, metaData, fileMetaData);
		} catch (ServerTxException | ServerStateException e) {
			// The server's own transaction and state failures are rethrown as they are, so the
			// caller can tell them apart from a connection problem.
			throw e;
		} catch (Exception e) {
			// Any other failure, such as the lookup in server() or the remote call failing,
			// becomes a ServerStateException that keeps the original cause.
			throw new ServerStateException("JobServer not reachable: " + e.getMessage(), e);
		}
	}

	/**
	 * Any failure is wrapped in an unchecked IllegalStateException with the cause kept, because
	 * this method declares no checked exceptions.
	 */
	public void relayNodeJobCompleted(String nodeName, long partitionId, long jobState, long[] res) {
		try {
			server().relayNodeJobCompleted(nodeName, partitionId, jobState, res);
		} catch (Exception e) {
			throw new IllegalStateException("JobServer not reachable: " + e.getMessage(), e);
		}
	}

	/**
	 * Wraps failures the same way as relayNodeJobCompleted.
	 */
	public void relayNodeOneAtTime(String nodeName, long jobId, long partitionId) {
		try {
			server().relayNodeOneAtTime(nodeName, jobId, partitionId);
		} catch (Exception e) {
			throw new IllegalStateException("JobServer not reachable: " + e.getMessage(), e);
		}
	}

	/**
	 * The error message names the rule taken from fromRule, so the caller can see which change
	 * failed.
	 */
	public void relayNodeOrJVMChangeDependRule(DepRuleModel fromRule) {
		try {
			server().changeDependRule(fromRule);
		} catch (Exception e) {
			throw new IllegalStateException("Dependency rule " + fromRule.getName() + " not changed: " + e.getMessage(), e);
		}
	}

	/**
	 * The interface is fetched again on each relay and is not cached here, so every call uses
	 * whatever instance the proxy holds at that moment.
	 */
	private static EJServerInf server() throws Exception {
		return RemoteAppResourceProxy.getInstance().getEJServerInf();
	}

	/**
	 * Builds a new exception for each caller, and each method below throws it.
	 */
	private static UnsupportedOperationException unsupported() {
		return new UnsupportedOperationException("Not served by the JobServer's relay service");
	}

	/**
	 * This method and every one after it belong to the agent side of the interface, and each one
	 * throws.
	 */
	public int setAgentServerStatus(int status) {
		throw unsupported();
	}

	public int getAgentServerStatus() {
		throw unsupported();
	}

	public int suspendAgentServerState() {
		throw unsupported();
	}

	public int activateAgentServerState() {
		throw unsupported();
	}

	public int[] getAgentServerStats() {
		throw unsupported();
	}

	public int updateAgentWebServerState(long agentWebServerId, boolean bDelegate, int newStatus, String expectedStateValues) {
		throw unsupported();
	}

	public void triggerNodeContainerStartup() {
		throw unsupported();
	}

	public int activateAgentPartitionServerState(long agentPartitionServerId) {
		throw unsupported();
	}

	public int suspendAgentPartitionServerState(long agentPartitionServerId) {
		throw unsupported();
	}

	public int updateAgentPartitionServerSize(long agentPartitionServerId, int updatedPartitionSize) {
		throw unsupported();
	}

	public int createAgentPartitionServer(String fromPssIdName, long fromStartId, long fromEndId, String fromDescription,
			int fromPartitionSize, boolean b) {
		throw unsupported();
	}

	public int deleteAgentPartitionServer(long agentPartitionServerId) {
		throw unsupported();
	}

	public List<AgentInfo> getAgentPartitionInfoListServer() {
		throw unsupported();
	}

	public AgentInfo getAgentPartitionInfoServer(long agentPartitionServerId) {
		throw unsupported();
	}

	public long[] checkAgentPartitionStats(long agentPartitionServerId) {
		throw unsupported();
	}

	public int relayJobPingAgentWebServer() {
		throw unsupported();
	}

	public long[] relayJobToAgentServer(WbState wbState) {
		throw unsupported();
	}

	public List<WbStateInfo> getRunningJobForAgentPartitionList(long agentPartitionServerId, long fromId) {
		throw unsupported();
	}

	public List<WbStateInfo> getAllRunningJobFromAgentList() {
		throw unsupported();
	}

	public void killRunningJob(long jobStateId, String user) {
		throw unsupported();
	}

	public int getSimpleAgentServerStatus() {
		throw unsupported();
	}

	public boolean killAgentContainer() {
		throw unsupported();
	}
}
