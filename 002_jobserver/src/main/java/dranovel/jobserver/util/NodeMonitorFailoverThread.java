/*
 * Each round takes one database connection, reads the enabled agents that are not flagged as
 * deleted, and asks every agent for its status through AgentAccess. It then changes partition
 * freezes only when an agent's state differs from what _oFrozenHere records. The map is the only
 * memory of which partitions this thread froze, and the same map is used to undo those freezes.
 * The connection is closed in the finally block whether or not the round fails.
 */
package dranovel.jobserver.util;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import dranovel.common.db.DbConnection;
import dranovel.jobserver.access.AgentAccess;
import dranovel.jobserver.access.RemoteAppResourceProxy;
import dranovel.jobserver.core.flow.PersNodeManager;
import dranovel.jobserver.core.flow.PersWbMaster;
import dranovel.wgf.base.WebLog;

/**
 * Moves work off agents that stop answering (singleton): every iMinutes it asks each enabled agent
 * for its server status; an agent that does not answer is frozen in the partitions where it was
 * thawed, so queued jobs go to the other agents, and once it answers again exactly those
 * partitions are thawed. Freezes made by an administrator are never lifted here.
 */
public class NodeMonitorFailoverThread extends ScanThread
{
    private static NodeMonitorFailoverThread _oSelf = null;

    /** Agents frozen here, by node id, with the partitions frozen. */
    private final Map<Long, List<Long>> _oFrozenHere = new HashMap<Long, List<Long>>();

    private NodeMonitorFailoverThread(int iMinutes)
    {
        // iMinutes is widened to long before the multiply, so the interval is in milliseconds
        // without int overflow; for example, 5 minutes gives 300000.
        super("NodeMonitorFailoverThread", iMinutes * 60000L);
    }

    /**
     * Each call builds a new instance but does not start its thread; the caller must start it
     * through getInstance().
     */
    public static synchronized void initInstance(int iMinutes)
    {
        _oSelf = new NodeMonitorFailoverThread(iMinutes);
    }

    public static NodeMonitorFailoverThread getInstance()
    {
        return _oSelf;
    }

    protected void scanOnce()
    {
        DbConnection oCon = null;
        try
        {
            oCon = RemoteAppResourceProxy.getInstance().getDbConnection();
            // COALESCE maps a null delete flag to 2, so rows with no flag are treated like rows
            // whose flag is 2.
            PreparedStatement oStmt = oCon.getJdbcConnection().prepareStatement("SELECT idnode, sthostname FROM " + Schema.NODE
                    + " WHERE benabled=? AND COALESCE(bdeleteflag,2)=? ORDER BY idnode");
            oStmt.setInt(1, PersNodeManager.AGENT_ENABLED);
            oStmt.setInt(2, 2);
            ResultSet oRs = oStmt.executeQuery();
            // The rows are copied into a map so the statement can be closed before any agent is
            // probed; because it is a HashMap, agents are probed in no fixed order, regardless of
            // the ORDER BY.
            Map<Long, String> oAgents = new HashMap<Long, String>();
            while (oRs.next())
                oAgents.put(Long.valueOf(oRs.getLong(1)), oRs.getString(2));
            oStmt.close();
            for (Map.Entry<Long, String> oAgent : oAgents.entrySet())
            {
                // A status of 0 or more counts as an answer, and a negative status counts as no
                // answer.
                boolean bAnswers = new AgentAccess().getSimpleAgentServerRunStatus(oAgent.getValue()) >= 0;
                // The containsKey test freezes an agent only once per outage; later failing rounds
                // skip it until it answers again.
                if (!bAnswers && !_oFrozenHere.containsKey(oAgent.getKey()))
                {
                    // The stored list can be empty when the agent had no thawed partitions; the
                    // agent is still recorded, and its later thaw updates nothing.
                    _oFrozenHere.put(oAgent.getKey(), freeze(oCon, oAgent.getKey().longValue()));
                    WebLog.getInstance().logWarn("Agent " + oAgent.getValue() + " does not answer: frozen in its partitions");
                }
                else if (bAnswers && _oFrozenHere.containsKey(oAgent.getKey()))
                {
                    // remove both returns the recorded partitions and clears the record, so the
                    // next outage starts fresh.
                    thaw(oCon, oAgent.getKey().longValue(), _oFrozenHere.remove(oAgent.getKey()));
                    WebLog.getInstance().logMsg("Agent " + oAgent.getValue() + " answers again: thawed in its partitions");
                }
            }
        }
        catch (Exception e)
        {
            // A failure ends the round, so agents not yet probed wait for the next round; changes
            // already made in this round and recorded in the map stay.
            WebLog.getInstance().logError("Problem in the agent failover check", e);
        }
        finally
        {
            if (oCon != null)
                oCon.close();
        }
    }

    /** Freezes the agent where it is thawed; returns those partitions. */
    private List<Long> freeze(DbConnection oCon, long lNodeId) throws Exception
    {
        List<Long> oParts = new ArrayList<Long>();
        // Only partitions that are currently thawed are collected, so partitions frozen for any
        // other reason never enter the list and are never thawed by this thread.
        PreparedStatement oStmt = oCon.getJdbcConnection().prepareStatement("SELECT idpartition FROM " + Schema.NODE_PART_REL
                + " WHERE idnode=? AND ifreeze=?");
        oStmt.setLong(1, lNodeId);
        oStmt.setInt(2, PersWbMaster.THAW);
        ResultSet oRs = oStmt.executeQuery();
        while (oRs.next())
            oParts.add(Long.valueOf(oRs.getLong(1)));
        oStmt.close();
        setFreeze(oCon, lNodeId, oParts, PersWbMaster.FROZEN);
        return oParts;
    }

    private void thaw(DbConnection oCon, long lNodeId, List<Long> oParts) throws Exception
    {
        setFreeze(oCon, lNodeId, oParts, PersWbMaster.THAW);
    }

    private void setFreeze(DbConnection oCon, long lNodeId, List<Long> oParts, int iFreeze) throws Exception
    {
        // One prepared statement is reused for every partition, and an empty list executes no
        // update.
        PreparedStatement oStmt = oCon.getJdbcConnection().prepareStatement("UPDATE " + Schema.NODE_PART_REL
                + " SET ifreeze=? WHERE idnode=? AND idpartition=?");
        for (Long lPart : oParts)
        {
            oStmt.setInt(1, iFreeze);
            oStmt.setLong(2, lNodeId);
            oStmt.setLong(3, lPart.longValue());
            oStmt.executeUpdate();
        }
        oStmt.close();
    }
}
