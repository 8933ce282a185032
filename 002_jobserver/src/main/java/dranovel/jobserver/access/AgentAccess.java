package dranovel.jobserver.access;

import java.rmi.RemoteException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import dranovel.common.db.DbConnection;
import dranovel.jobserver.core.flow.AgentInfo;
import dranovel.jobserver.core.flow.NodeWbMgrDetail;
import dranovel.jobserver.core.flow.PersNodeManager;
import dranovel.jobserver.server.EJServerInf;
import dranovel.jobserver.util.Schema;

/**
 * Client-side access to the agents (nodes): their partition links from the database, their state
 * from the running JobServer, and their own web services. Like the other access classes, each call
 * opens its own connection and closes it again.
 */
public class AgentAccess {

    public AgentAccess() {
    }

    /**
     * The agents linked to the partition, as the database holds them.
     */
    public List<AgentInfo> getAgentInfoForPartitionDB(long lPartitionId) throws ServerTxException {
        DbConnection oCon = null;
        try {
            oCon = RemoteAppResourceProxy.getInstance().getDbConnection();
            return new PersNodeManager().getAgentInfoListByPartition(oCon, lPartitionId);
        } catch (SQLException e) {
            throw new ServerTxException(e);
        } finally {
            if (oCon != null) {
                oCon.close();
            }
        }
    }

    /**
     * The agents the running JobServer uses for the partition, with their current sizes.
     */
    public List<AgentInfo> getAgentInfoUsedByPartitionList(long lPartitionId) throws ServerTxException {
        try {
            EJServerInf oServer = RemoteAppResourceProxy.getInstance().getEJServerInf();
            return oServer.getNodeAgentInfo(lPartitionId);
        } catch (RemoteException e) {
            RemoteAppResourceProxy.getInstance().flagEJServerInfReset();
            throw new ServerTxException(e);
        } catch (ServerStateException e) {
            throw new ServerTxException(e);
        } catch (ContainerException e) {
            throw new ServerTxException(e);
        }
    }

    /**
     * Asks the agent to kill one of its runs on behalf of the user.
     */
    public void killRunningJob(String stAgentHost, long lRunId, String stUser)
    throws ServerTxException, WSStateException, AgentContainerException, AgentServerStateException {
        RemoteAgentServiceProxy.getInstance().killRunningJob(stAgentHost, lRunId, stUser);
    }

    /**
     * The agent server's status; negative when it does not answer.
     */
    public int getSimpleAgentServerRunStatus(String stAgentHost) {
        return RemoteAgentServiceProxy.getInstance().getSimpleAgentServerStatus(stAgentHost);
    }

    /**
     * Every agent of the node table, by host name; bSkipDeleted leaves out the agents slated for
     * deletion (bdeleteflag other than 2).
     */
    public List<NodeWbMgrDetail> getAgentAllRO(boolean bSkipDeleted) throws ServerTxException {
        DbConnection oCon = null;
        PreparedStatement oStmt = null;
        try {
            oCon = RemoteAppResourceProxy.getInstance().getDbConnection();
            String stSql = "SELECT idnode, sthostname FROM " + Schema.NODE;
            if (bSkipDeleted) {
                stSql += " WHERE COALESCE(bdeleteflag,2)=?";
            }
            oStmt = oCon.getJdbcConnection().prepareStatement(stSql + " ORDER BY sthostname, idnode");
            if (bSkipDeleted) {
                oStmt.setInt(1, 2);
            }
            ResultSet oRs = oStmt.executeQuery();
            List<NodeWbMgrDetail> oList = new ArrayList<NodeWbMgrDetail>();
            while (oRs.next()) {
                oList.add(new NodeWbMgrDetail(oRs.getLong(1), oRs.getString(2)));
            }
            return oList;
        } catch (SQLException e) {
            throw new ServerTxException(e);
        } finally {
            try {
                if (oStmt != null) {
                    oStmt.close();
                }
            } catch (SQLException e) {
                // the statement goes with its connection
            }
            if (oCon != null) {
                oCon.close();
            }
        }
    }
}
