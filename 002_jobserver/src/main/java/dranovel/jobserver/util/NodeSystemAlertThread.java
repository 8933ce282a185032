/*
 * Each round first reads the host names through findAgentHosts, which uses its own connection and
 * closes it before any agent is probed. Every host is then asked for its status. _oDownHosts
 * remembers the hosts that are currently silent, so each outage causes one mail and one warning.
 * Recovery is only logged.
 */
package dranovel.jobserver.util;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import dranovel.common.db.DbConnection;
import dranovel.jobserver.access.AgentAccess;
import dranovel.jobserver.access.RemoteAppResourceProxy;
import dranovel.jobserver.core.flow.PersNodeManager;
import dranovel.wgf.base.WebLog;

/**
 * Watches the agents: every iMinutes it asks each enabled agent (not flagged for deletion) for its
 * server status, and sends one system alert e-mail when an agent stops answering; its next answer
 * ends that agent's outage.
 */
public class NodeSystemAlertThread extends ScanThread
{
    /**
     * The set is keyed by host name, so two enabled nodes on the same host share one entry and
     * cause a single alert.
     */
    private final Set<String> _oDownHosts = new HashSet<String>();

    public NodeSystemAlertThread(int iMinutes)
    {
        // iMinutes is widened to long milliseconds, so 10 minutes becomes 600000.
        super("NodeSystemAlertThread", iMinutes * 60000L);
    }

    protected void scanOnce()
    {
        try
        {
            for (String stHost : findAgentHosts())
            {
                boolean bAnswers = new AgentAccess().getSimpleAgentServerRunStatus(stHost) >= 0;
                // Set.add returns false when the host is already marked down, which suppresses a
                // repeat mail in later failing rounds.
                if (!bAnswers && _oDownHosts.add(stHost))
                {
                    MailAlertHelper.sendSystemEmailAlert("JobServer agent on " + stHost + " does not answer", null, true);
                    WebLog.getInstance().logWarn("JobServer agent on " + stHost + " does not answer");
                }
                else if (bAnswers && _oDownHosts.remove(stHost))
                {
                    // This branch is reached only when remove found the host, so recovery is
                    // logged once and sends no mail.
                    WebLog.getInstance().logMsg("JobServer agent on " + stHost + " answers again");
                }
            }
        }
        catch (Exception e)
        {
            // Any failure, whether reading the hosts or probing one, ends the round; the set keeps
            // its contents for the next round.
            WebLog.getInstance().logError("Problem checking the agents", e);
        }
    }

    private List<String> findAgentHosts() throws Exception
    {
        List<String> oHosts = new ArrayList<String>();
        DbConnection oCon = RemoteAppResourceProxy.getInstance().getDbConnection();
        try
        {
            PreparedStatement oStmt = oCon.getJdbcConnection().prepareStatement("SELECT sthostname FROM " + Schema.NODE
                    + " WHERE benabled=? AND COALESCE(bdeleteflag,2)=? ORDER BY idnode");
            oStmt.setInt(1, PersNodeManager.AGENT_ENABLED);
            oStmt.setInt(2, 2);
            ResultSet oRs = oStmt.executeQuery();
            while (oRs.next())
                oHosts.add(oRs.getString(1));
            oStmt.close();
        }
        finally
        {
            oCon.close();
        }
        return oHosts;
    }
}
