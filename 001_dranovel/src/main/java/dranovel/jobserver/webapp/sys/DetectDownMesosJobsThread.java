/*
 * Keeps a single periodic scan that ends Mesos runs whose heartbeat has gone stale. initInstance
 * builds the instance from scan and timeout seconds and hands the scan period to ScanThread. Each
 * scanOnce pass borrows a database connection, has StatusTable end the runs with no heartbeat
 * within the timeout, and closes the connection even when the pass fails.
 */
package dranovel.jobserver.webapp.sys;

import dranovel.common.db.DbConnection;
import dranovel.jobserver.access.RemoteAppResourceProxy;
import dranovel.jobserver.core.flow.StatusTable;
import dranovel.jobserver.util.ScanThread;
import dranovel.wgf.base.WebLog;

/**
 * Ends lost Mesos runs (singleton): every iScanSeconds the Mesos runs still starting or processing
 * whose last heartbeat is older than iTimeoutSeconds are ended as lost.
 */
public class DetectDownMesosJobsThread extends ScanThread {

    private static DetectDownMesosJobsThread _oSelf = null;

    private final int _iTimeoutSeconds;

    private DetectDownMesosJobsThread(int iScanSeconds, int iTimeoutSeconds) {
        // Seconds become milliseconds as a long, so 60 gives 60000 and a large period cannot
        // overflow int.
        super("DetectDownMesosJobsThread", iScanSeconds * 1000L);
        _iTimeoutSeconds = iTimeoutSeconds;
    }

    public static synchronized void initInstance(int iScanSeconds, int iTimeoutSeconds) {
        // A second call replaces the instance, and getInstance answers null until the first call.
        _oSelf = new DetectDownMesosJobsThread(iScanSeconds, iTimeoutSeconds);
    }

    public static DetectDownMesosJobsThread getInstance() {
        return _oSelf;
    }

    protected void scanOnce() {
        DbConnection oCon = null;
        try {
            oCon = RemoteAppResourceProxy.getInstance().getDbConnection();
            new StatusTable().cleanUpMesosNoHeartbeatJobRuns(oCon, _iTimeoutSeconds);
        } catch (Exception e) {
            // The failure is only logged here, so no exception leaves scanOnce.
            WebLog.getInstance().logError("Problem detecting lost Mesos runs", e);
        } finally {
            if (oCon != null) {
                oCon.close();
            }
        }
    }
}
