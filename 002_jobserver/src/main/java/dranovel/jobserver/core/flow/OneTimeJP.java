package dranovel.jobserver.core.flow;

import dranovel.common.db.DbConnection;
import dranovel.jobserver.core.flow.dba.BlobUtil;
import dranovel.jobserver.core.log.SysLog;
import dranovel.jobserver.util.ResourceFactory;

/**
 * A one-time partition: runs a single job run outside the configured partitions (partition id
 * StatusTable.ONETIME_JP), on its own thread, and takes itself out of WbMaster's one-time list
 * when the run has ended.
 */
class OneTimeJP extends WbManager {

    private WbState _oWbState = null;

    OneTimeJP(WbState oWbState) {
        super("OneTimeJP_" + oWbState.getRunId(), StatusTable.ONETIME_JP, 1, 1, false, false);
        _oWbState = oWbState;
        _oWbState.setIsOneTimeJP(true);
        setup();
    }

    WbState getWbState() {
        return _oWbState;
    }

    /** Starts the run on the thread "OneTimeJP_<run id>". */
    void go() {
        _oThread = new Thread(this, "OneTimeJP_" + _oWbState.getRunId());
        _oThread.start();
    }

    /**
     * Logs the run as started, runs it on its RawRunThread and waits for its end; then the
     * partition closes and leaves the one-time list.
     */
    @Override
    public void run() {
        DbConnection oConn = null;
        try {
            if (ResourceFactory.getInstance().isClientOnPrimarySchedServer())
                _oWbState.setNodeID(-1L);
            else
                _oWbState.setNodeID(-2L);
            oConn = ResourceFactory.getInstance().getPool().getDbConnection();
            _oStatusTable.scheduledDirectToJP(_oWbState, oConn);
            if (!oConn.getJdbcConnection().getAutoCommit())
                oConn.getJdbcConnection().commit();
            oConn.close();
            oConn = null;
            BlobUtil.writeJobRunWbState(_oWbState);

            RawRunThread oRunThread = _oCountMonitor.createLocalRun(_oWbState, createWbThread(_oWbState));
            oRunThread.go();
            oRunThread.join();
        } catch (Exception e) {
            if (SysLog.getInstance() != null)
                SysLog.getInstance().logError("One-time run " + _oWbState.getRunId() + " failed", e);
        } finally {
            if (oConn != null)
                oConn.close();
            _oCountMonitor.close();
            WbMaster.getInstance().exitOneTime(this);
        }
    }
}
