package dranovel.jobserver.core.flow;

import java.io.Serializable;

/**
 * What is known of one agent (node) in one partition: its sizes, whether it responds and whether
 * the master may use it. Built from the running partition (WbManager, node id -1, or -77 for the
 * local pseudo-agent) or from the node tables (PersNodeManager). Crosses RMI.
 */
public class AgentInfo implements Serializable
{
    private static final long serialVersionUID = 1L;

    private long _lNodeID = -1L;
    private long _lPartitionID = -1L;
    private int _iMaxSize = 0;
    private int _iCurrentRunningSize = 0;
    private boolean _bFrozenAgentPartitionRel = false;
    private boolean _bResponding = false;
    private boolean _bActiveAgent = true;
    private String _stHostname = null;
    private String _stPartitionName = null;

    public AgentInfo(long lNodeID, long lPartitionID, int iMaxSize, int iCurrentRunningSize,
                     boolean bFrozenAgentPartitionRel)
    {
        _lNodeID = lNodeID;
        _lPartitionID = lPartitionID;
        _iMaxSize = iMaxSize;
        _iCurrentRunningSize = iCurrentRunningSize;
        _bFrozenAgentPartitionRel = bFrozenAgentPartitionRel;
    }

    public long getNodeID()
    {
        return _lNodeID;
    }

    public long getPartitionID()
    {
        return _lPartitionID;
    }

    public int getMaxSize()
    {
        return _iMaxSize;
    }

    public int getCurrentRunningSize()
    {
        return _iCurrentRunningSize;
    }

    /**
     * True when the agent is frozen for this partition.
     */
    public boolean isFrozenAgentPartitionRel()
    {
        return _bFrozenAgentPartitionRel;
    }

    public void setFrozenAgentPartitionRel(boolean bFrozen)
    {
        _bFrozenAgentPartitionRel = bFrozen;
    }

    public boolean isResponding()
    {
        return _bResponding;
    }

    public void setResponding(boolean bResponding)
    {
        _bResponding = bResponding;
    }

    /**
     * True when the agent itself is enabled (for every partition).
     */
    public boolean isActiveAgent()
    {
        return _bActiveAgent;
    }

    public void setActiveAgent(boolean bActive)
    {
        _bActiveAgent = bActive;
    }

    /**
     * True when the master may send jobs of this partition to the agent: the agent is enabled and
     * not frozen for the partition.
     */
    public boolean isMasterActive()
    {
        return _bActiveAgent && !_bFrozenAgentPartitionRel;
    }

    public String getHostname()
    {
        return _stHostname;
    }

    public void setHostname(String stHostname)
    {
        _stHostname = stHostname;
    }

    public String getPartitionName()
    {
        return _stPartitionName;
    }

    public void setPartitionName(String stPartitionName)
    {
        _stPartitionName = stPartitionName;
    }
}
