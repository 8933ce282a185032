package dranovel.jobserver.core.flow;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import dranovel.common.db.DbConnection;
import dranovel.jobserver.core.flow.dba.JobModelRaw;
import dranovel.jobserver.core.flow.dba.ServerJobFactory;
import dranovel.jobserver.core.flow.dba.TaskModelRO;
import dranovel.jobserver.util.Schema;

/**
 * The scheduler's side of one job: its model (JobModelRaw), the time keeper and schedule rule
 * working on that model, and the chain of its tasklets (OpData). The scheduler holds one facade per
 * job; each run's WbState is built from it.
 * Schedule rule: a job with custom dates (js_jobdate rows of type custom date) is scheduled by
 * CustomSchedRule; else a job with a start date is scheduled by the pattern rule of its tSched
 * (RelativeSched, BestFitSched). Any other job gets no rule and runs only when triggered.
 */
public class WbFacade {

    private JobModelRaw _oJob = null;
    private TimeKeeper _oKeeper = null;
    private SchedRule _oRule = null;
    private ArrayList<OpData> _arOpDataChain = null;
    /** When processing the job's due run last failed (ms); 0 when it did not. */
    private volatile long _lFailedAt = 0L;

    /**
     * A facade of the job with the given tasklet chain. The job is taken over as the scheduler's
     * live model (bScheduler is set once the first run is known, see initSchedule).
     */
    public WbFacade(JobModelRaw oJob, ArrayList<OpData> arOpDataChain) {
        _oJob = oJob;
        _arOpDataChain = arOpDataChain;
        if (_arOpDataChain == null) _arOpDataChain = new ArrayList<OpData>();
        _oKeeper = new TimeKeeper();
        _oRule = createRule(_oKeeper, _oJob);
        if (_oRule != null) _oRule.setCacheDirty(_oJob);
    }

    /**
     * Reads the job with its dates and tasklets from the database; null when there is no such job.
     */
    public static WbFacade load(DbConnection oCon, long lJobId) throws SQLException {
        ServerJobFactory oFactory = new ServerJobFactory();
        JobModelRaw oJob = oFactory.readJobModelRaw(oCon, lJobId);
        if (oJob == null) return null;
        ArrayList<OpData> arChain = new ArrayList<OpData>();
        for (TaskModelRO oTask : oFactory.readTaskModelList(oCon, lJobId)) {
            arChain.add(new OpData(oTask));
        }
        return new WbFacade(oJob, arChain);
    }

    private static SchedRule createRule(TimeKeeper oKeeper, JobModelRaw oJob) {
        if ((oJob.arCustomDates != null) && (oJob.arCustomDates.size() > 0)) {
            return new CustomSchedRule(oKeeper);
        }
        if (oJob.dtStart == null) return null;
        if (oJob.tSched == RelativeSched.SCHED_TYPE) return new RelativeSched(oKeeper);
        if (oJob.tSched == BestFitSched.SCHED_TYPE) return new BestFitSched(oKeeper);
        return null;
    }

    public JobModelRaw getJobModel() {
        return _oJob;
    }

    public long getJobId() {
        return _oJob.lJobId;
    }

    public long getResourceGroup() {
        return _oJob.lResourceGrp;
    }

    public synchronized ArrayList<OpData> getOpDataChain() {
        return _arOpDataChain;
    }

    public synchronized void setOpDataChain(ArrayList<OpData> arOpDataChain) {
        _arOpDataChain = arOpDataChain;
    }

    /**
     * Puts a changed or new tasklet into the chain (a new list, so runs under way keep theirs),
     * in chain order (sequence, then id).
     */
    public synchronized void updateTask(TaskModelRO oTask) {
        ArrayList<OpData> arNew = new ArrayList<OpData>();
        boolean bAdded = false;
        for (OpData oData : _arOpDataChain) {
            TaskModelRO oOld = oData.getTaskModelRO();
            if (oOld.getId() == oTask.getId()) continue;
            if (!bAdded && ((oTask.getSequence() < oOld.getSequence())
                    || ((oTask.getSequence() == oOld.getSequence()) && (oTask.getId() < oOld.getId())))) {
                arNew.add(new OpData(oTask));
                bAdded = true;
            }
            arNew.add(oData);
        }
        if (!bAdded) arNew.add(new OpData(oTask));
        _arOpDataChain = arNew;
    }

    /** Takes a tasklet out of the chain (a new list, so runs under way keep theirs). */
    public synchronized void removeTask(long lTaskId) {
        ArrayList<OpData> arNew = new ArrayList<OpData>();
        for (OpData oData : _arOpDataChain) {
            if (oData.getTaskModelRO().getId() != lTaskId) arNew.add(oData);
        }
        _arOpDataChain = arNew;
    }

    public TimeKeeper getTimeKeeper() {
        return _oKeeper;
    }

    // ------------------------------------------------------------------ job settings

    /** tOneAtTime 2: a new run waits until the job's run under way has ended. */
    public boolean isOneAtTime() {
        return _oJob.tOneAtTime == 2;
    }

    /** tExtJvmMode 2: the job runs in its own JVM. */
    public boolean isExternalJVM() {
        return _oJob.tExtJvmMode == 2;
    }

    public boolean isExtJvmUseContainerStartupListener() {
        return _oJob.tExtJvmUseContListener == 2;
    }

    public boolean isExtJvmUseMule() {
        return _oJob.tExtJvmUseMuleLoader == 2;
    }

    /** tExpireLogging 2: an expired run is logged (as expired) instead of being dropped. */
    public boolean isExpireLogging() {
        return _oJob.tExpireLogging == 2;
    }

    public int getRetryConfig() {
        return _oJob.tRetryConfig;
    }

    public int getRetryLimit() {
        return _oJob.iRetryLimit;
    }

    public int getMesosExecutorType() {
        return _oJob.tExecutorType;
    }

    public String getMesosCmdScript() {
        return _oJob.stCmdScript;
    }

    /** Tenths of a CPU, -1 unset. */
    public int getMesosCpuSizeRequest() {
        return _oJob.iMesosCpu;
    }

    /** MB, -1 unset. */
    public int getMesosMemSizeRequest() {
        return _oJob.iMesosMem;
    }

    /** MB, -1 unset. */
    public int getExtJVMMaxMem() {
        return _oJob.iExtJvmMaxMem;
    }

    /** Retired (tRetired 2) jobs are neither scheduled nor run. */
    public boolean isRetired() {
        return _oJob.tRetired == 2;
    }

    // ------------------------------------------------------------------ schedule

    /**
     * True when the scheduler is to run the job: it has a rule and a next run, it is active
     * (tStatus 1), not retired, and its scheduling is not switched off (iJobSchedEnabled 2).
     */
    public synchronized boolean isScheduled() {
        return (_oRule != null) && (_oJob.dtNext != null)
            && (_oJob.tStatus == JobModelRaw.STATUS_ACTIVE) && !isRetired()
            && (_oJob.iJobSchedEnabled != 2);
    }

    /** True when the job is scheduled and its next run is not later than oNow. */
    public synchronized boolean isDue(Calendar oNow) {
        return isScheduled() && (_oJob.dtNext.getTime() <= oNow.getTimeInMillis());
    }

    /**
     * Finds the first run of a job the scheduler has just taken over when none is stored yet
     * (dtNext null), then marks the model as the scheduler's live one. Returns true when dtNext or
     * the status changed, so the caller stores them.
     */
    public synchronized boolean initSchedule(Calendar oNow) {
        boolean bChanged = false;
        if ((_oRule != null) && (_oJob.dtNext == null) && (_oJob.tStatus == JobModelRaw.STATUS_ACTIVE)
                && !isRetired()) {
            _oJob.bScheduler = false;
            try {
                _oRule.updateNextRun(oNow);
            } catch (SchedNextDateCalcException e) {
                _oJob.tStatus = JobModelRaw.STATUS_PENDING;
            }
            bChanged = true;
        }
        _oJob.bScheduler = true;
        return bChanged;
    }

    /**
     * The run after the job's next run, as the rule finds it now; the job model is not changed.
     * Null without a rule or next run, or when the rule finds none.
     */
    public synchronized Date getNextNextDate() {
        if ((_oRule == null) || (_oJob.dtNext == null)) return null;
        Calendar oRef = Calendar.getInstance();
        oRef.setTime(_oJob.dtNext);
        try {
            _oRule.updateNextRun(oRef, true);
            Date dtNextNext = _oRule.getTestNextNextDate();
            if (dtNextNext.getTime() <= _oJob.dtNext.getTime()) return null;
            return dtNextNext;
        } catch (SchedNextDateCalcException e) {
            return null;
        }
    }

    /**
     * Moves the job past its due run: the rule sets dtNext to the next run after oNow and counts
     * the run. When the rule has no later run (SchedBadNextDateException, the normal end of a
     * custom date list) the schedule ends (tStatus 2). A rule that cannot compute a next run also
     * ends the schedule, and its SchedNextDateCalcException is passed on.
     */
    synchronized void advance(Calendar oNow) {
        try {
            _oRule.updateNextRun(oNow);
        } catch (SchedBadNextDateException e) {
            _oJob.tStatus = JobModelRaw.STATUS_PENDING;
        } catch (SchedNextDateCalcException e) {
            _oJob.tStatus = JobModelRaw.STATUS_PENDING;
            throw e;
        }
    }

    /** True when the run due at the job's dtNext has expired at oNow. */
    synchronized boolean isExpired(Calendar oNow) {
        return _oRule.isExpired(oNow);
    }

    /**
     * Stores the schedule state the rules change (next and last run, counters, status) in the
     * job's js_job row.
     */
    public synchronized void saveSchedule(DbConnection oCon) throws SQLException {
        PreparedStatement oPs = oCon.getJdbcConnection().prepareStatement("UPDATE " + Schema.JOB
            + " SET dtNext=?, dtLast=?, iSchedCounter=?, iSchedTotal=?, tStatus=? WHERE idjob=?");
        try {
            setTimestamp(oPs, 1, _oJob.dtNext);
            setTimestamp(oPs, 2, _oJob.dtLast);
            oPs.setLong(3, _oJob.lSchedCounter);
            oPs.setLong(4, _oJob.lSchedTotal);
            oPs.setInt(5, _oJob.tStatus);
            oPs.setLong(6, _oJob.lJobId);
            oPs.executeUpdate();
        } finally {
            oPs.close();
        }
    }

    private static void setTimestamp(PreparedStatement oPs, int iIdx, Date dt) throws SQLException {
        if (dt == null) oPs.setNull(iIdx, Types.TIMESTAMP);
        else oPs.setTimestamp(iIdx, new Timestamp(dt.getTime()));
    }

    long getFailedAt() {
        return _lFailedAt;
    }

    void setFailedAt(long lWhen) {
        _lFailedAt = lWhen;
    }
}
