/*
 * Reads jobs and tasklets from two sources. From the live scheduler, readJobModel hands out the
 * facade itself. The list methods snapshot each held job into a JobModelRO while holding its
 * facade's monitor and order the snapshots by id. From the database, on a connection the caller
 * supplies, readJobModelRaw reads the js_job row and then its js_jobdate rows. readTasks runs
 * three queries in turn: tasklet rows, source-tasklet links and input beans. It joins the last two
 * onto the first through an id map. Each statement is closed in a finally block, and nothing is
 * committed.
 */
package dranovel.jobserver.core.flow.dba;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeMap;

import dranovel.common.db.DbConnection;
import dranovel.jobserver.core.flow.SuperScheduler;
import dranovel.jobserver.core.flow.WbFacade;
import dranovel.jobserver.util.Schema;

/**
 * Builds job and tasklet models: from the live scheduler (the jobs it holds now) and from the
 * database (js_job with its js_jobdate rows, js_jobbean with its links and input beans).
 */
public class ServerJobFactory {

    public ServerJobFactory() {
    }

    /** The scheduler's facade of a job, or null when the scheduler does not hold it. */
    public WbFacade readJobModel(long lJobId) {
        // The returned facade is live, not a snapshot: later scheduler changes show through it.
        return SuperScheduler.getInstance().getJob(lJobId);
    }

    /** Snapshots (JobModelRO) of all jobs the scheduler holds, by job id. */
    public ArrayList readJobModelList() {
        return readSchedJobs(false, 0L, 0L);
    }

    /**
     * Snapshots (JobModelRO) of the jobs the scheduler holds whose next run falls between the two
     * times (epoch ms, both included), by job id.
     */
    public ArrayList readJobModelList(long lFrom, long lTo) {
        return readSchedJobs(true, lFrom, lTo);
    }

    /**
     * With bRange false, lFrom and lTo are ignored and every held job is listed.
     */
    private ArrayList readSchedJobs(boolean bRange, long lFrom, long lTo) {
        // The TreeMap orders results by job id; a second snapshot with the same id would replace
        // the first.
        TreeMap<Long, JobModelRO> oById = new TreeMap<Long, JobModelRO>();
        for (WbFacade oFacade : SuperScheduler.getInstance().getJobList()) {
            JobModelRO oModel;
            // The model is read, filtered and copied while holding the facade's monitor, so code
            // that synchronizes on the same facade cannot change it mid-copy.
            synchronized (oFacade) {
                JobModelRaw oRaw = oFacade.getJobModel();
                if (bRange) {
                    // A job with no next run never appears in a ranged list.
                    if (oRaw.dtNext == null) continue;
                    long lNext = oRaw.dtNext.getTime();
                    // Both bounds are inclusive: with lFrom 1000 and lTo 2000, a next run at 2000
                    // is kept and one at 2001 is skipped.
                    if ((lNext < lFrom) || (lNext > lTo)) continue;
                }
                oModel = new JobModelRO(oRaw);
            }
            oById.put(oModel.getJobId(), oModel);
        }
        return new ArrayList<JobModelRO>(oById.values());
    }

    // ------------------------------------------------------------------ database

    /** Ids of all jobs in the database, ascending. */
    public ArrayList<Long> readJobIds(DbConnection oCon) throws SQLException {
        ArrayList<Long> arIds = new ArrayList<Long>();
        PreparedStatement oPs = oCon.getJdbcConnection().prepareStatement(
                "SELECT idjob FROM " + Schema.JOB + " ORDER BY idjob");
        try {
            // The result set is not closed on its own; closing the statement in the finally block
            // closes it.
            ResultSet oRs = oPs.executeQuery();
            while (oRs.next()) arIds.add(oRs.getLong(1));
        } finally {
            oPs.close();
        }
        return arIds;
    }

    /**
     * A job with its custom dates and supplementary schedule as stored, or null when there is no
     * such job. Unset (NULL) columns give the defaults of JobModelRaw.
     */
    public JobModelRaw readJobModelRaw(DbConnection oCon, long lJobId) throws SQLException {
        JobModelRaw oRaw = null;
        PreparedStatement oPs = oCon.getJdbcConnection().prepareStatement(
                "SELECT * FROM " + Schema.JOB + " WHERE idjob=?");
        try {
            oPs.setLong(1, lJobId);
            ResultSet oRs = oPs.executeQuery();
            // Only the first row is read; if there is none, oRaw stays null and no date query
            // runs.
            if (oRs.next()) oRaw = readJob(oRs);
        } finally {
            oPs.close();
        }
        // The date rows are read on a second statement, opened after the first one is closed.
        if (oRaw != null) readJobDates(oCon, oRaw);
        return oRaw;
    }

    /**
     * Numeric columns go through getInt and getLong, so SQL NULL keeps the JobModelRaw default.
     * String and timestamp columns keep the null they read.
     */
    private JobModelRaw readJob(ResultSet oRs) throws SQLException {
        JobModelRaw r = new JobModelRaw();
        r.lJobId = oRs.getLong("IDJOB");
        r.stName = oRs.getString("STNAME");
        r.stDescr = oRs.getString("STDESCR");
        r.lResourceGrp = getLong(oRs, "IRESOURCEGRP", r.lResourceGrp);
        r.lJobGroup = getLong(oRs, "IDJOBGROUP", r.lJobGroup);
        r.tSched = getInt(oRs, "TSCHED", r.tSched);
        r.tStatus = getInt(oRs, "TSTATUS", r.tStatus);
        r.dtStart = oRs.getTimestamp("DTSTART");
        r.dtNext = oRs.getTimestamp("DTNEXT");
        r.dtLast = oRs.getTimestamp("DTLAST");
        r.dtEndBy = oRs.getTimestamp("DTENDBY");
        r.lExpireInterval = getLong(oRs, "IEXPIREVAL", r.lExpireInterval);
        r.iChoose = getInt(oRs, "ICHOOSE", r.iChoose);
        r.lField0 = getLong(oRs, "IFIELD0", r.lField0);
        r.lField1 = getLong(oRs, "IFIELD1", r.lField1);
        r.lField2 = getLong(oRs, "IFIELD2", r.lField2);
        r.lField3 = getLong(oRs, "IFIELD3", r.lField3);
        r.lEffOffset = getLong(oRs, "IEFFOFFSET", r.lEffOffset);
        r.lPriorEffOffset = getLong(oRs, "IPRIOREFFOFFSET", r.lPriorEffOffset);
        r.lSchedMax = getLong(oRs, "ISCHEDMAX", r.lSchedMax);
        r.lSchedCounter = getLong(oRs, "ISCHEDCOUNTER", r.lSchedCounter);
        r.lSchedTotal = getLong(oRs, "ISCHEDTOTAL", r.lSchedTotal);
        r.tRelative = getInt(oRs, "TRELATIVE", r.tRelative);
        r.tSkip = getInt(oRs, "TSKIP", r.tSkip);
        r.stDepend1 = oRs.getString("STDEPEND1");
        r.stDepend2 = oRs.getString("STDEPEND2");
        r.stDepend3 = oRs.getString("STDEPEND3");
        r.stAlertAddresses = oRs.getString("STALERTADDRESSES");
        r.iPriority = getInt(oRs, "IPRIORITY", r.iPriority);
        r.iWorkType = getInt(oRs, "IWORKTYPE", r.iWorkType);
        r.iJobSchedEnabled = getInt(oRs, "IJOBSCHEDENABLED", r.iJobSchedEnabled);
        r.iJobRunMode = getInt(oRs, "IJOBRUNMODE", r.iJobRunMode);
        r.iAppLaunchEnabled = getInt(oRs, "IAPPLAUNCHENABLED", r.iAppLaunchEnabled);
        r.tOneAtTime = getInt(oRs, "TONEATTIME", r.tOneAtTime);
        r.tExpireLogging = getInt(oRs, "TEXPIRELOGGING", r.tExpireLogging);
        r.tExtJvmMode = getInt(oRs, "TEXTJVMMODE", r.tExtJvmMode);
        r.iExtJvmMaxMem = getInt(oRs, "IEXTJVMMAXMEM", r.iExtJvmMaxMem);
        r.tExtJvmUseContListener = getInt(oRs, "TEXTJVMUSECONTLISTENER", r.tExtJvmUseContListener);
        r.tExtJvmUseMuleLoader = getInt(oRs, "TEXTJVMUSEMULELOADER", r.tExtJvmUseMuleLoader);
        r.tRetired = getInt(oRs, "TRETIRED", r.tRetired);
        r.tRetryConfig = getInt(oRs, "TRETRYCONFIG", r.tRetryConfig);
        r.iRetryLimit = getInt(oRs, "IRETRYLIMIT", r.iRetryLimit);
        r.stUnixUser = oRs.getString("STUNIXUSER");
        r.iMesosCpu = getInt(oRs, "IMESOSCPU", r.iMesosCpu);
        r.iMesosMem = getInt(oRs, "IMESOSMEM", r.iMesosMem);
        r.stCmdScript = oRs.getString("STCMDSCRIPT");
        r.tExecutorType = getInt(oRs, "TEXECUTORTYPE", r.tExecutorType);
        return r;
    }

    /** Fills the custom dates (by date) and the supplementary schedule of a job. */
    private void readJobDates(DbConnection oCon, JobModelRaw oRaw) throws SQLException {
        ArrayList arCustom = new ArrayList();
        SupSchedContainer oSup = new SupSchedContainer();
        boolean bSup = false;
        PreparedStatement oPs = oCon.getJdbcConnection().prepareStatement(
                "SELECT idRec,dtSched,dtExpire,dtEffPrior,dtEff,tRecType,tDaysWeek FROM "
                + Schema.JOBDATE + " WHERE idJob=? ORDER BY dtSched,idRec");
        try {
            oPs.setLong(1, oRaw.lJobId);
            ResultSet oRs = oPs.executeQuery();
            while (oRs.next()) {
                long lRec = oRs.getLong(1);
                // Rows whose tRecType matches none of the four kinds are skipped.
                int iType = oRs.getInt(6);
                if (iType == SupSchedContainer.REC_CUSTOM_DATE) {
                    arCustom.add(new CustomDateModel(oRaw.lJobId, lRec, oRs.getTimestamp(2),
                            oRs.getTimestamp(3), oRs.getTimestamp(4), oRs.getTimestamp(5)));
                } else if (iType == SupSchedContainer.REC_INCLUDE_DATE) {
                    oSup.addIncludeDate(new DateSchedModel(oRaw.lJobId, lRec, oRs.getTimestamp(2)));
                    bSup = true;
                } else if (iType == SupSchedContainer.REC_EXCLUDE_RANGE) {
                    oSup.addExDateRange(new DateRangeModel(oRaw.lJobId, lRec, oRs.getTimestamp(2),
                            oRs.getTimestamp(3), getInt(oRs, "TDAYSWEEK", 1)));
                    bSup = true;
                } else if (iType == SupSchedContainer.REC_INCLUDE_TIME) {
                    oSup.addIncludeTime(new DateRangeModel(oRaw.lJobId, lRec, oRs.getTimestamp(2),
                            oRs.getTimestamp(3), getInt(oRs, "TDAYSWEEK", 1)));
                    bSup = true;
                }
            }
        } finally {
            oPs.close();
        }
        // After reading, arCustomDates is always a list, possibly empty. The supplementary
        // schedule is null unless at least one such row was found.
        oRaw.arCustomDates = arCustom;
        oRaw.oSupSchedContainer = bSup ? oSup : null;
    }

    /** The tasklets of a job in chain order (sequence, then id). */
    public ArrayList<TaskModelRO> readTaskModelList(DbConnection oCon, long lJobId)
            throws SQLException {
        return readTasks(oCon, lJobId, -1L);
    }

    /** One tasklet of a job, or null when there is no such tasklet. */
    public TaskModelRO readTaskModel(DbConnection oCon, long lJobId, long lTaskId)
            throws SQLException {
        ArrayList<TaskModelRO> arList = readTasks(oCon, lJobId, lTaskId);
        if (arList.isEmpty()) return null;
        return arList.get(0);
    }

    /** The tasklets of a job; all of them for a task id of -1. */
    private ArrayList<TaskModelRO> readTasks(DbConnection oCon, long lJobId, long lTaskId)
            throws SQLException {
        ArrayList<TaskModelRO> arList = new ArrayList<TaskModelRO>();
        HashMap<Long, TaskModelRO> oById = new HashMap<Long, TaskModelRO>();
        // The same optional filter goes into all three queries, so when a task id is given it is
        // always bound as parameter 2.
        String stTask = (lTaskId == -1L) ? "" : " AND idtask=?";
        PreparedStatement oPs = oCon.getJdbcConnection().prepareStatement(
                "SELECT idtask,iseq,stname,stdescr,sttype,ienabled,ierrordep,iiosave,ithreadjoin,"
                + "stmuleendpoints,sthtmlinject FROM " + Schema.TASKBEAN + " WHERE idjob=?"
                + stTask + " ORDER BY iseq,idtask");
        try {
            oPs.setLong(1, lJobId);
            if (lTaskId != -1L) oPs.setLong(2, lTaskId);
            ResultSet oRs = oPs.executeQuery();
            while (oRs.next()) {
                // NULL flag columns fall back to 1, or to 0 for ITHREADJOIN, instead of the 0 that
                // getInt would return.
                TaskModelRO oTask = new TaskModelRO(lJobId, oRs.getLong(1), oRs.getLong(2),
                        oRs.getString(3), oRs.getString(4), oRs.getString(5),
                        getInt(oRs, "IENABLED", 1), getInt(oRs, "IERRORDEP", 1),
                        getInt(oRs, "IIOSAVE", 1), getInt(oRs, "ITHREADJOIN", 0),
                        oRs.getString(10), oRs.getString(11));
                arList.add(oTask);
                oById.put(oTask.getId(), oTask);
            }
        } finally {
            oPs.close();
        }
        // With no tasklets, the link and input-bean queries are skipped.
        if (arList.isEmpty()) return arList;

        oPs = oCon.getJdbcConnection().prepareStatement("SELECT idtask,idsourcetask FROM "
                + Schema.TASKBEAN_REL + " WHERE idjob=?" + stTask + " ORDER BY idsourcetask");
        try {
            oPs.setLong(1, lJobId);
            if (lTaskId != -1L) oPs.setLong(2, lTaskId);
            ResultSet oRs = oPs.executeQuery();
            while (oRs.next()) {
                // Links whose tasklet is not in the list are ignored; source ids are added in
                // ascending order.
                TaskModelRO oTask = oById.get(oRs.getLong(1));
                if (oTask != null) oTask.addSourceTasklet(oRs.getLong(2));
            }
        } finally {
            oPs.close();
        }

        // This query has no ORDER BY, so input beans are added in whatever order the database
        // returns them.
        oPs = oCon.getJdbcConnection().prepareStatement("SELECT idtask,dteff,clbean FROM "
                + Schema.TB_PROP_REL + " WHERE idjob=?" + stTask);
        try {
            oPs.setLong(1, lJobId);
            if (lTaskId != -1L) oPs.setLong(2, lTaskId);
            ResultSet oRs = oPs.executeQuery();
            while (oRs.next()) {
                TaskModelRO oTask = oById.get(oRs.getLong(1));
                if (oTask != null) oTask.addInputBean(oRs.getTimestamp(2), oRs.getString(3));
            }
        } finally {
            oPs.close();
        }
        return arList;
    }

    /**
     * getInt returns 0 for SQL NULL, so wasNull decides; e.g. a NULL IPRIORITY gives the default
     * 10, not 0.
     */
    private static int getInt(ResultSet oRs, String stCol, int iDefault) throws SQLException {
        int i = oRs.getInt(stCol);
        if (oRs.wasNull()) return iDefault;
        return i;
    }

    /**
     * Same rule for long columns, e.g. a NULL ISCHEDMAX gives the default -1.
     */
    private static long getLong(ResultSet oRs, String stCol, long lDefault) throws SQLException {
        long l = oRs.getLong(stCol);
        if (oRs.wasNull()) return lDefault;
        return l;
    }
}
