package dranovel.jobserver.core.flow;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import dranovel.common.db.DbConnection;
import dranovel.jobserver.core.flow.dba.ServerJobFactory;
import dranovel.jobserver.core.log.SysLog;
import dranovel.jobserver.util.ResourceFactory;
import dranovel.jobserver.util.SeqKeeper;

/**
 * The scheduler of all partitions (singleton). It holds one WbFacade per job (all jobs that are
 * not retired, so manual runs find them too). Its master thread ("SchedMaster") wakes when the
 * earliest next run is due, at the latest every SchedulerScanTime seconds, and hands the due jobs
 * to the scan threads of their scheduler: one pool per partition when the scheduler runs per
 * partition, else one shared pool. A scan thread posts the due run to the Queue (or, when it has
 * expired, logs it as expired if the job asks for that) and moves the job to its next run.
 * A due run is held, not posted, while its partition's scheduler is disabled, while a dependency
 * rule it names does not allow it, or while the job is one-at-a-time and still has a run; it is
 * posted once that changes (postJobByID, rehashSchedules, enableSched wake the master).
 * Test mode (time machine): the scheduler works on its own reference time, which every scan moves
 * forward by the jump time, waiting the wait increment between scans; with "disable jobs" the due
 * runs only move their schedules on.
 * Start: getInstance().start(DbConnection) once the partitions (WbMaster) and the queue exist;
 * shutdown() stops its threads.
 */
public class SuperScheduler {

    /** SeqKeeper type of the job run ids (js_wbstatus.idrun). */
    public static final int RUN_SEQ_TYPE = 3;
    /** Pool key of the shared scan pool (scheduler not per partition). */
    private static final long SHARED_POOL = 0L;
    private static final long MIN_SLEEP = 1000L;
    private static final long MIN_TEST_WAIT = 100L;

    private static SuperScheduler _oSelf = null;

    /** Job id to facade. */
    private final HashMap<Long, WbFacade> _hmJobs = new HashMap<Long, WbFacade>();
    /** Partition id to its scheduler settings. */
    private final HashMap<Long, PartitionSched> _hmPartitions = new HashMap<Long, PartitionSched>();
    /** Pool key (partition id, or SHARED_POOL) to its scan threads. */
    private final HashMap<Long, ThreadPoolExecutor> _hmPools = new HashMap<Long, ThreadPoolExecutor>();
    private final SchedMaster _oMaster = new SchedMaster();
    private boolean _bPerPartition = false;
    private boolean _bSharedDb = false;
    private int _iDefaultThreadSize = 2;
    private volatile boolean _bEnabled = true;
    private boolean _bStarted = false;

    private boolean _bTestMode = false;
    private boolean _bTestModeDisableJobs = false;
    private long _lTestModeTimeJump = 0L;
    private long _lTestModeWaitIncrement = 0L;
    private Calendar _calTestRefTime = null;

    private SuperScheduler() {
    }

    public static synchronized SuperScheduler getInstance() {
        if (_oSelf == null) _oSelf = new SuperScheduler();
        return _oSelf;
    }

    /**
     * Reads the partitions' scheduler settings, the dependency rules and all jobs, creates the scan
     * pools and starts the master thread. A second call while started does nothing.
     */
    public void start(DbConnection oCon) throws SQLException {
        synchronized (this) {
            if (_bStarted) return;
            ResourceFactory oRF = ResourceFactory.getInstance();
            _bPerPartition = oRF.getSchedulerPerPartition();
            _bSharedDb = oRF.isSchedulerSharedDBCon();
            _iDefaultThreadSize = capSize(oRF.getSchedulerDefaultThreadSize());
            _hmPartitions.clear();
            for (WbMgrInfo oInfo : new PersWbMaster().getWbMgrInfoList(oCon)) {
                _hmPartitions.put(oInfo.getGrpId(), new PartitionSched(capSize(oInfo.getSchedulerSize()),
                    oInfo.isSchedulerEnabled()));
            }
            if (_bPerPartition) {
                for (Long lGrp : _hmPartitions.keySet()) createPool(lGrp, _hmPartitions.get(lGrp)._iThreadSize);
            } else {
                createPool(SHARED_POOL, _iDefaultThreadSize);
            }
        }
        DependRuleFinder.getInstance().load(oCon);
        reloadJobs(oCon);
        synchronized (this) {
            _bStarted = true;
            _oMaster.begin();
        }
        logMsg("Scheduler started: " + _hmJobs.size() + " jobs, per partition=" + _bPerPartition);
    }

    /** Stops the master and the scan threads; the jobs stay loaded. */
    public void shutdown() {
        ArrayList<ThreadPoolExecutor> arPools;
        synchronized (this) {
            if (!_bStarted) return;
            _bStarted = false;
            arPools = new ArrayList<ThreadPoolExecutor>(_hmPools.values());
            _hmPools.clear();
        }
        _oMaster.end();
        for (ThreadPoolExecutor oPool : arPools) oPool.shutdown();
        for (ThreadPoolExecutor oPool : arPools) {
            try {
                oPool.awaitTermination(30, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    // ------------------------------------------------------------------ jobs

    /** The facade of a job, or null when the scheduler does not hold it. */
    public synchronized WbFacade getJob(long lJobId) {
        return _hmJobs.get(lJobId);
    }

    /** All facades held, in no particular order. */
    public synchronized List<WbFacade> getJobList() {
        return new ArrayList<WbFacade>(_hmJobs.values());
    }

    /**
     * Takes a job over (or replaces the facade of the same job): finds its first run when it has
     * none yet and stores it, then wakes the master. A retired job is only removed.
     */
    public void addJob(WbFacade oFacade, DbConnection oCon) throws SQLException {
        if (oFacade.isRetired()) {
            removeJob(oFacade.getJobId());
            return;
        }
        if (oFacade.initSchedule(getRefTime())) oFacade.saveSchedule(oCon);
        synchronized (this) {
            _hmJobs.put(oFacade.getJobId(), oFacade);
        }
        _oMaster.wakeUp();
    }

    /**
     * Reads one job from the database and takes it over (see addJob); a job that is gone or retired
     * is removed. Returns the new facade, or null.
     */
    public WbFacade reloadJob(DbConnection oCon, long lJobId) throws SQLException {
        WbFacade oFacade = WbFacade.load(oCon, lJobId);
        if ((oFacade == null) || oFacade.isRetired()) {
            removeJob(lJobId);
            return null;
        }
        addJob(oFacade, oCon);
        return oFacade;
    }

    /** Drops a job from the scheduler; returns its facade, or null. */
    public WbFacade removeJob(long lJobId) {
        WbFacade oFacade;
        synchronized (this) {
            oFacade = _hmJobs.remove(lJobId);
        }
        _oMaster.wakeUp();
        return oFacade;
    }

    /** Replaces all jobs held with the jobs of the database. */
    public void reloadJobs(DbConnection oCon) throws SQLException {
        HashMap<Long, WbFacade> hmNew = new HashMap<Long, WbFacade>();
        Calendar oNow = getRefTime();
        for (Long lJobId : new ServerJobFactory().readJobIds(oCon)) {
            WbFacade oFacade = WbFacade.load(oCon, lJobId);
            if ((oFacade == null) || oFacade.isRetired()) continue;
            if (oFacade.initSchedule(oNow)) oFacade.saveSchedule(oCon);
            hmNew.put(lJobId, oFacade);
        }
        synchronized (this) {
            _hmJobs.clear();
            _hmJobs.putAll(hmNew);
        }
        _oMaster.wakeUp();
    }

    /**
     * A run of the one-at-a-time job ended (WbState.oneAtTimeJobFinishCheck), so its held run, if
     * it is due, may be posted now.
     */
    public void postJobByID(long lJobId, long lResGrp) {
        WbFacade oFacade = getJob(lJobId);
        if (oFacade == null) return;
        if (oFacade.getResourceGroup() != lResGrp) {
            logMsg("Job id=" + lJobId + " ended in partition " + lResGrp + ", now in partition "
                + oFacade.getResourceGroup());
        }
        _oMaster.wakeUp();
    }

    /** Dependency rules or schedules changed: the master looks at all jobs again now. */
    public void rehashSchedules() {
        _oMaster.wakeUp();
    }

    // ------------------------------------------------------------------ on / off and sizes

    /** Turns the whole scheduler on again (not stored: the engine status keeps it). */
    public void tmpEnableSched() {
        _bEnabled = true;
        _oMaster.wakeUp();
    }

    /** Turns the whole scheduler off until tmpEnableSched (not stored). */
    public void tmpDisableSched() {
        _bEnabled = false;
    }

    public boolean isEnabled() {
        return _bEnabled;
    }

    /** Whether the scheduler of the partition is enabled; false for an unknown partition. */
    public synchronized boolean isEnabled(long lGrpId) {
        PartitionSched oPart = _hmPartitions.get(lGrpId);
        return (oPart != null) && oPart._bEnabled;
    }

    public void enableSched(long lGrpId) {
        setPartitionEnabled(lGrpId, true);
        _oMaster.wakeUp();
    }

    public void disableSched(long lGrpId) {
        setPartitionEnabled(lGrpId, false);
    }

    /** Sets and stores (js_res_grp.ischedenabled) the partition's scheduler state. */
    private void setPartitionEnabled(long lGrpId, boolean bEnabled) {
        synchronized (this) {
            PartitionSched oPart = _hmPartitions.get(lGrpId);
            if (oPart == null) return;
            oPart._bEnabled = bEnabled;
        }
        DbConnection oCon = null;
        try {
            oCon = ResourceFactory.getInstance().getPool().getDbConnection();
            new PersWbMaster().setSchedulerState(oCon, lGrpId, bEnabled);
        } catch (SQLException e) {
            logError("Not able to store the scheduler state of partition " + lGrpId, e);
        } finally {
            if (oCon != null) oCon.close();
        }
    }

    /**
     * The number of scan threads of the partition's scheduler (per partition), or of the shared
     * scheduler; -1 for an unknown partition.
     */
    public synchronized int getSchedThreadPoolSize(long lGrpId) {
        PartitionSched oPart = _hmPartitions.get(lGrpId);
        if (oPart == null) return -1;
        if (_bPerPartition) return oPart._iThreadSize;
        return _iDefaultThreadSize;
    }

    /**
     * Sets and stores (js_res_grp.ischedsize) the number of scan threads of a partition's scheduler;
     * the pool changes at once when the scheduler runs per partition. False for an unknown partition
     * or a size below 1, or when it could not be stored.
     */
    public boolean setSchedThreadPoolSize(long lGrpId, int iSize) {
        if (iSize < 1) return false;
        int iThreads = capSize(iSize);
        synchronized (this) {
            PartitionSched oPart = _hmPartitions.get(lGrpId);
            if (oPart == null) return false;
            oPart._iThreadSize = iThreads;
            if (_bPerPartition) resizePool(lGrpId, iThreads);
        }
        DbConnection oCon = null;
        try {
            oCon = ResourceFactory.getInstance().getPool().getDbConnection();
            new PersWbMaster().setSchedulerSize(oCon, lGrpId, iThreads);
            return true;
        } catch (SQLException e) {
            logError("Not able to store the scheduler size of partition " + lGrpId, e);
            return false;
        } finally {
            if (oCon != null) oCon.close();
        }
    }

    /**
     * Sets and stores (js_systemprops.iSchedDefaultThreadSize) the number of scan threads of the
     * shared scheduler (used when the scheduler does not run per partition).
     */
    public void setSchedThreadPoolSize(int iSize) {
        if (iSize < 1) return;
        int iThreads = capSize(iSize);
        synchronized (this) {
            _iDefaultThreadSize = iThreads;
            if (!_bPerPartition) resizePool(SHARED_POOL, iThreads);
        }
        DbConnection oCon = null;
        try {
            oCon = ResourceFactory.getInstance().getPool().getDbConnection();
            SystemEmailCache.getInstance().updateSchedDefaultThreadSize(oCon, iThreads);
        } catch (SQLException e) {
            logError("Not able to store the default scheduler size", e);
        } finally {
            if (oCon != null) oCon.close();
        }
    }

    /** Registers the scheduler of a partition that was just created. */
    public void addNewScheduler(long lGrpId, int iSize, boolean bEnabled) {
        synchronized (this) {
            int iThreads = capSize(iSize);
            _hmPartitions.put(lGrpId, new PartitionSched(iThreads, bEnabled));
            if (_bStarted && _bPerPartition && !_hmPools.containsKey(lGrpId)) createPool(lGrpId, iThreads);
        }
        _oMaster.wakeUp();
    }

    /** Thread counts are kept between 1 and MaxSchedScanThreads. */
    private int capSize(int iSize) {
        int iMax = ResourceFactory.getInstance().getMaxSchedScanThreads();
        if (iSize < 1) return 1;
        if (iSize > iMax) return iMax;
        return iSize;
    }

    private void createPool(final long lKey, int iSize) {
        ThreadFactory oFactory = new ThreadFactory() {
            private int _iCount = 0;

            public synchronized Thread newThread(Runnable oRun) {
                Thread oThread = new Thread(oRun, "SchedScan_" + lKey + "-" + (++_iCount));
                oThread.setDaemon(true);
                return oThread;
            }
        };
        ThreadPoolExecutor oPool = new ThreadPoolExecutor(iSize, iSize, 60L, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>(), oFactory);
        _hmPools.put(lKey, oPool);
    }

    private void resizePool(long lKey, int iSize) {
        ThreadPoolExecutor oPool = _hmPools.get(lKey);
        if (oPool == null) return;
        if (iSize > oPool.getMaximumPoolSize()) {
            oPool.setMaximumPoolSize(iSize);
            oPool.setCorePoolSize(iSize);
        } else {
            oPool.setCorePoolSize(iSize);
            oPool.setMaximumPoolSize(iSize);
        }
    }

    // ------------------------------------------------------------------ time machine

    public SchedMaster getMaster() {
        return _oMaster;
    }

    public synchronized boolean getTestMode() {
        return _bTestMode;
    }

    public synchronized long getTestModeTimeJump() {
        return _lTestModeTimeJump;
    }

    public synchronized long getTestModeWaitIncrement() {
        return _lTestModeWaitIncrement;
    }

    public synchronized boolean getTestModeDisableJobs() {
        return _bTestModeDisableJobs;
    }

    /** The scheduler's reference time: the time machine's time in test mode, else now. */
    public synchronized Calendar getRefTime() {
        if (_bTestMode && (_calTestRefTime != null)) return (Calendar) _calTestRefTime.clone();
        return Calendar.getInstance();
    }

    /**
     * Applies the time machine settings of a SchedulerInfo: test mode on or off, its jump and wait
     * times, the disable-jobs flag and the reference time to start from (now when none is given).
     * The enabled flag is not taken from it (tmpEnableSched / tmpDisableSched set that).
     */
    public void setTimeMachineProperties(SchedulerInfo oInfo) {
        synchronized (this) {
            _bTestMode = oInfo.bIsTestMode;
            _bTestModeDisableJobs = oInfo.bIsTestMode && oInfo.bDisableJobs;
            _lTestModeTimeJump = Math.max(0L, oInfo.lTestModeJumpTime);
            _lTestModeWaitIncrement = Math.max(0L, oInfo.lTestModeWaitTime);
            if (_bTestMode) {
                _calTestRefTime = Calendar.getInstance();
                if (oInfo.calRefTime != null) _calTestRefTime.setTimeInMillis(oInfo.calRefTime.getTimeInMillis());
            } else {
                _calTestRefTime = null;
            }
        }
        logMsg("Scheduler test mode=" + oInfo.bIsTestMode + " jump=" + oInfo.lTestModeJumpTime + " wait="
            + oInfo.lTestModeWaitTime + " disable jobs=" + oInfo.bDisableJobs);
        _oMaster.wakeUp();
    }

    /** Moves the time machine on by its jump time (test mode only). */
    private synchronized void jumpTestTime() {
        if (_bTestMode && (_calTestRefTime != null)) {
            _calTestRefTime.setTimeInMillis(_calTestRefTime.getTimeInMillis() + _lTestModeTimeJump);
        }
    }

    // ------------------------------------------------------------------ scan

    /**
     * One scan: posts the due runs of all jobs that are not held, through the scan pools, and
     * returns how long the master may sleep (ms).
     */
    private long scan() {
        long lScanTime = ResourceFactory.getInstance().getSchedulerScanTime() * 1000L;
        if (!_bEnabled) return lScanTime;
        Calendar oNow = getRefTime();
        boolean bTestMode = getTestMode();

        DbConnection oCon = null;
        try {
            oCon = ResourceFactory.getInstance().getPool().getDbConnection();
            DependRuleFinder.getInstance().load(oCon);
        } catch (SQLException e) {
            logError("Scheduler not able to read the dependency rules", e);
            if (oCon != null) oCon.close();
            return lScanTime;
        }

        try {
            HashMap<Long, ArrayList<WbFacade>> hmDue = new HashMap<Long, ArrayList<WbFacade>>();
            long lEarliest = Long.MAX_VALUE;
            long lRealNow = System.currentTimeMillis();
            for (WbFacade oFacade : getJobList()) {
                if (!oFacade.isScheduled()) continue;
                if ((oFacade.getFailedAt() != 0L) && (oFacade.getFailedAt() + lScanTime > lRealNow)) continue;
                if (isHeld(oFacade, oNow)) continue;
                if (oFacade.isDue(oNow)) {
                    long lKey = _bPerPartition ? oFacade.getResourceGroup() : SHARED_POOL;
                    ArrayList<WbFacade> arList = hmDue.get(lKey);
                    if (arList == null) {
                        arList = new ArrayList<WbFacade>();
                        hmDue.put(lKey, arList);
                    }
                    arList.add(oFacade);
                } else {
                    lEarliest = Math.min(lEarliest, oFacade.getJobModel().dtNext.getTime());
                }
            }
            boolean bPosted = runDue(hmDue, oNow, _bSharedDb ? oCon : null);

            if (bTestMode) {
                jumpTestTime();
                return Math.max(getTestModeWaitIncrement(), MIN_TEST_WAIT);
            }
            if (bPosted) return 0L;
            long lSleep = lScanTime;
            if (lEarliest != Long.MAX_VALUE) lSleep = Math.min(lSleep, lEarliest - System.currentTimeMillis());
            return Math.max(lSleep, MIN_SLEEP);
        } finally {
            oCon.close();
        }
    }

    /**
     * True when the job's due run must wait: its partition's scheduler is off, a dependency rule
     * does not allow it, or it is one-at-a-time and has a run queued or running.
     */
    private boolean isHeld(WbFacade oFacade, Calendar oNow) {
        if (!isEnabled(oFacade.getResourceGroup())) return true;
        if (!DependRuleFinder.getInstance().isJobAllowed(oFacade.getJobModel(), oNow.getTime())) return true;
        return oFacade.isOneAtTime() && OneAtTimeCache.getInstance().isJobRunning(oFacade.getJobId());
    }

    /**
     * Hands the due jobs to their pools and waits until all are done; true when at least one was
     * processed (it may be due again at once, for example after missed runs).
     */
    private boolean runDue(HashMap<Long, ArrayList<WbFacade>> hmDue, final Calendar oNow,
                           final DbConnection oSharedCon) {
        ArrayList<Future<Boolean>> arFutures = new ArrayList<Future<Boolean>>();
        for (Long lKey : hmDue.keySet()) {
            ThreadPoolExecutor oPool;
            synchronized (this) {
                oPool = _hmPools.get(lKey);
                if (oPool == null) {
                    if (!_bStarted) continue;
                    createPool(lKey, _bPerPartition && _hmPartitions.containsKey(lKey)
                        ? _hmPartitions.get(lKey)._iThreadSize : _iDefaultThreadSize);
                    oPool = _hmPools.get(lKey);
                }
            }
            for (final WbFacade oFacade : hmDue.get(lKey)) {
                arFutures.add(oPool.submit(new Callable<Boolean>() {
                    public Boolean call() {
                        return processDue(oFacade, oNow, oSharedCon);
                    }
                }));
            }
        }
        boolean bProcessed = false;
        for (Future<Boolean> oFuture : arFutures) {
            try {
                if (oFuture.get()) bProcessed = true;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return bProcessed;
            } catch (ExecutionException e) {
                logError("Scheduler scan thread failed", e.getCause());
            }
        }
        return bProcessed;
    }

    /**
     * Posts the due run of one job and moves the job to its next run. With a shared connection
     * the scan threads take turns on it; otherwise each takes its own from the pool.
     */
    private boolean processDue(WbFacade oFacade, Calendar oNow, DbConnection oSharedCon) {
        if (oSharedCon != null) {
            synchronized (oSharedCon) {
                return processDueOn(oFacade, oNow, oSharedCon);
            }
        }
        DbConnection oCon = null;
        try {
            oCon = ResourceFactory.getInstance().getPool().getDbConnection();
            return processDueOn(oFacade, oNow, oCon);
        } catch (SQLException e) {
            logError("Scheduler not able to get a database connection for job id=" + oFacade.getJobId(), e);
            oFacade.setFailedAt(System.currentTimeMillis());
            return false;
        } finally {
            if (oCon != null) oCon.close();
        }
    }

    private boolean processDueOn(WbFacade oFacade, Calendar oNow, DbConnection oCon) {
        synchronized (oFacade) {
            if (!oFacade.isDue(oNow) || isHeld(oFacade, oNow)) return false;
            try {
                boolean bExpired = oFacade.isExpired(oNow);
                if (!getTestModeDisableJobs() && (!bExpired || oFacade.isExpireLogging())) {
                    post(oFacade, bExpired ? WbState.SCHED_EXPIRE_RUN : WbState.NORMAL_RUN, oCon);
                }
                try {
                    oFacade.advance(oNow);
                } catch (SchedNextDateCalcException e) {
                    logWarn("Schedule of job id=" + oFacade.getJobId() + " ended: " + e.getMessage());
                }
                oFacade.saveSchedule(oCon);
                if (!oCon.getJdbcConnection().getAutoCommit()) oCon.getJdbcConnection().commit();
                oFacade.setFailedAt(0L);
                return true;
            } catch (Exception e) {
                logError("Scheduler not able to post job id=" + oFacade.getJobId(), e);
                oFacade.setFailedAt(System.currentTimeMillis());
                return false;
            }
        }
    }

    /**
     * Builds the run of a due job and pushes it to the queue; a normal run of a one-at-a-time job
     * registers it as running.
     */
    private void post(WbFacade oFacade, int iRunType, DbConnection oCon) throws Exception {
        if (WbMaster.getInstance().getWbManager(oFacade.getResourceGroup()) == null) {
            throw new IllegalStateException("Partition " + oFacade.getResourceGroup() + " of job id="
                + oFacade.getJobId() + " is not running");
        }
        long lRunId = SeqKeeper.getNextSeq(oCon, RUN_SEQ_TYPE);
        WbState oState = new WbState(oFacade, iRunType, lRunId);
        boolean bOneAtTime = (iRunType == WbState.NORMAL_RUN) && oFacade.isOneAtTime();
        if (bOneAtTime) oState.oneAtTimeJobStartCheck();
        boolean bAutoCommit = oCon.getJdbcConnection().getAutoCommit();
        try {
            if (bAutoCommit) oCon.getJdbcConnection().setAutoCommit(false);
            Queue.getInstance().push(oState, oCon, false);
        } catch (Exception e) {
            if (bOneAtTime) OneAtTimeCache.getInstance().removeJob(oFacade.getJobId());
            oCon.getJdbcConnection().rollback();
            throw e;
        } finally {
            if (bAutoCommit) oCon.getJdbcConnection().setAutoCommit(true);
        }
    }

    // ------------------------------------------------------------------ log

    private static void logMsg(String stMsg) {
        if (SysLog.getInstance() != null) SysLog.getInstance().logMsg(stMsg);
    }

    private static void logWarn(String stMsg) {
        if (SysLog.getInstance() != null) SysLog.getInstance().logWarn(stMsg);
    }

    private static void logError(String stMsg, Throwable t) {
        if (SysLog.getInstance() != null) SysLog.getInstance().logError(stMsg, t);
    }

    /** Scheduler settings of one partition. */
    private static class PartitionSched {
        int _iThreadSize;
        boolean _bEnabled;

        PartitionSched(int iThreadSize, boolean bEnabled) {
            _iThreadSize = iThreadSize;
            _bEnabled = bEnabled;
        }
    }

    /**
     * The master thread: scans, then sleeps until the next run is due (at most the scan time), or
     * until it is woken. getRefTime / getSleepTime tell when it went to sleep and for how long.
     */
    public class SchedMaster implements Runnable {

        private Thread _oThread = null;
        private boolean _bStop = false;
        private boolean _bWake = false;
        private long _lRefTime = 0L;
        private long _lSleepTime = 0L;

        /** When the master last went to sleep (ms). */
        public synchronized long getRefTime() {
            return _lRefTime;
        }

        /** How long the master sleeps from its reference time (ms); 0 while it scans. */
        public synchronized long getSleepTime() {
            return _lSleepTime;
        }

        synchronized void begin() {
            if (_oThread != null) return;
            _bStop = false;
            _oThread = new Thread(this, "SchedMaster");
            _oThread.setDaemon(true);
            _oThread.start();
        }

        void end() {
            Thread oThread;
            synchronized (this) {
                _bStop = true;
                notifyAll();
                oThread = _oThread;
                _oThread = null;
            }
            if (oThread != null) {
                try {
                    oThread.join(30000L);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }

        synchronized void wakeUp() {
            _bWake = true;
            notifyAll();
        }

        public void run() {
            while (true) {
                synchronized (this) {
                    if (_bStop) return;
                    _bWake = false;
                }
                long lSleep;
                try {
                    lSleep = scan();
                } catch (RuntimeException e) {
                    logError("Scheduler scan failed", e);
                    lSleep = ResourceFactory.getInstance().getSchedulerScanTime() * 1000L;
                }
                synchronized (this) {
                    if (_bStop) return;
                    _lRefTime = System.currentTimeMillis();
                    _lSleepTime = lSleep;
                    try {
                        if (!_bWake && (lSleep > 0)) wait(lSleep);
                    } catch (InterruptedException e) {
                        return;
                    } finally {
                        _lSleepTime = 0L;
                    }
                }
            }
        }
    }
}
