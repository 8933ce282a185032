package dranovel.jobserver.core.flow;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import dranovel.common.db.DbConnection;
import dranovel.common.util.Debug;
import dranovel.jobserver.core.view.OpStatusModel;
import dranovel.jobserver.util.DateUtil;
import dranovel.jobserver.util.DbPropUtil;
import dranovel.jobserver.util.Schema;

/**
 * The tasklet-run log (TB_LOG): one row per tasklet of a job run, keyed by run id and tasklet id.
 * The tasklet-level twin of StatusTable. Its status and reason codes are the tasklet codes of
 * OpStatusModel, which differ from the job-run codes except for TERMINATED (4),
 * TERMINATED_NOT_RETRY (6) and TERMINATED_RETRY (7), which StatusTable also writes here. Dates are
 * epoch milliseconds, as in the job-run log. Every method runs on the caller's connection.
 */
public class OpStatusTable
{
    public static final int PROCESSING = OpStatusModel.STATE_RUNNING;
    public static final int COMPLETED = OpStatusModel.STATE_COMPLETED;
    public static final int FAILURE = OpStatusModel.STATE_FAILURE;
    public static final int DISABLED = OpStatusModel.STATE_DISABLED;
    public static final int TERMINATED = OpStatusModel.STATE_TERMINATED;
    public static final int PENDING_APPROVAL = OpStatusModel.STATE_APPROVAL;
    public static final int TERMINATED_NOT_RETRY = OpStatusModel.STATE_TERMINATED_NOT_RETRY;
    public static final int TERMINATED_RETRY = OpStatusModel.STATE_TERMINATED_RETRY;

    public static final int REASON_NA = OpStatusModel.REASON_NA;
    public static final int REASON_NORMAL = OpStatusModel.REASON_NORMAL;
    public static final int REASON_EXIT_JOB = OpStatusModel.REASON_EXIT_JOB;
    public static final int REASON_CONTINUE_ON_FAILURE = OpStatusModel.REASON_CONTINUE_ON_FAILURE;
    public static final int REASON_EXIT_ON_FAILURE = OpStatusModel.REASON_EXIT_ON_FAILURE;
    public static final int REASON_INTERNAL_ERROR = OpStatusModel.REASON_INTERNAL_ERROR;
    public static final int REASON_KILL_JOB = OpStatusModel.REASON_KILL_JOB;
    public static final int REASON_SYSTEM_SHUTDOWN = OpStatusModel.REASON_SYSTEM_SHUTDOWN;

    private static final String INSERT_COLUMNS =
            " (idrun,idop,idjob,stversion,sttaskname,dtenter,dtexit,iexitstatus,iexitreason,iiosave,tretrystate)";

    /**
     * Inserts the row of a tasklet that starts now, in PROCESSING. bRetried marks a tasklet that
     * ran in an earlier attempt of the job and runs again in this retry.
     */
    public void taskStarting(DbConnection dbConnection, long runid, long jobid, long taskid,
            String version, String taskName, int ioSave, boolean bRetried) throws SQLException {
        insertTask(dbConnection, runid, jobid, taskid, version, taskName, ioSave, PROCESSING,
                bRetried ? OpStatusModel.RETRY_STATE_RETRIED : OpStatusModel.RETRY_STATE_NONE);
    }

    /**
     * Inserts the row of a disabled tasklet, skipped in this run: DISABLED, entered and exited now.
     */
    public void taskDisabled(DbConnection dbConnection, long runid, long jobid, long taskid,
            String version, String taskName, int ioSave) throws SQLException {
        insertTask(dbConnection, runid, jobid, taskid, version, taskName, ioSave, DISABLED,
                OpStatusModel.RETRY_STATE_NONE);
    }

    /**
     * Inserts, for the retry run, the row of a tasklet that completed in the earlier attempt and is
     * not run again: the earlier row's values, marked as copied.
     */
    public void taskCopiedForRetry(DbConnection dbConnection, long runid, OpStatusModel model)
            throws SQLException {
        String sql = "INSERT INTO " + Schema.TB_LOG
                + " (idrun,idop,idjob,stversion,sttaskname,dtenter,dtexit,iexitstatus,iexitreason,stfailmsg,"
                + "ierror,iwarn,iiosave,iuserexitvalue,stuserexitmsg,tretrystate)"
                + " values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
        PreparedStatement ps = null;
        try {
            ps = dbConnection.getJdbcConnection().prepareStatement(sql);
            int ctr = 1;
            ps.setLong(ctr++, runid);
            ps.setLong(ctr++, model.lIdOp);
            ps.setLong(ctr++, model.lIdJob);
            ps.setString(ctr++, model.stVersion);
            ps.setString(ctr++, model.stTaskName);
            ps.setLong(ctr++, model.dtEnter.getTime());
            ps.setLong(ctr++, model.dtExit.getTime());
            ps.setInt(ctr++, model.iExitStatus);
            ps.setInt(ctr++, model.iExitReason);
            ps.setString(ctr++, model.stFailMsg);
            ps.setInt(ctr++, model.bError ? 1 : 0);
            ps.setInt(ctr++, model.bWarn ? 1 : 0);
            ps.setInt(ctr++, model.iIOSave);
            if (model.iUserExitStatus == null)
                ps.setNull(ctr++, java.sql.Types.INTEGER);
            else
                ps.setInt(ctr++, model.iUserExitStatus);
            ps.setString(ctr++, model.stUserExitMsg);
            ps.setInt(ctr++, OpStatusModel.RETRY_STATE_COPIED);
            ps.executeUpdate();
        } finally {
            if (ps != null)
                ps.close();
        }
    }

    /**
     * Closes the tasklet's row with dtexit now. As in StatusTable.jpExiting, a null failMsg or
     * userExitValue keeps the stored value, while stuserexitmsg is always written.
     */
    public void taskExiting(long runid, long taskid, DbConnection dbConnection, int exitStatus,
            int exitReason, String failMsg, Integer userExitValue, String userExitMsg) throws SQLException {

        StringBuffer sb = new StringBuffer();
        sb.append("UPDATE " + Schema.TB_LOG + " SET dtexit=?, iexitstatus=?, iexitreason=?");
        if (failMsg != null)
            sb.append(", stfailmsg=?");
        if (userExitValue != null)
            sb.append(", iuserexitvalue=?");
        sb.append(", stuserexitmsg=?");
        sb.append(" WHERE idrun=? AND idop=?");

        PreparedStatement ps = null;
        try {
            Debug.print_3(sb.toString(), this);
            ps = dbConnection.getJdbcConnection().prepareStatement(sb.toString());
            int ctr = 1;
            ps.setLong(ctr++, System.currentTimeMillis());
            ps.setInt(ctr++, exitStatus);
            ps.setInt(ctr++, exitReason);
            if (failMsg != null)
                ps.setString(ctr++, DbPropUtil.trimField(failMsg, 255));
            if (userExitValue != null)
                ps.setInt(ctr++, userExitValue);
            ps.setString(ctr++, DbPropUtil.trimField(userExitMsg, 255));
            ps.setLong(ctr++, runid);
            ps.setLong(ctr++, taskid);
            ps.executeUpdate();
        } finally {
            if (ps != null)
                ps.close();
        }
    }

    /**
     * Closes the run's tasklet that is still PROCESSING, without knowing which one it is (the run
     * was killed or failed outside the tasklet loop). msg, when not null, is stored as the fail
     * message.
     */
    public void exitTaskBlind(long runid, long jobid, DbConnection dbConnection, int exitStatus,
            int exitReason, String msg) throws SQLException {

        StringBuffer sb = new StringBuffer();
        sb.append("UPDATE " + Schema.TB_LOG + " SET dtexit=?, iexitstatus=?, iexitreason=?");
        if (msg != null)
            sb.append(", stfailmsg=?");
        sb.append(" WHERE idrun=? AND idjob=? AND iexitstatus=? AND dtexit IS NULL");

        PreparedStatement ps = null;
        try {
            ps = dbConnection.getJdbcConnection().prepareStatement(sb.toString());
            int ctr = 1;
            ps.setLong(ctr++, System.currentTimeMillis());
            ps.setInt(ctr++, exitStatus);
            ps.setInt(ctr++, exitReason);
            if (msg != null)
                ps.setString(ctr++, DbPropUtil.trimField(msg, 255));
            ps.setLong(ctr++, runid);
            ps.setLong(ctr++, jobid);
            ps.setInt(ctr++, PROCESSING);
            ps.executeUpdate();
        } finally {
            if (ps != null)
                ps.close();
        }
    }

    /**
     * Sets the tasklet's warning flag (warnOrError 0) or error flag (anything else). As in
     * StatusTable, the flags are only ever set, never cleared.
     */
    public void errorWarnUpdate(long runid, long taskid, DbConnection dbConnection, int warnOrError)
            throws SQLException {
        String sql = "UPDATE " + Schema.TB_LOG + " SET " + (warnOrError == 0 ? "iwarn=1" : "ierror=1")
                + " WHERE idrun=? AND idop=?";
        PreparedStatement ps = null;
        try {
            ps = dbConnection.getJdbcConnection().prepareStatement(sql);
            ps.setLong(1, runid);
            ps.setLong(2, taskid);
            ps.executeUpdate();
        } finally {
            if (ps != null)
                ps.close();
        }
    }

    /**
     * The tasklet's custom status. As in StatusTable.updateJobCustomValueMsg, stuserexitmsg is
     * always written and iuserexitvalue only when value is not null.
     */
    public void updateTaskCustomValueMsg(long runid, long taskid, DbConnection dbConnection,
            Integer value, String msg) throws SQLException {
        StringBuffer sb = new StringBuffer();
        sb.append("UPDATE " + Schema.TB_LOG + " SET stuserexitmsg=?");
        if (value != null)
            sb.append(", iuserexitvalue=?");
        sb.append(" WHERE idrun=? AND idop=?");

        PreparedStatement ps = null;
        try {
            ps = dbConnection.getJdbcConnection().prepareStatement(sb.toString());
            int ctr = 1;
            ps.setString(ctr++, DbPropUtil.trimField(msg, 255));
            if (value != null)
                ps.setInt(ctr++, value);
            ps.setLong(ctr++, runid);
            ps.setLong(ctr++, taskid);
            ps.executeUpdate();
        } finally {
            if (ps != null)
                ps.close();
        }
    }

    /**
     * Marks tasklets still processing in runs of the given node as terminated by system shutdown.
     * As in StatusTable, a negative node id matches every negative (local) node.
     */
    public void cleanUpOnStartUp(DbConnection dbConnection, long nodeid) throws SQLException {

        String sql = "UPDATE " + Schema.TB_LOG + " SET dtexit=?, iexitstatus=?, iexitreason=?"
                + " WHERE iexitstatus=? AND dtexit IS NULL"
                + " AND idrun IN (SELECT idrun FROM " + Schema.JOB_LOG + nodeFilter(nodeid) + ")";
        PreparedStatement ps = null;
        try {
            ps = dbConnection.getJdbcConnection().prepareStatement(sql);
            ps.setLong(1, System.currentTimeMillis());
            ps.setInt(2, TERMINATED);
            ps.setInt(3, REASON_SYSTEM_SHUTDOWN);
            ps.setInt(4, PROCESSING);
            if (nodeid >= 0)
                ps.setLong(5, nodeid);
            ps.executeUpdate();
        } finally {
            if (ps != null)
                ps.close();
        }
    }

    /**
     * Marks tasklets terminated by system shutdown in runs of the given node as not to be
     * retried, as StatusTable does for their runs.
     */
    public void cleanUpOnStartUpMarkAsNotRetry(DbConnection dbConnection, long nodeid) throws SQLException {

        String sql = "UPDATE " + Schema.TB_LOG + " SET iexitstatus=?"
                + " WHERE iexitstatus=? AND iexitreason=?"
                + " AND idrun IN (SELECT idrun FROM " + Schema.JOB_LOG + nodeFilter(nodeid) + ")";
        PreparedStatement ps = null;
        try {
            ps = dbConnection.getJdbcConnection().prepareStatement(sql);
            ps.setInt(1, TERMINATED_NOT_RETRY);
            ps.setInt(2, TERMINATED);
            ps.setInt(3, REASON_SYSTEM_SHUTDOWN);
            if (nodeid >= 0)
                ps.setLong(4, nodeid);
            ps.executeUpdate();
        } finally {
            if (ps != null)
                ps.close();
        }
    }

    /**
     * The tasklet rows of one run of a job, in the order they were entered.
     */
    public List<OpStatusModel> getTaskStatusList(DbConnection dbConnection, long runid, long jobid)
            throws SQLException {
        String sql = "SELECT idrun,idop,idjob,stversion,sttaskname,dtenter,dtexit,iexitstatus,iexitreason,"
                + "stfailmsg,ierror,iwarn,iiosave,iuserexitvalue,stuserexitmsg,tretrystate FROM " + Schema.TB_LOG
                + " WHERE idrun=? AND idjob=? ORDER BY dtenter, idop";
        List<OpStatusModel> list = new ArrayList<OpStatusModel>();
        PreparedStatement ps = null;
        try {
            ps = dbConnection.getJdbcConnection().prepareStatement(sql);
            ps.setLong(1, runid);
            ps.setLong(2, jobid);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                OpStatusModel model = new OpStatusModel();
                model.lIdRun = rs.getLong(1);
                model.lIdOp = rs.getLong(2);
                model.lIdJob = rs.getLong(3);
                model.stVersion = rs.getString(4);
                model.stTaskName = rs.getString(5);
                // a NULL date reads as 0, which DateUtil turns into null
                model.dtEnter = DateUtil.getTimestamp(rs.getLong(6));
                model.dtExit = DateUtil.getTimestamp(rs.getLong(7));
                model.iExitStatus = rs.getInt(8);
                model.iExitReason = rs.getInt(9);
                model.stFailMsg = rs.getString(10);
                model.bError = rs.getInt(11) != 0;
                model.bWarn = rs.getInt(12) != 0;
                model.iIOSave = rs.getInt(13);
                int userExit = rs.getInt(14);
                model.iUserExitStatus = rs.wasNull() ? null : Integer.valueOf(userExit);
                model.stUserExitMsg = rs.getString(15);
                model.tRetryState = rs.getInt(16);
                list.add(model);
            }
        } finally {
            if (ps != null)
                ps.close();
        }
        return list;
    }

    private void insertTask(DbConnection dbConnection, long runid, long jobid, long taskid, String version,
            String taskName, int ioSave, int status, int retryState) throws SQLException {
        long now = System.currentTimeMillis();
        PreparedStatement ps = null;
        try {
            ps = dbConnection.getJdbcConnection().prepareStatement(
                    "INSERT INTO " + Schema.TB_LOG + INSERT_COLUMNS + " values (?,?,?,?,?,?,?,?,?,?,?)");
            int ctr = 1;
            ps.setLong(ctr++, runid);
            ps.setLong(ctr++, taskid);
            ps.setLong(ctr++, jobid);
            ps.setString(ctr++, version);
            ps.setString(ctr++, DbPropUtil.trimField(taskName, 128));
            ps.setLong(ctr++, now);
            // a disabled tasklet is closed at once; a running one gets its exit time later
            if (status == DISABLED)
                ps.setLong(ctr++, now);
            else
                ps.setNull(ctr++, java.sql.Types.BIGINT);
            ps.setInt(ctr++, status);
            ps.setInt(ctr++, REASON_NA);
            ps.setInt(ctr++, ioSave);
            ps.setInt(ctr++, retryState);
            ps.executeUpdate();
        } finally {
            if (ps != null)
                ps.close();
        }
    }

    /**
     * The WHERE clause on the job-run log's node: a negative id matches every negative node, any
     * other id is bound as a parameter after the caller's own.
     */
    private static String nodeFilter(long nodeid) {
        return nodeid < 0 ? " WHERE idnode < 0" : " WHERE idnode = ?";
    }
}
