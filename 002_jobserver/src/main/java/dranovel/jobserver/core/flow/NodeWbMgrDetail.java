package dranovel.jobserver.core.flow;

import java.io.Serializable;

/**
 * One agent (node) as the node table lists it: its id and host name.
 */
public class NodeWbMgrDetail implements Serializable
{
    private static final long serialVersionUID = 1L;

    private long _lNodeID = -1L;
    private String _stHostname = null;

    public NodeWbMgrDetail(long lNodeID, String stHostname)
    {
        _lNodeID = lNodeID;
        _stHostname = stHostname;
    }

    public long getNodeID()
    {
        return _lNodeID;
    }

    public String getHostname()
    {
        return _stHostname;
    }
}
