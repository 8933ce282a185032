package dranovel.jobserver.webapp.sys;

import java.util.Map;

import dranovel.common.db.DbConnection;
import dranovel.jobserver.access.RemoteAppResourceProxy;
import dranovel.jobserver.core.flow.NodeEngineStatusTable;
import dranovel.jobserver.util.ScanThread;
import dranovel.wgf.base.WebLog;

/**
 * Ends the runs stranded on agents that went down (singleton): every iScanSeconds it looks for
 * agents with an open engine run whose heartbeat is older than iTimeoutSeconds, and cleans them
 * up: their engine run is closed and their job and tasklet runs are ended.
 */
public class DetectDownNodesJobsThread extends ScanThread {

    private static DetectDownNodesJobsThread _oSelf = null;

    private final int _iTimeoutSeconds;

    private DetectDownNodesJobsThread(int iScanSeconds, int iTimeoutSeconds) {
        super("DetectDownNodesJobsThread", iScanSeconds * 1000L);
        _iTimeoutSeconds = iTimeoutSeconds;
    }

    public static synchronized void initInstance(int iScanSeconds, int iTimeoutSeconds) {
        _oSelf = new DetectDownNodesJobsThread(iScanSeconds, iTimeoutSeconds);
    }

    public static DetectDownNodesJobsThread getInstance() {
        return _oSelf;
    }

    protected void scanOnce() {
        DbConnection oCon = null;
        try {
            oCon = RemoteAppResourceProxy.getInstance().getDbConnection();
            NodeEngineStatusTable oTable = new NodeEngineStatusTable();
            Map<Long, String> oAgents = oTable.findDownAgents(oCon, _iTimeoutSeconds);
            if (!oAgents.isEmpty()) {
                oTable.findDownAgentsJobsAndCleanup(oCon, oAgents, _iTimeoutSeconds);
                for (Map.Entry<Long, String> oAgent : oAgents.entrySet()) {
                    WebLog.getInstance().logWarn("Agent " + oAgent.getValue() + " (node " + oAgent.getKey() + ") is down: its runs were ended");
                }
            }
        } catch (Exception e) {
            WebLog.getInstance().logError("Problem detecting the jobs of down agents", e);
        } finally {
            if (oCon != null) {
                oCon.close();
            }
        }
    }
}
