/*
 * Declares the operations callers use on an agent server: reading, setting, suspending and
 * activating its status, managing partition servers addressed by a long id, relaying jobs and job
 * results between nodes, listing or killing running jobs, and passing on dependency rules. Most
 * state-changing calls report an int result. Listing calls return AgentInfo or WbStateInfo lists
 * and declare AgentContainerException or AgentServerStateException.
 */
package dranovel.jobserver.access;

import java.util.Calendar;
import java.util.List;
import java.util.Map;

import dranovel.jobserver.core.flow.AgentInfo;
import dranovel.jobserver.core.flow.WbState;
import dranovel.jobserver.core.flow.WbStateInfo;
import dranovel.jobserver.core.flow.dba.DepRuleModel;
import dranovel.jobserver.util.FileBufferWrapper;

public interface AgentServerService {

    public int setAgentServerStatus(int status);

    public int getAgentServerStatus();

    public int suspendAgentServerState();

    public int activateAgentServerState();

    /**
     * Stats come back as a plain int array with no named slots, so callers depend on the position
     * of each value.
     */
    public int[] getAgentServerStats() throws AgentContainerException, AgentServerStateException;

    public int updateAgentWebServerState(long agentWebServerId, boolean bDelegate, int newStatus, String expectedStateValues);

    public void triggerNodeContainerStartup();

    public int activateAgentPartitionServerState(long agentPartitionServerId);

    public int suspendAgentPartitionServerState(long agentPartitionServerId);

    public int updateAgentPartitionServerSize(long agentPartitionServerId, int updatedPartitionSize);

    /**
     * The last parameter is just named b. The from-prefixed arguments carry the name, the two long
     * ids, the description and the size for the partition server being created.
     */
    public int createAgentPartitionServer(String fromPssIdName, long fromStartId, long fromEndId, String fromDescription, int fromPartitionSize, boolean b);

    public int deleteAgentPartitionServer(final long agentPartitionServerId) throws AgentServerStateException, AgentContainerException;

    public List<AgentInfo> getAgentPartitionInfoListServer() throws AgentContainerException, AgentServerStateException;

    public AgentInfo getAgentPartitionInfoServer(long agentPartitionServerId) throws AgentContainerException, AgentServerStateException;

    public long[] checkAgentPartitionStats(long agentPartitionServerId) throws AgentContainerException;

    public int relayJobPingAgentWebServer();

    public long[] relayJobToAgentServer(WbState wbState) throws AgentContainerException;

    public void relayNodeJobCompleted(String nodeName, long partitionId, long jobState, long[] res);

    public List<WbStateInfo> getRunningJobForAgentPartitionList(long agentPartitionServerId, long fromId) throws AgentContainerException, AgentServerStateException;

    public List<WbStateInfo> getAllRunningJobFromAgentList() throws AgentContainerException, AgentServerStateException;

    public void killRunningJob(long jobStateId, String user) throws AgentContainerException, AgentServerStateException, ServerTxException;

    public int getSimpleAgentServerStatus();

    /**
     * This is the only call that takes file contents: FileBufferWrapper values keyed by String,
     * next to the plain metadata map, plus a scheduled start and end Calendar. It returns a long
     * and may throw ServerTxException or ServerStateException.
     */
    public long relayNodeRunJob(String nodeName, long fromWbId, int fromJobNodeId, Map<String, Object> metaData, Map<String, FileBufferWrapper> fileMetaData, Calendar fromScheduledCalendar, Calendar scheduledEndTime) throws ServerTxException, ServerStateException;

    public void relayNodeOrJVMChangeDependRule(DepRuleModel fromRule);

    public boolean killAgentContainer();
}
