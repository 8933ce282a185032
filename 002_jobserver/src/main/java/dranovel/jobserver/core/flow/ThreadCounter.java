package dranovel.jobserver.core.flow;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import dranovel.common.db.DbConnection;
import dranovel.common.util.Debug;
import dranovel.jobserver.core.log.SysLog;
import dranovel.jobserver.core.view.OpStatusModel;
import dranovel.jobserver.util.MailAlertHelper;
import dranovel.jobserver.util.ResourceFactory;

/**
 * The pool accounting of one partition (one per WbManager, made by WbManager.setup()). It also is
 * the monitor the manager, the send threads and the pushes synchronize on.
 * <p>
 * Sizes: the local maximum is what this server runs itself (0 while the local share is frozen);
 * the effective maximum is the local maximum plus the maximum of every responding, active node,
 * capped by the partition's possible maximum. The used size is the local runs plus the runs the
 * nodes report (pending sends included).
 * <p>
 * A local run gets its JobJumpStarter and RawRunThread here; its end (decPoolSize...) writes the
 * run's exit to the job-run log, gives the slot back and wakes whoever waits for one. Error and
 * warning flags that tasklets raise while they run are written by a writer thread of this counter.
 */
public class ThreadCounter implements ThreadCountUpdateManager {

    /** How long a wait for a free slot lasts before the sizes are looked at again. */
    private static final long RECHECK_WAIT = 30000L;
    /** How long a closing partition waits for its local runs to end. */
    private static final long CLOSE_DRAIN_WAIT = 60000L;

    private WbManager _oWbManager = null;
    private int _iMaxEffPoolSize = 0;
    private int _iMaxLocalSize = 0;
    private int _iMaxPossibleSize = 0;
    private boolean _bFrozenLocal = false;
    private int _iLocalUsed = 0;
    private int _iLastUsedPoolSize = 0;
    private boolean _bClosed = false;
    /** The local runs holding a slot. */
    private Set<JobJumpStarter> _hsLocalRuns = new HashSet<JobJumpStarter>();

    private StatusTable _oStatusTable = new StatusTable();
    private OpStatusTable _oOpStatusTable = new OpStatusTable();

    private final LinkedList<FlagUpdate> _oFlagUpdates = new LinkedList<FlagUpdate>();
    private FlagWriter _oFlagWriter = null;
    private boolean _bFlagWriterStopped = false;

    public ThreadCounter(WbManager oWbManager, int iInitialEffMax, int iLocalMax, int iPossibleMax, boolean bFrozenLocal) {
        _oWbManager = oWbManager;
        _iMaxEffPoolSize = iInitialEffMax;
        _iMaxLocalSize = iLocalMax;
        _iMaxPossibleSize = iPossibleMax;
        _bFrozenLocal = bFrozenLocal;
    }

    // ------------------------------------------------------------------ sizes

    /** The local maximum in effect: 0 while the local share is frozen. */
    public synchronized int getMaxLocalSize() {
        return _bFrozenLocal ? 0 : _iMaxLocalSize;
    }

    /** The configured local maximum. */
    public synchronized int getMaxLocalSizeNonCalc() {
        return _iMaxLocalSize;
    }

    public synchronized int getLocalUsed() {
        return _iLocalUsed;
    }

    public synchronized int getUsedPoolSize() {
        return _iLocalUsed + nodeSizes()[1];
    }

    public synchronized int getMaxEffPoolSize() {
        refreshEffPoolSize();
        return _iMaxEffPoolSize;
    }

    public synchronized int getAvailableSize() {
        refreshEffPoolSize();
        return Math.max(0, _iMaxEffPoolSize - getUsedPoolSize());
    }

    public synchronized int getMaxPossiblePartitionSize() {
        return _iMaxPossibleSize;
    }

    /** What a Mesos partition can still take: the free slots of the pool. */
    public synchronized int getMesosPossibleCapaciltyAvail() {
        return getAvailableSize();
    }

    public synchronized void setMaxPossiblePartitionSize(int iSize) {
        _iMaxPossibleSize = iSize;
        notifyAll();
    }

    public synchronized void setMaxPoolSize(int iSize) {
        _iMaxEffPoolSize = iSize;
        notifyAll();
    }

    public synchronized void setMaxLocalSize(int iSize) {
        _iMaxLocalSize = iSize;
        notifyAll();
    }

    /**
     * Recalculates the effective maximum after the local share or a node changed; true when it
     * changed.
     */
    public synchronized boolean recalcMaxEffPoolSize() {
        _bFrozenLocal = _oWbManager.isFrozenLocal();
        boolean bChanged = refreshEffPoolSize();
        notifyAll();
        return bChanged;
    }

    /**
     * Recalculates after nodes reported their counts; true when the effective maximum or the used
     * size changed.
     */
    public synchronized boolean recalcOverallPoolSize() {
        boolean bChanged = recalcMaxEffPoolSize();
        int iUsed = getUsedPoolSize();
        if (iUsed != _iLastUsedPoolSize)
            bChanged = true;
        _iLastUsedPoolSize = iUsed;
        return bChanged;
    }

    private boolean refreshEffPoolSize() {
        int iEff = Math.min(getMaxLocalSize() + nodeSizes()[0], _iMaxPossibleSize);
        boolean bChanged = iEff != _iMaxEffPoolSize;
        _iMaxEffPoolSize = iEff;
        return bChanged;
    }

    /**
     * Over the responding nodes: [0] the maximum of the active ones, [1] the runs of all of them.
     */
    private int[] nodeSizes() {
        int[] arSizes = new int[2];
        Map<String, RemoteWbManagerStatus> oMap = _oWbManager.getRemoteWbManagerStatusMap();
        if (oMap == null)
            return arSizes;
        List<RemoteWbManagerStatus> oList;
        synchronized (oMap) {
            oList = new ArrayList<RemoteWbManagerStatus>(oMap.values());
        }
        for (RemoteWbManagerStatus oStatus : oList) {
            if (!oStatus.isNodeResponding())
                continue;
            if (oStatus.isActiveMaster())
                arSizes[0] += oStatus.getMaxSize();
            arSizes[1] += oStatus.getCurrentSize();
        }
        return arSizes;
    }

    // ------------------------------------------------------------------ taking a slot

    /**
     * Blocks the partition manager while the pool is full. Returns when a slot is free, when the
     * counter is closed or when the manager thread is interrupted; true when the pool is still full.
     */
    public synchronized boolean isMaxPoolSize() {
        try {
            while (!_bClosed) {
                refreshEffPoolSize();
                if (getUsedPoolSize() < _iMaxEffPoolSize)
                    return false;
                wait(RECHECK_WAIT);
            }
        } catch (InterruptedException e) {
            Debug.print_2("isMaxPoolSize: interrupted", this);
        }
        return getUsedPoolSize() >= _iMaxEffPoolSize;
    }

    /**
     * Takes a slot of the pool for the run, on this server or on a node. Returns the run's thread
     * (not started) when it runs here, or null when it was handed to a node's send thread.
     */
    public synchronized RawRunThread incPoolSize(WbState oState, DbConnection oConn)
        throws NoCapacityException, SQLException {
        if (_bClosed)
            throw new NoCapacityException("Partition " + _oWbManager.getResourceGroup() + " is closed");
        refreshEffPoolSize();
        if (getUsedPoolSize() >= _iMaxEffPoolSize)
            throw new NoCapacityException("Partition " + _oWbManager.getResourceGroup() + " is full");
        return processJobRemoteOrLocal(oState, _oWbManager.getRemoteWbManagerStatusMap(), oConn);
    }

    /**
     * Places the run on this server or on a node chosen at random among those with room (this
     * server taking part while its local share has room). oConn, when given, is used to log the
     * start of a run sent to a node. Returns the local run's thread, or null when it went to a node.
     */
    public synchronized RawRunThread processJobRemoteOrLocal(WbState oState,
        Map<String, RemoteWbManagerStatus> oMap, DbConnection oConn) throws NoCapacityException, SQLException {
        boolean bLocal = !_bFrozenLocal && _iLocalUsed < getMaxLocalSize();
        RemoteJobSendThread oSendThread = _oWbManager.getRemoteJobSendThread();
        int iWhere = 0;
        if (oMap != null && oSendThread != null)
            iWhere = RemoteNodeJobHandler.processJobRemoteOrLocal(oSendThread, oState, oMap, bLocal, oConn);
        else if (!bLocal)
            iWhere = 2;

        if (iWhere == 1) {
            // no local jump starter: the partition manager must not start a thread for it
            oState.setWbThread(null);
            return null;
        }
        if (iWhere == 2)
            throw new NoCapacityException("No room for job run " + oState.getRunId() + " in partition "
                + _oWbManager.getResourceGroup());
        return createLocalRun(oState, _oWbManager.createWbThread(oState));
    }

    /** Gives the run a local slot, run by the given jump starter on a new RawRunThread. */
    synchronized RawRunThread createLocalRun(WbState oState, JobJumpStarter oJumpStarter) {
        oJumpStarter.setWbState(oState);
        oState.setWbThread(oJumpStarter);
        RawRunThread oThread = new RawRunThread(_oWbManager.createNewThreadGroup(), oJumpStarter,
            "JobRun_" + oState.getRunId());
        oJumpStarter.setRawRunThread(oThread);
        _hsLocalRuns.add(oJumpStarter);
        _iLocalUsed++;
        return oThread;
    }

    /** Gives back the slot of a local run (once) and wakes the waiters. */
    private synchronized void releaseLocal(JobJumpStarter oJumpStarter) {
        if (_hsLocalRuns.remove(oJumpStarter))
            _iLocalUsed--;
        notifyAll();
    }

    // ------------------------------------------------------------------ ending a run

    public void decPoolSize(JobJumpStarter oJumpStarter, WbState oState, int iExitStatus, int iExitReason,
        String stFailMsg) throws InternalJobFailureException {
        decPoolSize(oJumpStarter, oState, iExitStatus, iExitReason, stFailMsg, null, null);
    }

    /**
     * The run ended: its exit is written to the job-run log, its slot given back, its
     * one-at-a-time lock released and its alerts sent (on failure, and to the user of a manual
     * run). Throws when the exit could not be written; the slot is given back all the same.
     */
    public void decPoolSize(JobJumpStarter oJumpStarter, WbState oState, int iExitStatus, int iExitReason,
        String stFailMsg, Integer oUserExitValue, String stUserExitMsg) throws InternalJobFailureException {
        long lRunId = oState.getRunId();
        SQLException oErr = null;
        DbConnection oConn = null;
        try {
            oConn = getConnection();
            _oStatusTable.jpExiting(oState, oConn, iExitStatus, iExitReason, stFailMsg, oUserExitValue, stUserExitMsg);
            commit(oConn);
        } catch (SQLException e) {
            oErr = e;
        } finally {
            if (oConn != null)
                oConn.close();
        }
        releaseLocal(oJumpStarter);
        _oWbManager.removeWb(lRunId);
        oState.oneAtTimeJobFinishCheck();

        if (iExitStatus == StatusTable.FAILURE)
            MailAlertHelper.sendJobEmailAlert(oState, "Job run " + lRunId + " failed"
                + (stFailMsg == null ? "" : ": " + stFailMsg), null);
        if (oState.getManualRunUserEmail() != null)
            MailAlertHelper.sendJobEmailAlertManualRunJobComplete(oState);

        if (oErr != null)
            throw new InternalJobFailureException("Not able to log the end of job run " + lRunId, oErr);
    }

    /**
     * The run ended in a way that is retried: it is closed with the given status (TERMINATED_RETRY)
     * and, unless its retry limit is reached, a new run of it is queued. The slot is given back.
     */
    public void decPoolSizeRetry(JobJumpStarter oJumpStarter, WbState oState, int iExitStatus, int iExitReason,
        String stFailMsg) throws InternalJobFailureException {
        long lRunId = oState.getRunId();
        Exception oErr = null;
        DbConnection oConn = null;
        try {
            oConn = getConnection();
            _oStatusTable.jpExiting(oState, oConn, iExitStatus, iExitReason, stFailMsg, null, null);
            _oOpStatusTable.exitTaskBlind(lRunId, oState.getId(), oConn, OpStatusTable.TERMINATED_RETRY,
                OpStatusTable.REASON_INTERNAL_ERROR, stFailMsg);
            commit(oConn);
        } catch (SQLException e) {
            oErr = e;
        }
        // the slot is free before the retry is pushed, so that the retry may take it at once
        releaseLocal(oJumpStarter);
        _oWbManager.removeWb(lRunId);
        try {
            if (oErr == null) {
                if (PersistentQueue.prepareRetry(oConn, oState)) {
                    // the retry gets its own jump starter when it leaves the queue
                    oState.setWbThread(null);
                    Queue.getInstance().push(oState, oConn, false);
                } else {
                    _oStatusTable.markJobRunAsNotRetry(oConn, lRunId);
                    commit(oConn);
                }
            }
        } catch (Exception e) {
            oErr = e;
        } finally {
            if (oConn != null)
                oConn.close();
        }
        if (oErr != null)
            throw new InternalJobFailureException("Not able to retry job run " + lRunId, oErr);
    }

    /** The run ended and already logged its own end (in its external JVM): the slot is given back. */
    public void decPoolSizeNoDatabaseLogging(JobJumpStarter oJumpStarter) {
        releaseLocal(oJumpStarter);
        _oWbManager.removeWb(oJumpStarter.getWbState().getRunId());
    }

    /**
     * The run was killed by the user: the kill is recorded on the run and its running tasklet is
     * closed as killed.
     */
    public void exitKillTaskBlind(long lRunId, long lJobId, String stUser, Date dtKill) throws InternalOpFailureException {
        DbConnection oConn = null;
        try {
            oConn = getConnection();
            _oStatusTable.killJobRequest(oConn, lRunId, stUser, dtKill);
            _oOpStatusTable.exitTaskBlind(lRunId, lJobId, oConn, OpStatusTable.TERMINATED, OpStatusTable.REASON_KILL_JOB,
                "Killed by " + stUser);
            commit(oConn);
        } catch (SQLException e) {
            throw new InternalOpFailureException("Not able to log the kill of job run " + lRunId, e);
        } finally {
            if (oConn != null)
                oConn.close();
        }
    }

    /** The run failed outside its tasklets: its running tasklet is closed as failed. */
    public void exitFailureTaskBlind(long lRunId, long lJobId) throws InternalOpFailureException {
        DbConnection oConn = null;
        try {
            oConn = getConnection();
            _oOpStatusTable.exitTaskBlind(lRunId, lJobId, oConn, OpStatusTable.FAILURE,
                OpStatusTable.REASON_INTERNAL_ERROR, null);
            commit(oConn);
        } catch (SQLException e) {
            throw new InternalOpFailureException("Not able to log the failure of job run " + lRunId, e);
        } finally {
            if (oConn != null)
                oConn.close();
        }
    }

    // ------------------------------------------------------------------ run and tasklet log rows

    /** Records on the run's log row the node (or local agent) that runs it. */
    public void updateNodeName(long lJobId, long lRunId, long lResGrp, long lNodeId, String stNodeName)
        throws InternalJobFailureException {
        DbConnection oConn = null;
        try {
            oConn = getConnection();
            _oStatusTable.updateSourceNode(lRunId, oConn, lNodeId, lNodeId, stNodeName);
            commit(oConn);
        } catch (SQLException e) {
            throw new InternalJobFailureException("Not able to record node " + lNodeId + " of job run " + lRunId
                + " (job " + lJobId + ", partition " + lResGrp + ")", e);
        } finally {
            if (oConn != null)
                oConn.close();
        }
    }

    /** The run's custom status, as a tasklet set it through the job context. */
    void updateJobCustomExitValueMsg(long lRunId, Integer oValue, String stMsg) throws InternalJobFailureException {
        DbConnection oConn = null;
        try {
            oConn = getConnection();
            _oStatusTable.updateJobCustomValueMsg(lRunId, oConn, oValue, stMsg);
            commit(oConn);
        } catch (SQLException e) {
            throw new InternalJobFailureException("Not able to store the custom status of job run " + lRunId, e);
        } finally {
            if (oConn != null)
                oConn.close();
        }
    }

    /** A tasklet's custom status, as it set it through its output context. */
    public void updateTaskCustomExitValueMsg(long lRunId, long lJobId, long lTaskId, Integer oValue, String stMsg)
        throws InternalOpFailureException {
        DbConnection oConn = null;
        try {
            oConn = getConnection();
            _oOpStatusTable.updateTaskCustomValueMsg(lRunId, lTaskId, oConn, oValue, stMsg);
            commit(oConn);
        } catch (SQLException e) {
            throw new InternalOpFailureException("Not able to store the custom status of tasklet " + lTaskId
                + " of job " + lJobId + " run " + lRunId, e);
        } finally {
            if (oConn != null)
                oConn.close();
        }
    }

    /** A tasklet starts: its row is added (marked as run again when bRetried). */
    void taskStarting(WbState oState, long lTaskId, String stVersion, String stTaskName, int iIOSave, boolean bRetried)
        throws InternalOpFailureException {
        DbConnection oConn = null;
        try {
            oConn = getConnection();
            _oOpStatusTable.taskStarting(oConn, oState.getRunId(), oState.getId(), lTaskId, stVersion, stTaskName,
                iIOSave, bRetried);
            commit(oConn);
        } catch (SQLException e) {
            throw new InternalOpFailureException("Not able to log the start of tasklet " + lTaskId + " of job run "
                + oState.getRunId(), e);
        } finally {
            if (oConn != null)
                oConn.close();
        }
    }

    /** A disabled tasklet is skipped: its row is added as disabled. */
    void taskDisabled(WbState oState, long lTaskId, String stType, String stTaskName, int iIOSave) throws InternalOpFailureException {
        DbConnection oConn = null;
        try {
            oConn = getConnection();
            _oOpStatusTable.taskDisabled(oConn, oState.getRunId(), oState.getId(), lTaskId, stType, stTaskName, iIOSave);
            commit(oConn);
        } catch (SQLException e) {
            throw new InternalOpFailureException("Not able to log disabled tasklet " + lTaskId + " of job run "
                + oState.getRunId(), e);
        } finally {
            if (oConn != null)
                oConn.close();
        }
    }

    /** A tasklet that completed in the earlier attempt of a retried run: its row is copied. */
    void taskCopiedForRetry(WbState oState, OpStatusModel oModel) throws InternalOpFailureException {
        DbConnection oConn = null;
        try {
            oConn = getConnection();
            _oOpStatusTable.taskCopiedForRetry(oConn, oState.getRunId(), oModel);
            commit(oConn);
        } catch (SQLException e) {
            throw new InternalOpFailureException("Not able to copy tasklet " + oModel.lIdOp + " into job run "
                + oState.getRunId(), e);
        } finally {
            if (oConn != null)
                oConn.close();
        }
    }

    /** A tasklet ended (tasklet status and reason codes of OpStatusTable). */
    void taskExiting(WbState oState, long lTaskId, int iExitStatus, int iExitReason, String stFailMsg,
        Integer oUserExitValue, String stUserExitMsg) throws InternalOpFailureException {
        DbConnection oConn = null;
        try {
            oConn = getConnection();
            _oOpStatusTable.taskExiting(oState.getRunId(), lTaskId, oConn, iExitStatus, iExitReason, stFailMsg,
                oUserExitValue, stUserExitMsg);
            commit(oConn);
        } catch (SQLException e) {
            throw new InternalOpFailureException("Not able to log the end of tasklet " + lTaskId + " of job run "
                + oState.getRunId(), e);
        } finally {
            if (oConn != null)
                oConn.close();
        }
    }

    /**
     * Queues the flag updates of a tasklet's error (level 1) or warning (level 0) record; the
     * run's flag only when bForAdd is set and the run has not been flagged yet.
     */
    public void logTaskErrorWarning(OperationContextImp oOp, RunContextImp oRun, int iLevel, boolean bForAdd) {
        if (bForAdd) {
            boolean bNew = (iLevel == 1) ? oRun.markError() : oRun.markWarning();
            if (bNew)
                queueFlagUpdate(new FlagUpdate(oRun, -1L, iLevel));
        }
        queueFlagUpdate(new FlagUpdate(oRun, oOp.getID(), iLevel));
    }

    private void queueFlagUpdate(FlagUpdate oUpdate) {
        synchronized (_oFlagUpdates) {
            if (!_bFlagWriterStopped) {
                _oFlagUpdates.add(oUpdate);
                if (_oFlagWriter == null) {
                    _oFlagWriter = new FlagWriter("ThreadCounterFlags_" + _oWbManager.getResourceGroup());
                    _oFlagWriter.start();
                }
                _oFlagUpdates.notifyAll();
                return;
            }
        }
        // the writer has stopped (the partition closed): written here
        oUpdate.write();
    }

    // ------------------------------------------------------------------ closing

    /**
     * Waits, for a limited time, until no local run holds a slot; true when none does. The wait
     * goes on through an interrupt (the closing partition interrupts its manager thread).
     */
    public synchronized boolean isPoolSizeZero() {
        long lEnd = System.currentTimeMillis() + CLOSE_DRAIN_WAIT;
        while (_iLocalUsed > 0) {
            long lLeft = lEnd - System.currentTimeMillis();
            if (lLeft <= 0)
                break;
            try {
                wait(lLeft);
            } catch (InterruptedException e) {
                Debug.print_2("isPoolSizeZero: interrupted, still waiting", this);
            }
        }
        return _iLocalUsed == 0;
    }

    /**
     * Closes the partition's pool: no slot is given any more, waiters are woken, the local runs
     * still going are told to shut down at once, and the queued flag updates are written.
     */
    public void close() {
        List<JobJumpStarter> oRuns;
        synchronized (this) {
            _bClosed = true;
            oRuns = new ArrayList<JobJumpStarter>(_hsLocalRuns);
            notifyAll();
        }
        for (JobJumpStarter oRun : oRuns)
            oRun.setShutdownQuick();

        FlagWriter oWriter;
        synchronized (_oFlagUpdates) {
            _bFlagWriterStopped = true;
            oWriter = _oFlagWriter;
            _oFlagUpdates.notifyAll();
        }
        if (oWriter != null && oWriter != Thread.currentThread()) {
            try {
                oWriter.join(CLOSE_DRAIN_WAIT);
            } catch (InterruptedException e) {
                Debug.print_1("close: interrupted while the flag writer ends", this);
            }
        }
    }

    private DbConnection getConnection() throws SQLException {
        return ResourceFactory.getInstance().getPool().getDbConnection();
    }

    private static void commit(DbConnection oConn) throws SQLException {
        if (!oConn.getJdbcConnection().getAutoCommit())
            oConn.getJdbcConnection().commit();
    }

    /** One error or warning flag to set: on the run's row (task id -1) or on a tasklet's row. */
    private class FlagUpdate {
        private RunContextImp __oRun;
        private long __lTaskId;
        private int __iLevel;

        FlagUpdate(RunContextImp oRun, long lTaskId, int iLevel) {
            __oRun = oRun;
            __lTaskId = lTaskId;
            __iLevel = iLevel;
        }

        void write() {
            DbConnection oConn = null;
            try {
                oConn = getConnection();
                if (__lTaskId == -1L)
                    _oStatusTable.errorWarnUpdate(__oRun, oConn, __iLevel);
                else
                    _oOpStatusTable.errorWarnUpdate(__oRun.getRunID(), __lTaskId, oConn, __iLevel);
                commit(oConn);
            } catch (SQLException e) {
                if (SysLog.getInstance() != null)
                    SysLog.getInstance().logError("Not able to flag the error/warning of job run " + __oRun.getRunID(), e);
            } finally {
                if (oConn != null)
                    oConn.close();
            }
        }
    }

    /** Writes the queued flag updates in order until the counter is closed and none is left. */
    private class FlagWriter extends Thread {

        FlagWriter(String stName) {
            // never in the group of the job run whose tasklet first raised a flag
            super(JobThreadGroup.outsideJobGroups(), stName);
            setDaemon(true);
        }

        @Override
        public void run() {
            while (true) {
                FlagUpdate oUpdate;
                synchronized (_oFlagUpdates) {
                    while (_oFlagUpdates.isEmpty() && !_bFlagWriterStopped) {
                        try {
                            _oFlagUpdates.wait();
                        } catch (InterruptedException e) {
                            Debug.print_1("FlagWriter: interrupted", this);
                        }
                    }
                    if (_oFlagUpdates.isEmpty())
                        return;
                    oUpdate = _oFlagUpdates.removeFirst();
                }
                oUpdate.write();
            }
        }
    }
}
