/*
 * Records each job run's lifecycle as a row in the job-log table, keyed by run ID, plus a
 * companion row in the Mesos run table for runs placed on Mesos. A run row is first inserted by
 * testModeJobLogging, scheduledDirectToJP or scheduledWbStarting. Later calls update that same row
 * by idrun as the run moves from queue to processing to exit, so those updates assume the insert
 * already happened; an UPDATE that matches no row changes nothing. Startup, shutdown and heartbeat
 * sweeps relabel whole sets of rows, and the retry helpers then read and relabel the rows that
 * shutdown left TERMINATED. Each method builds its SQL, runs it on the caller's DbConnection and
 * closes the statement in finally; none of them commits or rolls back.
 */
package dranovel.jobserver.core.flow;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import dranovel.common.db.DbConnection;
import dranovel.common.util.Debug;
import dranovel.jobserver.mesos.MesosJobRunInfo;
import dranovel.jobserver.mesos.MesosSlaveRunInfo;
import dranovel.jobserver.util.DateUtil;
import dranovel.jobserver.util.DbPropUtil;
import dranovel.jobserver.util.Schema;

/**
 * Holds no instance fields, so any instance can serve any call and callers may create one where
 * needed.
 */
public class StatusTable {

    public static final long ONETIME_JP = -1L;

    /**
     * Value of iexitstatus for a run waiting in a queue. cleanUpOnQueuedDelete and
     * cleanupQueuedJobsThatDontExist match on it; the count query in the latter uses the literal
     * 0, which is the same number.
     */
    public static final int QUEUED = 0;

    // for MESOS only, immediately after queue finds and before allocating on slave.
    public static final int STARTING_MESOS = 8;

    /**
     * Value of iexitstatus for a running job. scheduledDirectToJP and mesosRunning write it, and
     * jpStartingViaQueue writes the literal 1, which is equal. The shutdown sweeps and
     * killJobRequest only touch rows in this state.
     */
    public static final int PROCESSING = 1;

    /**
     * testModeJobLogging writes this directly, because its row is inserted already finished.
     */
    public static final int COMPLETED = 2;

    public static final int FAILURE = 3;
    
    /**
     * Written by the shutdown sweeps, queue deletion and the lost-heartbeat sweep. Combined with
     * REASON_SYSTEM_SHUTDOWN, it is what findRetryJobRuns looks for.
     */
    public static final int TERMINATED = 4;
    
    /**
     * pendingEJs collects the run IDs of rows in this state.
     */
    public static final int PENDING_APPROVAL = 5;
    
    /**
     * This value and TERMINATED_RETRY are the final labels once a retry decision is made. Because
     * findRetryJobRuns filters on TERMINATED, a relabelled row is not returned again.
     */
    public static final int TERMINATED_NOT_RETRY = 6;
    
    public static final int TERMINATED_RETRY = 7;
    
    /**
     * Reason codes are stored in iexitreason, separately from the status codes in iexitstatus.
     */
    public static final int REASON_NA = 0;
    
    public static final int REASON_NORMAL = 1;
    
    /**
     * Its value 2 is bound by scheduledWbStarting when the forced status equals 4, the same number
     * as TERMINATED.
     */
    public static final int REASON_EXIT_JOB = 2;
    
    public static final int REASON_FAILURE_EXIT_JOB = 3;
    
    public static final int REASON_INTERNAL_ERROR = 4;
    
    public static final int REASON_KILL_JOB = 5;
    
    /**
     * Written by cleanUpOnStartUp and shutdownAllJobsCleanup. findRetryJobRuns and
     * cleanUpOnStartUpMarkAsNotRetry then select on it, so this reason is what marks a run as a
     * retry candidate.
     */
    public static final int REASON_SYSTEM_SHUTDOWN = 6;
    
    public static final int REASON_DELETED_QUEUE = 7;
    
    /**
     * Set by cleanupQueuedJobsThatDontExist for queued rows whose queue entry is gone.
     */
    public static final int REASON_QUEUE_FAILURE = 8;
    
    /**
     * Set by cleanUpMesosNoHeartbeatJobRuns when a Mesos run's heartbeat is older than the
     * timeout.
     */
    public static final int REASON_LOST = 9;
    
    /**
     * One result row of findRetryJobRuns: the run ID, the retry setting stored on the run row
     * (jl.tretryconfig) and the retry setting of its job (j.tretryconfig).
     */
    static public class JobRunRetryStruct {
        private long lRunID = -1L;
        private int tRunRetryConfig = 1;
        private int tJobRetryConfig = 1;
        private JobRunRetryStruct(){}
        public JobRunRetryStruct(long l, int rRetry, int jRetry){
            this.lRunID = l;
            this.tRunRetryConfig = rRetry;
            this.tJobRetryConfig = jRetry;
        }
        public long getRunID(){
            return this.lRunID;
        }
        /**
         * A run is retried only when both settings are non-zero; any other value, negative
         * included, counts as enabled. Example: run setting 2 with job setting 0 gives false, and
         * 2 with 1 gives true.
         */
        public boolean isRetryJobRun(){
            if ((tJobRetryConfig == 0)||(tRunRetryConfig == 0)) 
                return false;
            return true;
        }
        /**
         * Returns only the run-level setting; the job-level setting is used solely by
         * isRetryJobRun.
         */
        public int getRetryJobRunType(){
            return this.tRunRetryConfig;
        }
    }

    /**
     * Inserts one row that is already finished: istatus takes the forced status, iexitstatus is
     * COMPLETED and the reason is REASON_NORMAL. The enqueue, run, enter and exit times all take
     * the run date, so the run shows zero duration. No node or retry setting is written.
     */
    public void testModeJobLogging(WbState wbState, DbConnection dbConnection)
            throws SQLException {
        // Twelve columns and twelve placeholders. The setter order below must follow this column
        // order exactly.
        String sql = "INSERT INTO " + Schema.JOB_LOG + " (idrun,idjob,dtenterq,dtsched,istatus,iresgrp,iexitstatus,dtrun,stuser,dtenterwp,dtexitwp,iexitreason)"
                + " values (?,?,?,?,?,?,?,?,?,?,?,?)";
        PreparedStatement ps = null;
        try {
            ps = dbConnection.getJdbcConnection().prepareStatement(sql);

            // Each setter takes the next position through counter++, so adding a column means
            // adding its setter at the matching place.
            int counter = 1;
            ps.setLong(counter++, wbState.getRunId());
            ps.setLong(counter++, wbState.getId());
            ps.setLong(counter++, wbState.getRunDate().getTime());
            ps.setLong(counter++, wbState.getSchedTime().getTime());
            ps.setInt(counter++, wbState.getForcedStatus());
            ps.setLong(counter++, wbState.getResourceGroup());
            ps.setInt(counter++, COMPLETED);
            ps.setLong(counter++, wbState.getRunDate().getTime());
            ps.setString(counter++, wbState.getUserName());
            ps.setLong(counter++, wbState.getRunDate().getTime()); // enterWp
            ps.setLong(counter++, wbState.getRunDate().getTime()); // exitWp
            ps.setInt(counter++, REASON_NORMAL); // exitREason

            ps.executeUpdate();
        } finally {
            if (ps != null) {
                ps.close();
            }
        }
    }

    /*
     * The job run immediately goes into PROCESSING status without the waiting queue step
     */
    public void scheduledDirectToJP(WbState wbState, DbConnection dbConnection)
            throws SQLException {

        // One instant is used for both dtenterq and dtenterwp, so the queue entry time and the
        // processing start time are equal for a run that skips the queue.
        long now = System.currentTimeMillis();

        // NOTE: never shows status=STARTING_MESOS, that is only for a standby/waiting.

        StringBuffer sb = new StringBuffer("INSERT INTO " + Schema.JOB_LOG);
        sb.append(" (idrun,idjob,dtenterq,");
        // dtsched is optional. The same null test appears at the placeholder list and at the
        // setter, and all three must change together or the placeholder count will not match the
        // bound values.
        if (wbState.getSchedTime() != null) sb.append("dtsched,");
        sb.append("istatus,iresgrp,iexitstatus,dtrun,stuser,dtenterwp,idnode,tretryconfig ");
        // tjvmmode and idrunorig get literal values in the VALUES list rather than placeholders,
        // so they do not shift the bind positions. Example: with a schedule time, an external JVM
        // and original run 55, the statement has 12 placeholders followed by ",1,55".
        if (wbState.isExternalJVM())
            sb.append(",tjvmmode");
        // -1 is taken as "no original run", and only then is idrunorig left out.
        if (wbState.getRetryOrigRunID() != -1)
            sb.append(",idrunorig");
        sb.append(") ");
        sb.append("values (?,?,?,");

        if (wbState.getSchedTime() != null) sb.append("?,");
        // Eight placeholders for istatus, iresgrp, iexitstatus, dtrun, stuser, dtenterwp, idnode
        // and tretryconfig, bound in that order below.
        sb.append("?,?,?,?,?,?,?,?");
        if (wbState.isExternalJVM())
            sb.append(",1");
        if (wbState.getRetryOrigRunID() != -1)
            sb.append("," + wbState.getRetryOrigRunID());
        sb.append(")");

        PreparedStatement ps = null;
        try {
            Debug.print_3("scheduledDirectToJP: " + sb.toString(), this);

            ps = dbConnection.getJdbcConnection().prepareStatement(sb.toString());

            int ctr = 1;
            ps.setLong(ctr++, wbState.getRunId());
            ps.setLong(ctr++, wbState.getId());
            ps.setLong(ctr++, now);

            if (wbState.getSchedTime() != null)
                ps.setLong(ctr++, wbState.getSchedTime().getTime());
            ps.setInt(ctr++, wbState.getForcedStatus());
            ps.setLong(ctr++, wbState.getResourceGroup());
            ps.setInt(ctr++, PROCESSING);
            ps.setLong(ctr++, wbState.getRunDate().getTime());
            ps.setString(ctr++, wbState.getUserName());
            ps.setLong(ctr++, now); // enterWp
            ps.setLong(ctr++, wbState.getNodeID()); // node
            ps.setInt(ctr++, wbState.getRetryConfig());

            ps.executeUpdate();

        } finally {
            if (ps != null)
                ps.close();
        }
    }

    /**
     * Inserts a queued row. It has no dtenterwp and no idnode; jpStartingViaQueue or
     * jpStartingViaQueueMesos fill those in later with an UPDATE on the same idrun.
     */
    public void scheduledWbStarting(WbState wbState, DbConnection dbConnection)
            throws SQLException {

        StringBuffer sb = new StringBuffer("INSERT INTO " + Schema.JOB_LOG);
        sb.append(" (idrun,idjob,dtenterq,");
        if (wbState.getSchedTime() != null) sb.append("dtsched,");
        // Here the optional columns come before istatus, and their literals at the same point in
        // VALUES keep both lists aligned.
        if (wbState.isExternalJVM())
            sb.append("tjvmmode,");
        if (wbState.getRetryOrigRunID() != -1)
            sb.append("idrunorig,");
        sb.append("istatus,iresgrp,iexitstatus,dtrun,stuser,tretryconfig) ");
        sb.append("values (?,?,?,");

        if (wbState.getSchedTime() != null) sb.append("?,");
        if (wbState.isExternalJVM())
            sb.append("1,");
        if (wbState.getRetryOrigRunID() != -1)
            sb.append(wbState.getRetryOrigRunID() + ",");
        // Six placeholders for istatus, iresgrp, iexitstatus, dtrun, stuser and tretryconfig.
        sb.append("?,?,?,?,?,?)");

        PreparedStatement ps = null;
        try {
            Debug.print_3("scheduledWbStarting: " + sb.toString(), this);

            ps = dbConnection.getJdbcConnection().prepareStatement(sb.toString());

            int counter = 1;
            ps.setLong(counter++, wbState.getRunId());
            ps.setLong(counter++, wbState.getId());
            ps.setLong(counter++, System.currentTimeMillis());

            if (wbState.getSchedTime() != null)
                ps.setLong(counter++, wbState.getSchedTime().getTime());
            ps.setInt(counter++, wbState.getForcedStatus());
            ps.setLong(counter++, wbState.getResourceGroup());

            // The third value bound is iexitstatus. It gets REASON_EXIT_JOB (2) when the forced
            // status is 4, and otherwise REASON_NA (0), which is the same number as QUEUED, the
            // state the queue cleanups match.
            if (wbState.getForcedStatus() == 4) ps
                    .setInt(counter++, REASON_EXIT_JOB);
            else ps.setInt(counter++, REASON_NA);

            ps.setLong(counter++, wbState.getRunDate().getTime());
            ps.setString(counter++, wbState.getUserName());
            ps.setInt(counter++, wbState.getRetryConfig());
            ps.executeUpdate();
        } finally {
            if (ps != null) {
                ps.close();
            }
        }
    }

    /**
     * Moves a queued row to STARTING_MESOS, stamps dtenterwp and records the resource group. Then,
     * when the run is Mesos, it inserts the Mesos run row holding the offer, executor and task
     * IDs. The two statements run one after the other on the same connection.
     */
    public void jpStartingViaQueueMesos(WbState wbState, DbConnection dbConnection, long resgrp) throws SQLException {

        StringBuffer sb = new StringBuffer();

        sb.append("UPDATE " + Schema.JOB_LOG + " SET dtenterwp=?");
        sb.append(" , iresgrp=" + resgrp);

        sb.append(" , iexitstatus=" + STARTING_MESOS);

        // idnode is written only when the node ID is not -3; otherwise the stored node is left as
        // is.
        if (wbState.getNodeID() != -3L) sb.append(" , idnode=" + wbState.getNodeID());
        sb.append(" WHERE idrun=" + wbState.getRunId());

        PreparedStatement ps = null;
        PreparedStatement ps1 = null;

        try {

            ps = dbConnection.getJdbcConnection().prepareStatement(sb.toString());
            ps.setLong(1, System.currentTimeMillis());
            ps.executeUpdate();

            // Only Mesos runs get a row in the Mesos table. The count, list and heartbeat queries
            // join on that row, so they never see a run without one.
            if (wbState.isMesos()) {
                // insert into mesos jobs table
                sb.setLength(0);
                sb.append("INSERT INTO " + Schema.MESOS_JOBRUN);
                sb.append(" (idrun,idjob,idresgrp,icpurequest,imemrequest,stservername,stserverid,stexecutorid,sttaskid,dtheartbeat,texecutortype");
                // The command-script column is added only when the script is non-blank after
                // trimming. The same test at the placeholder and at the setter keeps the three in
                // step. A script of only spaces gives 11 columns.
                if (wbState.getMesosCmdScript() != null && wbState.getMesosCmdScript().trim().length() > 0) sb
                        .append(",stcmdscript");
                sb.append(")");
                sb.append(" values (?,?,?,?,?,?,?,?,?,?,?");
                if (wbState.getMesosCmdScript() != null && wbState.getMesosCmdScript().trim().length() > 0) sb
                        .append(",?");
                sb.append(")");

                ps1 = dbConnection.getJdbcConnection().prepareStatement(sb.toString());

                int ctr = 1;
                ps1.setLong(ctr++, wbState.getRunId());
                ps1.setLong(ctr++, wbState.getId());
                ps1.setLong(ctr++, wbState.getResourceGroup());
                // The CPU request is stored as an integer number of tenths, and the cast
                // truncates: 1.5 becomes 15, and 0.25 becomes 2.
                ps1.setInt(ctr++, (int) (wbState.getMesosCpuRequest() * 10.0));
                ps1.setInt(ctr++, wbState.getMesosMemRequest());
                // The hostname goes through DbPropUtil.trimField with a limit of 64, where the
                // message fields in this class use 255.
                ps1.setString(ctr++,
                        DbPropUtil.trimField(wbState.getMesosRawResourceOffered().getOffer().getHostname(), 64));
                ps1.setString(ctr++, wbState.getMesosRawResourceOffered().getOffer().getSlaveId().getValue());
                ps1.setString(ctr++, wbState.getMesosRawResourceOffered().getExecutorID().getValue());
                ps1.setString(ctr++, wbState.getMesosRawResourceOffered().getTaskID().getValue());

                // The heartbeat starts at the insert time, so a newly placed run counts as live
                // for countMesosRunningJobs. It is not swept by cleanUpMesosNoHeartbeatJobRuns
                // until the timeout has passed. This column is a Timestamp, whereas the job-log
                // times are epoch milliseconds.
                ps1.setTimestamp(ctr++, new Timestamp(System.currentTimeMillis()));
                ps1.setInt(ctr++, wbState.getMesosExecutorType());
                if (wbState.getMesosCmdScript() != null && wbState.getMesosCmdScript().trim().length() > 0) ps1
                        .setString(ctr++, wbState.getMesosCmdScript());

                ps1.executeUpdate();
            }

        } finally {
            // Both statements are closed in finally; ps1 stays null when the run is not Mesos.
            if (ps != null) ps.close();
            if (ps1 != null) ps1.close();
        }

    }

    /**
     * The non-Mesos form of the queue-to-processing step. It writes the same columns but sets
     * iexitstatus to 1 and inserts no Mesos row.
     */
    public void jpStartingViaQueue(WbState wbState, DbConnection dbConnection,
            long resgrp) throws SQLException {

        StringBuffer sb = new StringBuffer();

        sb.append("UPDATE " + Schema.JOB_LOG + " SET dtenterwp=?");
        sb.append(" , iresgrp=" + resgrp);

        sb.append(" , iexitstatus=1"); // for queues, set EXIT = 1 - important for
        // queueing

        if (wbState.getNodeID() != -3L)
            sb.append(" , idnode=" + wbState.getNodeID());
        sb.append(" WHERE idrun=" + wbState.getRunId());

        PreparedStatement ps = null;

        try {
            ps = dbConnection.getJdbcConnection().prepareStatement(sb.toString());
            ps.setLong(1, System.currentTimeMillis());

            ps.executeUpdate();
        } finally {
            if (ps != null)
                ps.close();
        }
    }

    /**
     * Node ID is always bound at position 1. The node name is bound at position 2 only when osname
     * is non-null; otherwise stnodename is left unchanged.
     */
    public void updateSourceNode(long runid, DbConnection dbConnection,
            long node, long osid, String osname) throws SQLException {

        StringBuffer sb = new StringBuffer();

        sb.append("UPDATE " + Schema.JOB_LOG + " SET idnode=?");

        if (osname != null) 
            sb.append(", stnodename=?");
        sb.append(" WHERE idrun=" + runid);

        PreparedStatement ps = null;

        try {
            ps = dbConnection.getJdbcConnection().prepareStatement(sb.toString());
            ps.setLong(1, node);
            if (osname != null)
                ps.setString(2, osname);

            ps.executeUpdate();

        } finally {
            if (ps != null)
                ps.close();
        }
    }

    /**
     * stuserexitmsg is always written, even when msg is null. iuserexitvalue is written only when
     * value is non-null, so the stored value is otherwise kept.
     */
    public void updateJobCustomValueMsg(long runid, DbConnection dbConnection,
            Integer value, String msg) throws SQLException {

        StringBuffer sb = new StringBuffer();

        sb.append("UPDATE " + Schema.JOB_LOG + " SET");

        String failMsgTrim = DbPropUtil.trimField(msg, 255);

        sb.append(" stuserexitmsg=?");

        if (value != null)
            sb.append(", iuserexitvalue=?");

        sb.append(" WHERE idrun=" + runid);


        PreparedStatement ps = null;
        int counter = 0;
        try {
            ps = dbConnection.getJdbcConnection().prepareStatement(sb.toString());

            Debug.print_3(sb.toString(), this);
            counter++;
            ps.setString(counter, failMsgTrim);

            if (value != null) {
                counter++;
                ps.setInt(counter, value);
            }
            ps.executeUpdate();
        } finally {
            if (ps != null) {
                ps.close();
            }
        }
    }

    /**
     * Uses the run ID of wbState and otherwise behaves exactly like the run-ID form.
     */
    public void jpExiting(WbState wbState, DbConnection dbConnection, int exitStatus, int exitReason, String failMsg, Integer userExitValue, String userExitMsg)
            throws SQLException {

        jpExiting(wbState.getRunId(), dbConnection, exitStatus, exitReason, failMsg, userExitValue, userExitMsg);
    }

    /**
     * Closes a run: stamps dtexitwp with the current time and writes the exit status and reason.
     * The fail message and the user exit value are optional, and the user exit message is always
     * written. Placeholders are numbered only for the parts present. Example: with no failMsg and
     * userExitValue 7, position 1 is the time, 2 is the value and 3 is the message.
     */
    public void jpExiting(long runid, DbConnection dbConnection, int exitStatus, int exitReason, String failMsg, Integer userExitValue, String userExitMsg)
            throws SQLException {

        StringBuffer sb = new StringBuffer();

        sb.append("UPDATE " + Schema.JOB_LOG + " SET dtexitwp=?");
        sb.append(" ,iexitstatus=" + exitStatus);
        sb.append(" ,iexitreason=" + exitReason);

        if (failMsg != null) {
            // The parameter is reassigned so that the trimmed text is what gets bound later.
            failMsg = DbPropUtil.trimField(failMsg, 255);
            sb.append(" ,stfailmsg=?");
        }

        if (userExitValue != null) sb.append(", iuserexitvalue=?");
        String userExitMsgTrim = DbPropUtil.trimField(userExitMsg, 255);
        sb.append(", stuserexitmsg=?");

        sb.append(" WHERE idrun=" + runid);

        PreparedStatement ps = null;
        int counter = 0;
        try {
            ps = dbConnection.getJdbcConnection().prepareStatement(sb.toString());

            Debug.print_3(sb.toString(), this);
            counter++;
            ps.setLong(counter, System.currentTimeMillis());

            if (failMsg != null) {
                counter++;
                ps.setString(counter, failMsg);
            }

            if (userExitValue != null) {
                counter++;
                ps.setInt(counter, userExitValue);
            }

            counter++;
            ps.setString(counter, userExitMsgTrim);

            ps.executeUpdate();

        } finally {
            if (ps != null)
                ps.close();
        }
    }

    /**
     * Marks runs still processing on the given node as terminated by system shutdown.
     * 
     * @param dbConnection
     * @param nodeid
     * @throws SQLException
     */
    public void cleanUpOnStartUp(DbConnection dbConnection, long nodeid) throws SQLException {

        StringBuffer sb = new StringBuffer();

        // iexitreason = REASON_SYSTEM_SHUTDOWN

        sb.append("UPDATE " + Schema.JOB_LOG + " SET dtexitwp=?, " + "iexitstatus="
                + TERMINATED);
        sb.append(", iexitreason=" + REASON_SYSTEM_SHUTDOWN);

        // TODO exclude mesos nodes
        sb.append(" WHERE iexitstatus =" + PROCESSING + " AND dtexitwp IS NULL");

        // A negative node ID matches every row with a negative idnode, not only that exact value.
        // A non-negative ID matches just that node. Only rows still PROCESSING with no exit time
        // are changed.
        if (nodeid < 0) {
            sb.append(" AND idnode < 0");
        } else {
            sb.append(" AND idnode = " + nodeid);
        }

        PreparedStatement ps = null;

        try {
            ps = dbConnection.getJdbcConnection().prepareStatement(sb.toString());

            ps.setLong(1, System.currentTimeMillis());

            ps.executeUpdate();
        } finally {
            if (ps != null)
                ps.close();
        }
    }

    /**
     * Same sweep as cleanUpOnStartUp, with an optional message stored in stfailmsg.
     */
    public void shutdownAllJobsCleanup(DbConnection dbConnection, String msg, long filterNodeID) throws SQLException {
        StringBuffer sb = new StringBuffer();

        // iexitreason = REASON_SYSTEM_SHUTDOWN

        sb.append("UPDATE " + Schema.JOB_LOG + " SET dtexitwp=?, " + "iexitstatus="
                + TERMINATED);

        sb.append(", iexitreason=" + REASON_SYSTEM_SHUTDOWN);

        if (msg != null) {
            msg = DbPropUtil.trimField(msg, 255);
            sb.append(" ,stfailmsg=?");
        }

        //TODO exclude mesos nodes
        sb.append(" WHERE iexitstatus=" + PROCESSING + " AND dtexitwp IS NULL");

        if (filterNodeID < 0) {
            sb.append(" AND idnode < 0");
        } else {
            sb.append(" AND idnode = " + filterNodeID);
        }
        PreparedStatement ps = null;

        try {
            ps = dbConnection.getJdbcConnection().prepareStatement(sb.toString());

            ps.setLong(1, System.currentTimeMillis());
            // The message is bound at position 2 only when it was added to the SET list; the time
            // is always at position 1.
            if (msg != null)
                ps.setString(2, msg);

            ps.executeUpdate();
        } finally {
            if (ps != null)
                ps.close();
        }
    }

    /**
     * Terminates queued rows of one resource group with REASON_DELETED_QUEUE.
     */
    public void cleanUpOnQueuedDelete(DbConnection dbConnection, long resourceID, long runid) throws SQLException {
        StringBuffer sb = new StringBuffer();

        // iexitreason = REASON_DELETED_QUEUE
        sb.append("UPDATE " + Schema.JOB_LOG + " SET dtexitwp=?, " + "iexitstatus="
                + TERMINATED);
        sb.append(", iexitreason=" + REASON_DELETED_QUEUE);
        sb.append(" WHERE iexitstatus =" + QUEUED);
        sb.append(" AND iresgrp=" + resourceID);
        // A runid of -1 affects every queued run in the group; any other value limits the update
        // to that run.
        if (runid != -1) sb.append(" AND idrun=" + runid);
        PreparedStatement ps = null;
        try {
            ps = dbConnection.getJdbcConnection().prepareStatement(sb.toString());

            ps.setLong(1, System.currentTimeMillis());

            ps.executeUpdate();
        } finally {
            if (ps != null)
                ps.close();
        }
    }

    /**
     * this is for jp-queued runs, where the queue has been deleted while the runs are still QUEUED.
     * @param dbConnection
     * @throws SQLException
     */
    public void cleanupQueuedJobsThatDontExist(DbConnection dbConnection) throws SQLException {
        StringBuffer sb = new StringBuffer();
        int numRec = 0;
        Statement s = null;

        // Counting first lets the method return early, without running the UPDATE, when no row is
        // queued.
        sb.append("SELECT COUNT(idrun) AS NUM_REC FROM " + Schema.JOB_LOG);
        sb.append(" WHERE iexitstatus=0");

        try {
            s = dbConnection.getJdbcConnection().createStatement();
            ResultSet rs = s.executeQuery(sb.toString());
            if (rs.next()) {
                numRec = rs.getInt("NUM_REC");  
                if (numRec == 0) 
                    return;
            }
        } finally {
            // Closing the Statement also closes its ResultSet.
            if (s != null) s.close();
        }
    
        PreparedStatement ps = null;
        sb.setLength(0);

        // Any queued row whose idrun has no entry in the queue table is closed as
        // TERMINATED_NOT_RETRY, so it is never offered for retry.
        sb.append("UPDATE " + Schema.JOB_LOG + " SET dtexitwp=?, " + "iexitstatus="
                + TERMINATED_NOT_RETRY);
        sb.append(", iexitreason=" + REASON_QUEUE_FAILURE);
        sb.append(" WHERE iexitstatus =" + QUEUED);
        sb.append(" AND idrun NOT IN (SELECT IDRUN FROM "+Schema.QUEUE+")");
        try {
            ps = dbConnection.getJdbcConnection().prepareStatement(sb.toString());
            ps.setLong(1, System.currentTimeMillis());
            ps.executeUpdate();
        } finally {
            if (ps != null)
                ps.close();
        }
    }
    
    /**
     * Returns the IDs of runs in PENDING_APPROVAL as Strings, not Longs, so lookups in the
     * returned raw Set need string keys. The set is empty when no run is pending.
     */
    public Set pendingEJs(DbConnection dbConnection) throws SQLException {
        StringBuffer sb = new StringBuffer();
        Set pendingEjRunIDs = new HashSet();
        
        sb.append("SELECT idrun FROM "+Schema.JOB_LOG);
        sb.append(" WHERE iexitstatus="+PENDING_APPROVAL);
        
        Statement s = null;
        try {
            s = dbConnection.getJdbcConnection().createStatement();
            ResultSet rs = s.executeQuery(sb.toString());
            while (rs.next()) {
                pendingEjRunIDs.add(String.valueOf(rs.getLong(1)));
            }
            
        } finally {
            if (s != null) s.close();
        }
        return pendingEjRunIDs;
    }

    /**
     * Sets iwarn when warnOrError is 0 and ierror for any other value. Flags are only ever set to
     * 1 here, never cleared. The row is matched on both run ID and job ID.
     */
    public void errorWarnUpdate(RunContextImp rctx, DbConnection dbConnection,
            int warnOrError) throws SQLException {

        StringBuffer sb = new StringBuffer();

        sb.append("UPDATE " + Schema.JOB_LOG + " SET ");

        // 0 marks a warning, anything else an error
        if (warnOrError == 0) {
            sb.append("iwarn=1");
        } else {
            sb.append("ierror=1");
        }
        sb.append(" WHERE idrun=?");
        sb.append(" AND idjob=?");

        PreparedStatement ps = null;
        try {
            ps = dbConnection.getJdbcConnection().prepareStatement(sb.toString());
            ps.setLong(1, rctx.getRunID());
            ps.setLong(2, rctx.getID());
            ps.executeUpdate();

        } finally {
            if (ps != null)
                ps.close();
        }
    }

    /**
     * Sets whichever flags are true, both in one statement when both are. With neither flag set it
     * returns before touching the database.
     */
    public void retryErrorWarnUpdate(RunContextImp rctx, DbConnection dbConnction,
            boolean warn, boolean error) throws SQLException {

        StringBuffer sb = new StringBuffer();

        sb.append("UPDATE " + Schema.JOB_LOG + " SET ");

        if (warn && error) {
            sb.append("iwarn=1, ierror=1");
        } else if (error) {
            sb.append("ierror=1");
        } else if (warn) {
            sb.append("iwarn=1");
        } else
            return;

        sb.append(" WHERE idrun=?");
        sb.append(" AND idjob=?");

        PreparedStatement ps = null;
        try {
            ps = dbConnction.getJdbcConnection().prepareStatement(sb.toString());
            ps.setLong(1, rctx.getRunID());
            ps.setLong(2, rctx.getID());
            ps.executeUpdate();

        } finally {
            if (ps != null)
                ps.close();
        }
    }

    /**
     * Records the kill request time taken from dtkillreq, not from the clock, together with the
     * requesting user. The row changes only while the run is still PROCESSING. A null dtkillreq
     * throws NullPointerException before any SQL runs.
     */
    public void killJobRequest(DbConnection dbConnection, long runid, String stuser, Date dtkillreq) throws SQLException {
        StringBuffer sb = new StringBuffer();

        long now = dtkillreq.getTime();

        sb.append("UPDATE " + Schema.JOB_LOG + " SET dtkillrequest=?, stkilluser=?");

        sb.append(" WHERE idrun=" + runid + " AND " + "iexitstatus ="
                + PROCESSING);

        PreparedStatement ps = null;
        try {
            ps = dbConnection.getJdbcConnection().prepareStatement(sb.toString());
            ps.setLong(1, now);
            ps.setString(2, stuser);

            ps.executeUpdate();

        } finally {
            if (ps != null)
                ps.close();
        }
    }

    /**
     * Joins the job-log and job tables to return both retry settings for runs that system shutdown
     * terminated.
     */
    public List<JobRunRetryStruct> findRetryJobRuns(DbConnection dbConnection, long nodeid)
            throws SQLException {

        StringBuffer sb = new StringBuffer();
        List<JobRunRetryStruct> list = new ArrayList<JobRunRetryStruct>();
        sb.append("SELECT jl.idrun, jl.tretryconfig, j.tretryconfig FROM " + Schema.JOB_LOG
                + " jl,"+Schema.JOB+" j WHERE jl.iexitstatus=" + TERMINATED);

        sb.append(" AND jl.iexitreason=" + REASON_SYSTEM_SHUTDOWN);
        sb.append(" AND j.idjob=jl.idjob");
        
        // -101 selects rows from every node with idnode >= 0. Any other negative value selects all
        // negative nodes, and a non-negative value selects one node.
        if (nodeid == -101L) {
            sb.append(" AND idnode >= 0");
        } else if (nodeid < 0) {
            sb.append(" AND idnode < 0");
        } else {
            sb.append(" AND idnode = " + nodeid);
        }

        // Sorted by idrun descending, so the highest run ID comes first.
        sb.append(" ORDER BY 1 DESC");

        Statement s = null;
        try {
            s = dbConnection.getJdbcConnection().createStatement();
            ResultSet rs = s.executeQuery(sb.toString());
            while (rs.next()) {
                // Column 2 is the run's setting and column 3 is the job's, matching the
                // constructor's parameter order.
                JobRunRetryStruct js = new JobRunRetryStruct(rs.getLong(1), rs.getInt(2), rs.getInt(3));
                list.add(js);
            }
        } finally {
            if (s != null)
                s.close();
        }
        return list;
    }

    /**
     * Marks runs terminated by system shutdown on the given node as not to be retried.
     * 
     * @param dbConnection
     * @param nodeid
     * @throws SQLException
     */
    public void cleanUpOnStartUpMarkAsNotRetry(DbConnection dbConnection, long nodeid)
            throws SQLException {

        StringBuffer sb = new StringBuffer();

        sb.append("UPDATE " + Schema.JOB_LOG);
        sb.append(" SET iexitstatus=" + TERMINATED_NOT_RETRY);

        sb.append(" WHERE iexitstatus=" + TERMINATED + " AND iexitreason="
                + REASON_SYSTEM_SHUTDOWN);

        // Same node filter as cleanUpOnStartUp; there is no -101 case here.
        if (nodeid < 0) {
            sb.append(" AND idnode < 0");
        } else {
            sb.append(" AND idnode = "+nodeid);
        }
        Statement s = null;
        try {
            s = dbConnection.getJdbcConnection().createStatement();
            s.executeUpdate(sb.toString());

        } finally {
            if (s != null)
                s.close();
        }
        // now clean up ops also...
        OpStatusTable ost = new OpStatusTable();
        // The op rows are relabelled only after the job-log update succeeds. If that update
        // throws, this step is skipped.
        ost.cleanUpOnStartUpMarkAsNotRetry(dbConnection, nodeid);
    }

    /**
     * Sets TERMINATED_RETRY on the run's rows in both the job log and TB_LOG, one statement after
     * the other. If the first update fails, the second is not attempted.
     */
    public void markJobRunAsRetry(DbConnection dbConnection, long runid)
            throws SQLException {

        StringBuffer sb = new StringBuffer();

        sb.append("UPDATE " + Schema.JOB_LOG);
        sb.append(" SET iexitstatus=" + TERMINATED_RETRY);

        sb.append(" WHERE idrun=" + runid);

        StringBuffer tblogSb = new StringBuffer();

        tblogSb.append("UPDATE " + Schema.TB_LOG);
        tblogSb.append(" SET iexitstatus=" + TERMINATED_RETRY);

        tblogSb.append(" WHERE idrun=" + runid);

        Statement s = null;
        try {
            s = dbConnection.getJdbcConnection().createStatement();
            s.executeUpdate(sb.toString());

            s.executeUpdate(tblogSb.toString());

        } finally {
            if (s != null)
                s.close();
        }

    }

    /**
     * Same as markJobRunAsRetry, but the label is TERMINATED_NOT_RETRY.
     */
    public void markJobRunAsNotRetry(DbConnection dbConnection, long runid)
            throws SQLException {

        StringBuffer sb = new StringBuffer();

        sb.append("UPDATE " + Schema.JOB_LOG);
        sb.append(" SET iexitstatus=" + TERMINATED_NOT_RETRY);

        sb.append(" WHERE idrun=" + runid);

        StringBuffer sb1 = new StringBuffer();

        sb1.append("UPDATE " + Schema.TB_LOG);
        sb1.append(" SET iexitstatus=" + TERMINATED_NOT_RETRY);

        sb1.append(" WHERE idrun=" + runid);

        Statement s = null;
        try {
            s = dbConnection.getJdbcConnection().createStatement();
            s.executeUpdate(sb.toString());

            s.executeUpdate(sb1.toString());

        } finally {
            if (s != null)
                s.close();
        }

    }
    
    /**
     * Sets the run to PROCESSING without checking its current status, so it moves a row out of
     * STARTING_MESOS or any other state.
     */
    public void mesosRunning(DbConnection dbConnection, long runid)
    throws SQLException {

        StringBuffer sb = new StringBuffer();

        sb.append("UPDATE " + Schema.JOB_LOG +" SET");
        sb.append(" iexitstatus="+PROCESSING);
        sb.append(" WHERE idrun="+runid);
        // The statement is created before the try, so if createStatement throws there is nothing
        // to close.
        Statement s = dbConnection.getJdbcConnection().createStatement();
        try {
            s.executeUpdate(sb.toString());

        } finally {
            if (s != null) s.close();
        }
    }

    /**
     * 
     * @param dbConnection
     * @return hashmap, with resourceID, count of mesos-Running jobs
     * @throws SQLException
     */
    public Map<Long,Integer> countMesosRunningJobs(DbConnection dbConnection) throws SQLException {

        StringBuffer sb = new StringBuffer();
        PreparedStatement ps = null;

        Map<Long,Integer> runningJobs = new HashMap<Long,Integer>();
        
        // only runs with a heartbeat within the last 1920 seconds count
        Timestamp tsFilter = new Timestamp(System.currentTimeMillis() - 1920L * 1000L);
        
        // Counts live Mesos runs per resource group. Example: the cutoff is now minus 1,920,000
        // ms, so at now = 10,000,000 only heartbeats after 8,080,000 count.
        sb.append("SELECT COUNT(j.idrun), j.iresgrp FROM " + Schema.JOB_LOG +" j");

        sb.append(", "+Schema.MESOS_JOBRUN+" m");
        
        sb.append(" WHERE (j.iexitstatus="+PROCESSING+" OR j.iexitstatus="+STARTING_MESOS+")");
        sb.append(" AND j.idnode="+WbState.MESOS_NODE_ID);

        sb.append(" AND m.dtheartbeat>?");
        
        sb.append(" AND j.idrun=m.idrun");

        sb.append(" GROUP BY j.iresgrp");
        
        try {
            ps = dbConnection.getJdbcConnection().prepareStatement(sb.toString());

            ps.setTimestamp(1, tsFilter);
            
            ResultSet rs = ps.executeQuery();
            
            while (rs.next()) {
                // Key is the group (column 2) and value is the count (column 1). A group with no
                // live runs is absent from the map rather than mapped to 0.
                runningJobs.put(rs.getLong(2), rs.getInt(1));
            }
        
        } finally {
            if (ps != null)
                ps.close();
        }

        return runningJobs;
    }

    /**
     * Lists Mesos runs of one group that are starting or processing, optionally limited to one
     * host. Unlike countMesosRunningJobs, it applies no heartbeat cutoff.
     */
    public List<WbStateInfo> getMesosRunningJobs(DbConnection dbConnection, long resourceID, String slavename) throws SQLException {

        StringBuffer sb = new StringBuffer();
        PreparedStatement ps = null;

        List<WbStateInfo> runningInfo = new ArrayList<WbStateInfo>();
        
        sb.append("SELECT jb.stname, j.idrun, j.iresgrp, j.idjob, j.idnode");
        sb.append(" ,j.dtenterwp, j.tjvmmode, j.dtkillrequest, j.stkilluser");
        sb.append(" ,m.sttaskid, m.stservername, m.texecutortype");
        
        sb.append(" FROM " + Schema.JOB_LOG +" j");
        sb.append(", "+Schema.JOB+" jb");

        sb.append(", "+Schema.MESOS_JOBRUN+" m");
        
        sb.append(" WHERE (j.iexitstatus="+PROCESSING+" OR j.iexitstatus="+STARTING_MESOS+")");
        sb.append(" AND j.idnode="+WbState.MESOS_NODE_ID);
        
        sb.append(" AND j.idrun=m.idrun");

        sb.append(" AND j.idjob=jb.idjob");
        
        sb.append(" AND j.iresgrp="+resourceID);
        
        // The host placeholder is added and bound only when slavename is non-null, so null means
        // every host.
        if (slavename!=null) {
            sb.append(" AND m.stservername=?");
        }
        
        // Ordered by column 6, dtenterwp, ascending, so the earliest-started run comes first.
        sb.append(" ORDER BY 6");
        
        try {
            ps = dbConnection.getJdbcConnection().prepareStatement(sb.toString());
            if (slavename!=null) {
                ps.setString(1, slavename);
            }

            ResultSet rs = ps.executeQuery();
            
            WbStateInfo wbSi = null;
            int ctr = 0;
            while (rs.next()) {
                wbSi = new WbStateInfo();
                wbSi.setJobName(rs.getString(1));
                wbSi.setRunId(rs.getLong(2));

                wbSi.setGrpId(rs.getLong(3));
                wbSi.setJobId(rs.getLong(4));
                wbSi.setAgentId(rs.getLong(5));

                // Times are stored as epoch milliseconds and converted with DateUtil.getTimestamp.
                // getLong returns 0 for a NULL column, as with an unset kill time, and that 0 is
                // what gets passed on.
                wbSi.setStartDate(DateUtil.getTimestamp(rs.getLong(6)));

                // tjvmmode 1 marks an external JVM, matching the literal 1 written by the insert
                // methods.
                wbSi.setExtJVM((rs.getInt(7)==1?true:false));
                wbSi.setKillTime(DateUtil.getTimestamp(rs.getLong(8)));
                wbSi.setKillUsername(rs.getString(9));

                // the rest is mesos info
                wbSi.setMesosTaskID(rs.getString(10));
                wbSi.setNodeHostname(rs.getString(11));

                wbSi.setMesosExecutorType(rs.getInt(12));
                
                runningInfo.add(wbSi);
            }
        } finally {
            if (ps != null)
                ps.close();
        }
        return runningInfo;
    }

    /**
     * Calls the three-argument form with a null host, so runs on every host are listed.
     */
    public List<WbStateInfo> getMesosRunningJobs(DbConnection dbConnection, long resourceID) throws SQLException {
        return getMesosRunningJobs(dbConnection,resourceID,null); 
    }
    
    /**
     * Counts starting or processing Mesos runs per host within one group. Only hosts with at least
     * one run appear, and no heartbeat cutoff is applied.
     */
    public List<MesosSlaveRunInfo> getMesosSlaveCountRunningJobs(DbConnection dbConnection, long resourceID) throws SQLException {

        StringBuffer sb = new StringBuffer();
        PreparedStatement ps = null;

        List<MesosSlaveRunInfo> runningJobs = new ArrayList<MesosSlaveRunInfo>();
        
        sb.append("SELECT count(j.idrun), m.stservername slavename FROM " + Schema.JOB_LOG +" j");

        sb.append(", "+Schema.MESOS_JOBRUN+" m");
        
        sb.append(" WHERE (j.iexitstatus="+PROCESSING+" OR j.iexitstatus="+STARTING_MESOS+")");
        sb.append(" AND j.idnode="+WbState.MESOS_NODE_ID);
        
        sb.append(" AND j.idrun=m.idrun");
        
        sb.append(" AND j.iresgrp="+resourceID);

            sb.append(" GROUP BY slavename");
        
        try {
            ps = dbConnection.getJdbcConnection().prepareStatement(sb.toString());

            ResultSet rs = ps.executeQuery();
            
            while (rs.next()) {
                runningJobs.add(new MesosSlaveRunInfo(rs.getString(2),rs.getInt(1)));
            }
        
        } finally {
            if (ps != null)
                ps.close();
        }

        return runningJobs;
    }

    /**
     * Marks Mesos runs TERMINATED with REASON_LOST when they are starting or processing and their
     * heartbeat is older than the timeout.
     */
    public void cleanUpMesosNoHeartbeatJobRuns(DbConnection dbConnection, int heartbeatTimeoutSeconds)
            throws SQLException {

        StringBuffer sb = new StringBuffer();

        sb.append("UPDATE " + Schema.JOB_LOG + " SET dtexitwp=?");
        sb.append(", iexitstatus=" + TERMINATED);
        sb.append(", iexitreason=" + REASON_LOST);
        sb.append(" WHERE (iexitstatus =" + PROCESSING + " OR "+
                " iexitstatus =" + STARTING_MESOS + ")");
        sb.append(" AND dtexitwp IS NULL");
        sb.append(" AND idnode =" + WbState.MESOS_NODE_ID);
        
        sb.append(" AND idrun IN (SELECT idrun FROM " + Schema.MESOS_JOBRUN);
        sb.append(" WHERE idnode="+WbState.MESOS_NODE_ID);
        
        // runs whose last heartbeat is older than the timeout
        sb.append(" AND dtheartbeat<?");
        
        sb.append(")");
        
        // Multiplying by 1000L makes the product a long, so large timeouts do not overflow int
        // arithmetic. Example: a 600 s timeout puts the cutoff 600,000 ms before now.
        Timestamp tsFilter = new Timestamp(System.currentTimeMillis() - heartbeatTimeoutSeconds * 1000L);
        
        PreparedStatement ps = null;

        try {
            ps = dbConnection.getJdbcConnection().prepareStatement(sb.toString());

            // Position 1 is dtexitwp as epoch milliseconds; position 2 is the Timestamp cutoff
            // compared against dtheartbeat.
            ps.setLong(1, System.currentTimeMillis());
            ps.setTimestamp(2, tsFilter);

            ps.executeUpdate();
        } finally {
            if (ps != null)
                ps.close();
        }
    }


    
    /**
     * Reads the job-log row joined with its Mesos row for one run and builds the result from
     * columns 1, 2 and 9 to 12. It returns null when the run has no Mesos row, and only the first
     * row is read.
     */
    public MesosJobRunInfo getMesosJobRunInfo(DbConnection dbConnection, long runid) throws SQLException {

        StringBuffer sb = new StringBuffer();
        PreparedStatement ps = null;
        List<WbStateInfo> runningInfo = new ArrayList<WbStateInfo>();
        
        sb.append("SELECT j.idrun, j.iresgrp, j.idjob, j.idnode");
        sb.append(" ,j.dtenterwp, j.tjvmmode, j.dtkillrequest, j.stkilluser");
        sb.append(" ,m.sttaskid, m.stservername, m.texecutortype, m.stcmdscript");
        sb.append(" FROM " + Schema.JOB_LOG +" j");
        sb.append(", "+Schema.MESOS_JOBRUN+" m");
        sb.append(" WHERE j.idrun="+runid);
        sb.append(" AND j.idrun=m.idrun");
        
        try {
            ps = dbConnection.getJdbcConnection().prepareStatement(sb.toString());

            ResultSet rs = ps.executeQuery();
            
            MesosJobRunInfo info = null;
            if (rs.next()) {
                info = new MesosJobRunInfo(rs.getLong(1), rs.getLong(2), rs.getString(9), rs.getString(10), 
                        rs.getInt(11), rs.getString(12));
            }
            return info;
        } finally {
            if (ps != null)
                ps.close();
        }
    }
    
}
