package dranovel.jobserver.core.flow;

import java.util.HashSet;
import java.util.Set;

import dranovel.jobserver.server.NodeServerContainer;
import dranovel.jobserver.util.ResourceFactory;

/**
 * The partition manager of an agent node: it runs, in this node's JVM, the runs the master sends
 * to the node for one partition. Its queue is a NodeQueue, which registers each run here
 * (addRemoteNodeJobToAgent) before queuing it; the registration is given back when the run leaves
 * the manager (removeRemoteNodeJobToAgent, through WbManager.removeWb).
 * <p>
 * Start as any manager: new NodeWbManager(...) (which sets it up), start(new NodeQueue(manager)).
 * When a run leaves, the agent container reports it to the JobServer (NodeServerContainer).
 */
public class NodeWbManager extends WbManager {

    /** Returned by addRemoteNodeJobToAgent when the run is taken. */
    public static final int AGENT_JOB_TAKEN = 1;
    /** Returned by addRemoteNodeJobToAgent when the node's partition is full. */
    public static final int AGENT_JOB_FULL = -1;
    /** Returned by addRemoteNodeJobToAgent when the node's partition is frozen. */
    public static final int AGENT_JOB_FROZEN = -2;

    private long _lNodeID = -1L;
    /** The runs registered with this node and not ended yet. */
    private Set<Long> _hsAgentRuns = new HashSet<Long>();

    public NodeWbManager(String stGrpName, long lGrpId, int iMaxSize, boolean bFrozen, long lNodeID) {
        super(stGrpName, lGrpId, iMaxSize, iMaxSize, bFrozen, false);
        _lNodeID = lNodeID;
        setup();
    }

    /** The runs registered with this node and not ended yet, queued ones included. */
    public synchronized int getAgentRunSize() {
        return _hsAgentRuns.size();
    }

    public long getNodeID() {
        return _lNodeID;
    }

    /**
     * Registers a run sent by the master: AGENT_JOB_TAKEN, or AGENT_JOB_FROZEN / AGENT_JOB_FULL when
     * the node's partition does not take it.
     */
    public synchronized int addRemoteNodeJobToAgent(WbState oState) {
        if (isFrozen() || isFrozenLocal())
            return AGENT_JOB_FROZEN;
        if (_hsAgentRuns.size() >= getMaxLocalSizeNonCalc())
            return AGENT_JOB_FULL;
        _hsAgentRuns.add(Long.valueOf(oState.getRunId()));
        return AGENT_JOB_TAKEN;
    }

    /** Records this node as the one running the run, on the run and on its log row. */
    public void updateNodeName(WbState oState) throws InternalJobFailureException {
        String stNodeName = ResourceFactory.getInstance().getNodeName();
        oState.setNodeName(stNodeName);
        _oCountMonitor.updateNodeName(oState.getId(), oState.getRunId(), oState.getResourceGroup(), _lNodeID,
            stNodeName);
    }

    /** Gives back the registration of a run that ended or was refused; null (an unknown run) is ignored. */
    @Override
    protected void removeRemoteNodeJobToAgent(WbState oState) {
        if (oState == null)
            return;
        synchronized (this) {
            _hsAgentRuns.remove(Long.valueOf(oState.getRunId()));
        }
        NodeServerContainer.getInstance().relayJobCompleted(this, oState.getRunId());
    }
}
