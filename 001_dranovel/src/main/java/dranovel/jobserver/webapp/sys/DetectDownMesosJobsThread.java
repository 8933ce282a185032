package dranovel.jobserver.webapp.sys;

import dranovel.common.db.DbConnection;
import dranovel.jobserver.access.RemoteAppResourceProxy;
import dranovel.jobserver.core.flow.StatusTable;
import dranovel.wgf.base.WebLog;

/**
 * Ends lost Mesos runs (singleton): every iScanSeconds the Mesos runs still starting or processing
 * whose last heartbeat is older than iTimeoutSeconds are ended as lost.
 */
public class DetectDownMesosJobsThread extends Thread {

    private static DetectDownMesosJobsThread _oSelf = null;

    private final long _lScanMillis;
    private final int _iTimeoutSeconds;

    private DetectDownMesosJobsThread(int iScanSeconds, int iTimeoutSeconds) {
        super("DetectDownMesosJobsThread");
        _lScanMillis = iScanSeconds * 1000L;
        _iTimeoutSeconds = iTimeoutSeconds;
        setDaemon(true);
    }

    public static synchronized void initInstance(int iScanSeconds, int iTimeoutSeconds) {
        _oSelf = new DetectDownMesosJobsThread(iScanSeconds, iTimeoutSeconds);
    }

    public static DetectDownMesosJobsThread getInstance() {
        return _oSelf;
    }

    public void run() {
        while (true) {
            try {
                Thread.sleep(_lScanMillis);
            } catch (InterruptedException e) {
                return;
            }
            DbConnection oCon = null;
            try {
                oCon = RemoteAppResourceProxy.getInstance().getDbConnection();
                new StatusTable().cleanUpMesosNoHeartbeatJobRuns(oCon, _iTimeoutSeconds);
            } catch (Exception e) {
                WebLog.getInstance().logError("Problem detecting lost Mesos runs", e);
            } finally {
                if (oCon != null) {
                    oCon.close();
                }
            }
        }
    }
}
