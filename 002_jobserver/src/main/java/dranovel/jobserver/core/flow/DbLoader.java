package dranovel.jobserver.core.flow;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;

import dranovel.common.db.DbConnection;
import dranovel.jobserver.core.flow.dba.JobCreator;
import dranovel.jobserver.core.flow.dba.JobModelRaw;
import dranovel.jobserver.core.flow.dba.ServerJobFactory;
import dranovel.jobserver.core.flow.dba.TaskModelRO;
import dranovel.jobserver.core.log.SysLog;
import dranovel.jobserver.util.ResourceFactory;
import dranovel.jobserver.util.Schema;

/**
 * Brings job changes into the scheduler (SuperScheduler) and keeps the js_job row in step with the
 * job state changes the server is asked for (pause, stop, retire, activate).
 * Job status (tStatus): 1 active (scheduled), 2 pending (held but not scheduled: stopped, new
 * clone, schedule ended), 3 paused. Retired jobs (tRetired 2) are not held at all.
 * Works on the connection given to the constructor (not closed here), or else on a connection of
 * the ResourceFactory pool per call. The boolean and int calls log a failure and report it in
 * their result.
 */
public class DbLoader {

    private DbConnection _oDbCon = null;

    public DbLoader() {
    }

    public DbLoader(DbConnection oDbCon) {
        _oDbCon = oDbCon;
    }

    /** Replaces all jobs the scheduler holds with the jobs of the database. */
    public void reloadJobs() throws SQLException {
        DbConnection oCon = getCon();
        try {
            SuperScheduler.getInstance().reloadJobs(oCon);
        } finally {
            release(oCon);
        }
    }

    /**
     * Hands a new job to the scheduler, which finds its first run. A model without a job id
     * (lJobId below 0) is stored first, as a new js_job row with its dates.
     */
    public boolean newJob(JobModelRaw oJob) {
        DbConnection oCon = null;
        try {
            oCon = getCon();
            JobModelRaw oRaw = oJob.copy();
            if (oRaw.lJobId < 0) {
                new JobCreator(oCon, oRaw).execute();
                oJob.lJobId = oRaw.lJobId;
            }
            oRaw.dtNext = null;
            oRaw.bScheduler = false;
            SuperScheduler.getInstance().addJob(new WbFacade(oRaw, readChain(oCon, oRaw.lJobId)), oCon);
            return true;
        } catch (SQLException e) {
            logError("Not able to add new job " + oJob.stName, e);
            return false;
        } finally {
            release(oCon);
        }
    }

    /**
     * Makes a paused or pending job active again: its next run is found anew from now on.
     */
    public boolean activateJobFromPause(long lJobId) {
        DbConnection oCon = null;
        try {
            oCon = getCon();
            PreparedStatement oPs = oCon.getJdbcConnection().prepareStatement("UPDATE " + Schema.JOB
                    + " SET tStatus=?, dtNext=NULL WHERE idjob=?");
            int iRows;
            try {
                oPs.setInt(1, JobModelRaw.STATUS_ACTIVE);
                oPs.setLong(2, lJobId);
                iRows = oPs.executeUpdate();
            } finally {
                oPs.close();
            }
            if (iRows == 0) return false;
            return SuperScheduler.getInstance().reloadJob(oCon, lJobId) != null;
        } catch (SQLException e) {
            logError("Not able to activate job id=" + lJobId, e);
            return false;
        } finally {
            release(oCon);
        }
    }

    /** The job stays held but is not scheduled until activated (activateJobFromPause). */
    public boolean pauseJob(long lJobId) {
        return setJobStatus(lJobId, JobModelRaw.STATUS_PAUSED);
    }

    /**
     * The job's schedule stops (status pending). A job whose row is gone is dropped from the
     * scheduler.
     */
    public boolean stopJob(long lJobId) {
        return setJobStatus(lJobId, JobModelRaw.STATUS_PENDING);
    }

    /**
     * The job is deleted: the scheduler drops it (its rows are the caller's to delete). True when
     * the scheduler held it or its row is gone (a retired job is not held).
     */
    public boolean deleteJob(long lJobId) {
        if (SuperScheduler.getInstance().removeJob(lJobId) != null) return true;
        DbConnection oCon = null;
        try {
            oCon = getCon();
            return new ServerJobFactory().readJobModelRaw(oCon, lJobId) == null;
        } catch (SQLException e) {
            logError("Not able to delete job id=" + lJobId, e);
            return false;
        } finally {
            release(oCon);
        }
    }

    /** Stops the job and retires it: the scheduler drops it. */
    public boolean stopAndRetireJob(long lJobId) {
        DbConnection oCon = null;
        try {
            oCon = getCon();
            int iRows;
            WbFacade oFacade = SuperScheduler.getInstance().getJob(lJobId);
            if (oFacade != null) {
                synchronized (oFacade) {
                    oFacade.getJobModel().tStatus = JobModelRaw.STATUS_PENDING;
                    oFacade.getJobModel().tRetired = 2;
                    iRows = updateRetired(oCon, lJobId, JobModelRaw.STATUS_PENDING, 2);
                }
            } else {
                iRows = updateRetired(oCon, lJobId, JobModelRaw.STATUS_PENDING, 2);
            }
            SuperScheduler.getInstance().removeJob(lJobId);
            return (iRows > 0) || (oFacade != null);
        } catch (SQLException e) {
            logError("Not able to retire job id=" + lJobId, e);
            return false;
        } finally {
            release(oCon);
        }
    }

    /** A retired job comes back, pending (it is held again but not scheduled). */
    public boolean unretireJob(long lJobId) {
        DbConnection oCon = null;
        try {
            oCon = getCon();
            if (updateRetired(oCon, lJobId, JobModelRaw.STATUS_PENDING, 1) == 0) return false;
            return SuperScheduler.getInstance().reloadJob(oCon, lJobId) != null;
        } catch (SQLException e) {
            logError("Not able to unretire job id=" + lJobId, e);
            return false;
        } finally {
            release(oCon);
        }
    }

    /**
     * Takes the settings that do not change the schedule (names, partition, group, priority,
     * alerts, dependency rules, run options, external JVM, retry and Mesos settings) from the model
     * into the job the scheduler holds; its schedule goes on as it was.
     */
    public boolean noSchedImpactUpdateJob(JobModelRaw oJob) {
        WbFacade oFacade = SuperScheduler.getInstance().getJob(oJob.lJobId);
        if (oFacade == null) return reloadJob(oJob.lJobId);
        synchronized (oFacade) {
            JobModelRaw r = oFacade.getJobModel();
            r.stName = oJob.stName;
            r.stDescr = oJob.stDescr;
            r.lResourceGrp = oJob.lResourceGrp;
            r.lJobGroup = oJob.lJobGroup;
            r.iPriority = oJob.iPriority;
            r.stAlertAddresses = oJob.stAlertAddresses;
            r.stDepend1 = oJob.stDepend1;
            r.stDepend2 = oJob.stDepend2;
            r.stDepend3 = oJob.stDepend3;
            r.iWorkType = oJob.iWorkType;
            r.iJobRunMode = oJob.iJobRunMode;
            r.iAppLaunchEnabled = oJob.iAppLaunchEnabled;
            r.tOneAtTime = oJob.tOneAtTime;
            r.tExpireLogging = oJob.tExpireLogging;
            r.tExtJvmMode = oJob.tExtJvmMode;
            r.iExtJvmMaxMem = oJob.iExtJvmMaxMem;
            r.tExtJvmUseContListener = oJob.tExtJvmUseContListener;
            r.tExtJvmUseMuleLoader = oJob.tExtJvmUseMuleLoader;
            r.tRetryConfig = oJob.tRetryConfig;
            r.iRetryLimit = oJob.iRetryLimit;
            r.stUnixUser = oJob.stUnixUser;
            r.iMesosCpu = oJob.iMesosCpu;
            r.iMesosMem = oJob.iMesosMem;
            r.stCmdScript = oJob.stCmdScript;
            r.tExecutorType = oJob.tExecutorType;
        }
        SuperScheduler.getInstance().rehashSchedules();
        return true;
    }

    /**
     * The job's schedule settings changed, its dates (custom dates, include dates, exclude ranges,
     * include times) did not: the scheduler takes the model with the dates it holds and finds
     * the next run anew.
     */
    public boolean schedImpactUpdateJobNoDates(JobModelRaw oJob) {
        return replaceJob(oJob, false);
    }

    /**
     * The job's schedule settings and dates changed: the scheduler takes the model with its dates
     * (the stored ones when the model carries none) and finds the next run anew.
     */
    public boolean schedImpactUpdateJobWithDates(JobModelRaw oJob) {
        return replaceJob(oJob, true);
    }

    /**
     * Reads one tasklet of a job again into the job's chain (dropping it when it is gone).
     * 0 done, -2 failed (also when the scheduler does not hold the job).
     */
    public int updateTask(long lJobId, long lTaskId) {
        WbFacade oFacade = SuperScheduler.getInstance().getJob(lJobId);
        if (oFacade == null) return -2;
        DbConnection oCon = null;
        try {
            oCon = getCon();
            TaskModelRO oTask = new ServerJobFactory().readTaskModel(oCon, lJobId, lTaskId);
            if (oTask == null) oFacade.removeTask(lTaskId);
            else oFacade.updateTask(oTask);
            return 0;
        } catch (SQLException e) {
            logError("Not able to reload tasklet id=" + lTaskId + " of job id=" + lJobId, e);
            return -2;
        } finally {
            release(oCon);
        }
    }

    /**
     * Reads all tasklets of a job again as the job's chain. 0 done, -2 failed (also when the
     * scheduler does not hold the job).
     */
    public int updateAllTasks(long lJobId) {
        WbFacade oFacade = SuperScheduler.getInstance().getJob(lJobId);
        if (oFacade == null) return -2;
        DbConnection oCon = null;
        try {
            oCon = getCon();
            oFacade.setOpDataChain(readChain(oCon, lJobId));
            return 0;
        } catch (SQLException e) {
            logError("Not able to reload the tasklets of job id=" + lJobId, e);
            return -2;
        } finally {
            release(oCon);
        }
    }

    // ------------------------------------------------------------------ helpers

    /**
     * Sets the status of the job in the scheduler's model and in its row, under the facade's lock
     * so a scan in progress does not store the old one over it. A job whose row is gone is
     * dropped from the scheduler; true when the row or the held job was there.
     */
    private boolean setJobStatus(long lJobId, int iStatus) {
        DbConnection oCon = null;
        try {
            oCon = getCon();
            int iRows;
            WbFacade oFacade = SuperScheduler.getInstance().getJob(lJobId);
            if (oFacade != null) {
                synchronized (oFacade) {
                    oFacade.getJobModel().tStatus = iStatus;
                    iRows = updateStatus(oCon, lJobId, iStatus);
                }
            } else {
                iRows = updateStatus(oCon, lJobId, iStatus);
            }
            if (iRows == 0) {
                SuperScheduler.getInstance().removeJob(lJobId);
                return oFacade != null;
            }
            return true;
        } catch (SQLException e) {
            logError("Not able to set status " + iStatus + " of job id=" + lJobId, e);
            return false;
        } finally {
            release(oCon);
        }
    }

    /**
     * Builds the job's facade anew from the model (dtNext cleared so the next run is found from
     * now), with the dates of the model or the held / stored ones, and the held / stored tasklets.
     */
    private boolean replaceJob(JobModelRaw oJob, boolean bModelDates) {
        DbConnection oCon = null;
        try {
            oCon = getCon();
            JobModelRaw oRaw = oJob.copy();
            oRaw.dtNext = null;
            oRaw.bScheduler = false;
            boolean bHasDates = bModelDates
                    && ((oJob.arCustomDates != null) || (oJob.oSupSchedContainer != null));
            WbFacade oOld = SuperScheduler.getInstance().getJob(oJob.lJobId);
            if (oOld != null) {
                synchronized (oOld) {
                    if (!bHasDates) {
                        if (bModelDates) {
                            JobModelRaw oStored = new ServerJobFactory().readJobModelRaw(oCon, oJob.lJobId);
                            if (oStored == null) return false;
                            oRaw.arCustomDates = oStored.arCustomDates;
                            oRaw.oSupSchedContainer = oStored.oSupSchedContainer;
                        } else {
                            oRaw.arCustomDates = oOld.getJobModel().arCustomDates;
                            oRaw.oSupSchedContainer = oOld.getJobModel().oSupSchedContainer;
                        }
                    }
                    SuperScheduler.getInstance().addJob(new WbFacade(oRaw, oOld.getOpDataChain()), oCon);
                }
            } else {
                if (!bHasDates) {
                    JobModelRaw oStored = new ServerJobFactory().readJobModelRaw(oCon, oJob.lJobId);
                    if (oStored == null) return false;
                    oRaw.arCustomDates = oStored.arCustomDates;
                    oRaw.oSupSchedContainer = oStored.oSupSchedContainer;
                }
                SuperScheduler.getInstance().addJob(new WbFacade(oRaw, readChain(oCon, oJob.lJobId)), oCon);
            }
            return true;
        } catch (SQLException e) {
            logError("Not able to update the schedule of job id=" + oJob.lJobId, e);
            return false;
        } finally {
            release(oCon);
        }
    }

    /**
     * Reads the job from the database into the scheduler (a retired job is dropped); true when the
     * job's row is there.
     */
    private boolean reloadJob(long lJobId) {
        DbConnection oCon = null;
        try {
            oCon = getCon();
            if (SuperScheduler.getInstance().reloadJob(oCon, lJobId) != null) return true;
            return new ServerJobFactory().readJobModelRaw(oCon, lJobId) != null;
        } catch (SQLException e) {
            logError("Not able to reload job id=" + lJobId, e);
            return false;
        } finally {
            release(oCon);
        }
    }

    private ArrayList<OpData> readChain(DbConnection oCon, long lJobId) throws SQLException {
        ArrayList<OpData> arChain = new ArrayList<OpData>();
        for (TaskModelRO oTask : new ServerJobFactory().readTaskModelList(oCon, lJobId)) {
            arChain.add(new OpData(oTask));
        }
        return arChain;
    }

    private int updateStatus(DbConnection oCon, long lJobId, int iStatus) throws SQLException {
        PreparedStatement oPs = oCon.getJdbcConnection().prepareStatement("UPDATE " + Schema.JOB
                + " SET tStatus=? WHERE idjob=?");
        try {
            oPs.setInt(1, iStatus);
            oPs.setLong(2, lJobId);
            return oPs.executeUpdate();
        } finally {
            oPs.close();
        }
    }

    private int updateRetired(DbConnection oCon, long lJobId, int iStatus, int iRetired)
            throws SQLException {
        PreparedStatement oPs = oCon.getJdbcConnection().prepareStatement("UPDATE " + Schema.JOB
                + " SET tStatus=?, tRetired=? WHERE idjob=?");
        try {
            oPs.setInt(1, iStatus);
            oPs.setInt(2, iRetired);
            oPs.setLong(3, lJobId);
            return oPs.executeUpdate();
        } finally {
            oPs.close();
        }
    }

    private DbConnection getCon() throws SQLException {
        if (_oDbCon != null) return _oDbCon;
        return ResourceFactory.getInstance().getPool().getDbConnection();
    }

    /** Gives back a connection taken from the pool; the constructor's one stays open. */
    private void release(DbConnection oCon) {
        if ((oCon != null) && (oCon != _oDbCon)) oCon.close();
    }

    private static void logError(String stMsg, Throwable t) {
        if (SysLog.getInstance() != null) SysLog.getInstance().logError(stMsg, t);
    }
}
