package dranovel.jobserver.access;

import java.net.MalformedURLException;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.nortera.bundle.workflow.WorkflowContainerException;

import com.caucho.hessian.client.HessianProxyFactory;

import dranovel.jobserver.core.flow.WbState;
import dranovel.jobserver.core.flow.WbStateInfo;
import dranovel.jobserver.core.flow.dba.DepRuleModel;
import dranovel.jobserver.util.FileBufferWrapper;
import dranovel.jobserver.util.ResourceFactory;

/**
 * Hessian client of the agent web service (AgentServerService). The agent calls go to the agent
 * named by their first argument, at http://<agent>:<js.agentPort>/simplesoa; the node relays
 * (relayNode*) go the other way, from an agent or an external job JVM to the JobServer's web
 * server at http(s)://<current scheduler server>:<js.webServerHttpPort>/jobserver/noderelay. A call that
 * gets no answer (no connection, time-out after WebServiceTimeout seconds, failed call) is reported
 * as WSStateException; the service's own AgentContainerException and AgentServerStateException come
 * through as they are.
 */
public class RemoteAgentServiceProxy {

    /**
     * The service the JobServer's web server offers to agents and external JVMs: the agent
     * service's relays, plus the release of a one-at-a-time job that finished on an agent.
     */
    public interface NodeRelayService extends AgentServerService {

        /**
         * The one-at-a-time job finished its run on the agent: the JobServer drops it from its
         * one-at-a-time cache and posts the job's next waiting run.
         */
        public void relayNodeOneAtTime(String nodeName, long jobId, long partitionId);
    }

    private static RemoteAgentServiceProxy _oSelf = null;

    private RemoteAgentServiceProxy() {
    }

    public static synchronized RemoteAgentServiceProxy getInstance() {
        if (_oSelf == null) {
            _oSelf = new RemoteAgentServiceProxy();
        }
        return _oSelf;
    }

    /**
     * The agent's figures for one partition: {current run size, max pool size, agent partition
     * active, server id, message id, agent active}.
     */
    public long[] checkAgentPartitionStats(String stHost, long lPartitionId)
    throws WSStateException, AgentContainerException {
        AgentServerService oService = agentService(stHost);
        try {
            return oService.checkAgentPartitionStats(lPartitionId);
        } catch (RuntimeException e) {
            throw failure(stHost, e);
        }
    }

    /**
     * Pings the agent's web service before a job is sent: its answer, or -1 when it does not
     * answer.
     */
    public int relayJobPingAgentWebServer(String stHost) {
        try {
            return agentService(stHost).relayJobPingAgentWebServer();
        } catch (WSStateException e) {
            return -1;
        } catch (RuntimeException e) {
            return -1;
        }
    }

    /**
     * Hands a queued run to the agent; returns the agent's answer (7 values, the first the
     * result code).
     */
    public long[] relayJobToAgentServer(String stHost, WbState oWbState)
    throws WSStateException, AgentContainerException {
        AgentServerService oService = agentService(stHost);
        try {
            return oService.relayJobToAgentServer(oWbState);
        } catch (RuntimeException e) {
            throw failure(stHost, e);
        }
    }

    /**
     * The runs of one partition running on the agent.
     */
    public List<WbStateInfo> getRunningJobForAgentPartitionList(String stHost, long lPartitionId, long lNodeId)
    throws WSStateException, AgentContainerException, AgentServerStateException {
        AgentServerService oService = agentService(stHost);
        try {
            return oService.getRunningJobForAgentPartitionList(lPartitionId, lNodeId);
        } catch (RuntimeException e) {
            throw failure(stHost, e);
        }
    }

    /**
     * All runs running on the agent.
     */
    public List<WbStateInfo> getAllRunningJobFromAgentList(String stHost)
    throws WSStateException, AgentContainerException, AgentServerStateException {
        AgentServerService oService = agentService(stHost);
        try {
            return oService.getAllRunningJobFromAgentList();
        } catch (RuntimeException e) {
            throw failure(stHost, e);
        }
    }

    /**
     * Asks the agent to kill one of its runs, on behalf of the user.
     */
    public void killRunningJob(String stHost, long lRunId, String stUser)
    throws WSStateException, AgentContainerException, AgentServerStateException, ServerTxException {
        AgentServerService oService = agentService(stHost);
        try {
            oService.killRunningJob(lRunId, stUser);
        } catch (RuntimeException e) {
            throw failure(stHost, e);
        }
    }

    /**
     * The agent server's status as its web service reports it, or -1 when it does not answer.
     */
    public int getSimpleAgentServerStatus(String stHost) {
        try {
            return agentService(stHost).getSimpleAgentServerStatus();
        } catch (WSStateException e) {
            return -1;
        } catch (RuntimeException e) {
            return -1;
        }
    }

    /**
     * Runs a job on the JobServer for a tasklet that runs on this agent or external JVM (stHost
     * names this host); returns the new run's id.
     */
    public long relayNodeRunJob(String stHost, long lJobId, int iMode, Map<String, Object> oParams,
            Map<String, FileBufferWrapper> oFiles, Calendar oStart, Calendar oEnd)
    throws WorkflowContainerException {
        try {
            return containerService().relayNodeRunJob(stHost, lJobId, iMode, oParams, oFiles, oStart, oEnd);
        } catch (ServerTxException e) {
            throw new WorkflowContainerException("Internal Error: " + e.getMessage());
        } catch (ServerStateException e) {
            throw new WorkflowContainerException("Server not in proper state to run job");
        } catch (WSStateException e) {
            throw new WorkflowContainerException("Not able to reach the JobServer: " + e.getMessage());
        } catch (RuntimeException e) {
            throw new WorkflowContainerException("Not able to reach the JobServer: " + e);
        }
    }

    /**
     * Tells the JobServer that this run of a one-at-a-time job finished on this agent, so that
     * the job's next run may start.
     */
    public void relayNodeOneAtTime(WbState oWbState) throws WorkflowContainerException {
        try {
            containerService().relayNodeOneAtTime(ResourceFactory.getInstance().getHostName(),
                    oWbState.getId(), oWbState.getResourceGroup());
        } catch (WSStateException e) {
            throw new WorkflowContainerException("Not able to reach the JobServer: " + e.getMessage());
        } catch (RuntimeException e) {
            throw new WorkflowContainerException("Not able to reach the JobServer: " + e);
        }
    }

    /**
     * Tells the JobServer that a run of the partition ended on this agent, with the agent's
     * figures for the partition (as checkAgentPartitionStats answers them).
     */
    public void relayNodeJobCompleted(String stNodeName, long lPartitionId, long lRunId, long[] arStats)
    throws WorkflowContainerException {
        try {
            containerService().relayNodeJobCompleted(stNodeName, lPartitionId, lRunId, arStats);
        } catch (WSStateException e) {
            throw new WorkflowContainerException("Not able to reach the JobServer: " + e.getMessage());
        } catch (RuntimeException e) {
            throw new WorkflowContainerException("Not able to reach the JobServer: " + e);
        }
    }

    /**
     * Has the JobServer store a dependency rule's change that a tasklet on this agent or external
     * JVM made, and look again at the jobs it holds.
     */
    public void relayNodeOrJVMChangeDependRule(DepRuleModel oRule) throws WorkflowContainerException {
        try {
            containerService().relayNodeOrJVMChangeDependRule(oRule);
        } catch (WSStateException e) {
            throw new WorkflowContainerException("Not able to reach the JobServer: " + e.getMessage());
        } catch (RuntimeException e) {
            throw new WorkflowContainerException("Not able to reach the JobServer: " + e);
        }
    }

    private AgentServerService agentService(String stHost) throws WSStateException {
        String stUrl = ResourceFactory.getInstance().getNodeWebServerUrl(stHost);
        return (AgentServerService) createService(AgentServerService.class, stUrl);
    }

    private NodeRelayService containerService() throws WSStateException {
        ResourceFactory oRF = ResourceFactory.getInstance();
        String stUrl = oRF.getMainWebServerUrl(oRF.getCurrentSchedServer());
        return (NodeRelayService) createService(NodeRelayService.class, stUrl);
    }

    private Object createService(Class oInterface, String stUrl) throws WSStateException {
        HessianProxyFactory oFactory = new HessianProxyFactory();
        long lTimeoutMs = ResourceFactory.getInstance().getWebServiceTimeout() * 1000L;
        oFactory.setConnectTimeout(lTimeoutMs);
        oFactory.setReadTimeout(lTimeoutMs);
        try {
            return oFactory.create(oInterface, stUrl);
        } catch (MalformedURLException e) {
            throw new WSStateException("Bad web service address " + stUrl, e);
        }
    }

    private static WSStateException failure(String stHost, RuntimeException e) {
        return new WSStateException("Agent web service on " + stHost + " did not answer: " + e, e);
    }
}
