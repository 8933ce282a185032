package dranovel.jobserver.core.flow;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import dranovel.common.db.DbConnection;
import dranovel.jobserver.core.flow.dba.BlobUtil;
import dranovel.jobserver.core.log.SysLog;
import dranovel.jobserver.core.view.OpStatusModel;
import dranovel.jobserver.util.ResourceFactory;
import dranovel.jobserver.util.Schema;
import dranovel.jobserver.util.SeqKeeper;

/**
 * The stored queue of one partition, so that queued runs survive a restart: one QUEUE row per run
 * (partition, priority, order within the priority) and the run's serialized state in the queue
 * store of BlobUtil. MiniQueue keeps it in step with its memory queue; Queue.loadData reads it back.
 * When a run leaves the queue to start, its row goes (rmvNextToRun) and its stored state is moved
 * to the started runs by the partition manager (BlobUtil.moveJobRunWbState).
 * <p>
 * It also puts the runs that a restart interrupted back into the queue as retries
 * (processRetryJobRuns).
 */
public class PersistentQueue {

    /** Where the interrupted runs to retry are looked for. */
    public enum RETRY_CALL_FROM {
        /** At container startup: the runs of this server (node ids below 0). */
        JS_CONTAINER_STARTUP(-1L);

        private final long _lNodeFilter;

        RETRY_CALL_FROM(long lNodeFilter) {
            _lNodeFilter = lNodeFilter;
        }

        long getNodeFilter() {
            return _lNodeFilter;
        }
    }

    private long _lGrpId = -1L;

    public PersistentQueue(long lGrpId) {
        _lGrpId = lGrpId;
    }

    /** Stores a queued run at the given order. The state is stored first, so a row has its state. */
    public void addWbToPerQueue(DbConnection oConn, WbState oState, long lOrder) throws SQLException, IOException {
        BlobUtil.writeQueueWbState(oState);
        PreparedStatement ps = null;
        try {
            ps = oConn.getJdbcConnection().prepareStatement(
                "INSERT INTO " + Schema.QUEUE + " (idrun,iresgrp,ipriority,iorder) VALUES (?,?,?,?)");
            ps.setLong(1, oState.getRunId());
            ps.setLong(2, _lGrpId);
            ps.setInt(3, oState.getPriority());
            ps.setLong(4, lOrder);
            ps.executeUpdate();
        } catch (SQLException e) {
            BlobUtil.deleteQueueWbState(oState.getRunId());
            throw e;
        } finally {
            if (ps != null)
                ps.close();
        }
    }

    /**
     * The run leaves the queue to start: its row is removed; its stored state stays for the move to
     * the started runs. oDeleteStmt, when given, is a prepared "DELETE ... WHERE idrun=?" of this
     * table that the caller reuses; otherwise one is prepared here.
     */
    public void rmvNextToRun(DbConnection oConn, WbState oState, PreparedStatement oDeleteStmt) throws SQLException {
        if (oDeleteStmt != null) {
            oDeleteStmt.setLong(1, oState.getRunId());
            oDeleteStmt.executeUpdate();
            return;
        }
        PreparedStatement ps = null;
        try {
            ps = oConn.getJdbcConnection().prepareStatement("DELETE FROM " + Schema.QUEUE + " WHERE idrun=?");
            ps.setLong(1, oState.getRunId());
            ps.executeUpdate();
        } finally {
            if (ps != null)
                ps.close();
        }
    }

    /** Removes every queued run of the partition, rows and stored states. */
    public void deleteAllWb(DbConnection oConn) throws SQLException {
        List<Long> arRunIds = new ArrayList<Long>();
        PreparedStatement ps = null;
        try {
            ps = oConn.getJdbcConnection().prepareStatement("SELECT idrun FROM " + Schema.QUEUE + " WHERE iresgrp=?");
            ps.setLong(1, _lGrpId);
            ResultSet rs = ps.executeQuery();
            while (rs.next())
                arRunIds.add(Long.valueOf(rs.getLong(1)));
        } finally {
            if (ps != null)
                ps.close();
        }
        try {
            ps = oConn.getJdbcConnection().prepareStatement("DELETE FROM " + Schema.QUEUE + " WHERE iresgrp=?");
            ps.setLong(1, _lGrpId);
            ps.executeUpdate();
        } finally {
            ps.close();
        }
        for (Long oRunId : arRunIds)
            BlobUtil.deleteQueueWbState(oRunId.longValue());
    }

    /** Removes one queued run of the partition, row and stored state. */
    public void deleteWb(DbConnection oConn, long lRunId) throws SQLException {
        PreparedStatement ps = null;
        try {
            ps = oConn.getJdbcConnection().prepareStatement("DELETE FROM " + Schema.QUEUE + " WHERE idrun=? AND iresgrp=?");
            ps.setLong(1, lRunId);
            ps.setLong(2, _lGrpId);
            ps.executeUpdate();
        } finally {
            if (ps != null)
                ps.close();
        }
        BlobUtil.deleteQueueWbState(lRunId);
    }

    public void editPriority(DbConnection oConn, long lRunId, int iPriority, long lOrder) throws SQLException {
        PreparedStatement ps = null;
        try {
            ps = oConn.getJdbcConnection().prepareStatement(
                "UPDATE " + Schema.QUEUE + " SET ipriority=?, iorder=? WHERE idrun=? AND iresgrp=?");
            ps.setInt(1, iPriority);
            ps.setLong(2, lOrder);
            ps.setLong(3, lRunId);
            ps.setLong(4, _lGrpId);
            ps.executeUpdate();
        } finally {
            if (ps != null)
                ps.close();
        }
    }

    public void editOrder(DbConnection oConn, long lRunId, long lOrder) throws SQLException {
        PreparedStatement ps = null;
        try {
            ps = oConn.getJdbcConnection().prepareStatement(
                "UPDATE " + Schema.QUEUE + " SET iorder=? WHERE idrun=? AND iresgrp=?");
            ps.setLong(1, lOrder);
            ps.setLong(2, lRunId);
            ps.setLong(3, _lGrpId);
            ps.executeUpdate();
        } finally {
            if (ps != null)
                ps.close();
        }
    }

    /** The order after the last stored one of the priority (0 for an empty priority). */
    long getNextOrder(DbConnection oConn, int iPriority) throws SQLException {
        PreparedStatement ps = null;
        try {
            ps = oConn.getJdbcConnection().prepareStatement(
                "SELECT MAX(iorder) FROM " + Schema.QUEUE + " WHERE iresgrp=? AND ipriority=?");
            ps.setLong(1, _lGrpId);
            ps.setInt(2, iPriority);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                long lMax = rs.getLong(1);
                if (!rs.wasNull())
                    return lMax + 1;
            }
            return 0L;
        } finally {
            if (ps != null)
                ps.close();
        }
    }

    /**
     * The stored runs of the partition in queue order (priority, then order), with their stored
     * priority and order. A row whose state cannot be read is dropped from the queue (its run is
     * then closed by StatusTable.cleanupQueuedJobsThatDontExist).
     */
    List<WbState> loadWbStates(DbConnection oConn) throws SQLException {
        List<WbState> arStates = new ArrayList<WbState>();
        List<Long> arBadRuns = new ArrayList<Long>();
        PreparedStatement ps = null;
        try {
            ps = oConn.getJdbcConnection().prepareStatement("SELECT idrun, ipriority, iorder FROM " + Schema.QUEUE
                + " WHERE iresgrp=? ORDER BY ipriority, iorder");
            ps.setLong(1, _lGrpId);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                long lRunId = rs.getLong(1);
                WbState oState = null;
                try {
                    oState = BlobUtil.readQueueWbState(lRunId);
                } catch (IOException e) {
                    if (SysLog.getInstance() != null)
                        SysLog.getInstance().logError("Stored state of queued job run " + lRunId + " not readable", e);
                }
                if (oState == null) {
                    arBadRuns.add(Long.valueOf(lRunId));
                    continue;
                }
                oState.setPriority(rs.getInt(2));
                oState.setOrder(rs.getLong(3));
                arStates.add(oState);
            }
        } finally {
            if (ps != null)
                ps.close();
        }
        for (Long oRunId : arBadRuns)
            deleteWb(oConn, oRunId.longValue());
        return arStates;
    }

    /**
     * The stored queued runs of a partition (lGrpId -1: of all partitions) in queue order, with
     * their stored priority and order, for a reader outside the server; the stored queue is not
     * changed, and a run whose state cannot be read is left out.
     */
    public static List<WbState> readQueuedWbStates(DbConnection oConn, long lGrpId) throws SQLException {
        List<WbState> arStates = new ArrayList<WbState>();
        PreparedStatement ps = null;
        try {
            String stSql = "SELECT idrun, ipriority, iorder FROM " + Schema.QUEUE;
            if (lGrpId != -1)
                stSql += " WHERE iresgrp=?";
            ps = oConn.getJdbcConnection().prepareStatement(stSql + " ORDER BY iresgrp, ipriority, iorder");
            if (lGrpId != -1)
                ps.setLong(1, lGrpId);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                WbState oState;
                try {
                    oState = BlobUtil.readQueueWbState(rs.getLong(1));
                } catch (IOException e) {
                    continue;
                }
                if (oState == null)
                    continue;
                oState.setPriority(rs.getInt(2));
                oState.setOrder(rs.getLong(3));
                arStates.add(oState);
            }
        } finally {
            if (ps != null)
                ps.close();
        }
        return arStates;
    }

    /**
     * Turns the given run (whose attempt ended) into its retry: a new run id, and for every tasklet
     * the earlier attempt reached, its run cookies and, when the job resumes from the last
     * incomplete tasklet, the results of the tasklets that completed. False when the run's retry
     * limit is reached (the state is then left as it was).
     */
    static boolean prepareRetry(DbConnection oConn, WbState oState) throws SQLException, IOException {
        long lOldRunId = oState.getRunId();
        long lJobId = oState.getId();
        List<OpStatusModel> arTasks = new OpStatusTable().getTaskStatusList(oConn, lOldRunId, lJobId);
        long lNewRunId = SeqKeeper.getNextSeq(oConn, SuperScheduler.RUN_SEQ_TYPE);
        if (!oState.updateJobForRetry(new Date(), lNewRunId))
            return false;
        for (OpStatusModel oTask : arTasks) {
            Map<String, String> oRunCookies = BlobUtil.readTaskletRunCookie(lOldRunId, oTask.lIdOp);
            if (oState.isRetryRunFromLastIncompleTasklet()) {
                oState.updateForJobRetryFromLastStop(oTask.lIdOp, oTask, oRunCookies,
                    BlobUtil.readInputJavaBean(lOldRunId, oTask.lIdOp), BlobUtil.readOutputJavaBean(lOldRunId, oTask.lIdOp),
                    readTaskLog(lJobId, lOldRunId, oTask.lIdOp));
            } else {
                oState.updateForJobRetryFromStart(oTask.lIdOp, oRunCookies);
            }
        }
        return true;
    }

    private static byte[] readTaskLog(long lJobId, long lRunId, long lTaskId) throws IOException {
        File oLog = new File(ResourceFactory.getInstance().getTaskLogFilePath(lJobId, lRunId, lTaskId));
        if (!oLog.exists())
            return null;
        return Files.readAllBytes(oLog.toPath());
    }

    /**
     * Puts the runs that a stop of the server interrupted (TERMINATED by system shutdown) back into
     * the stored queue as retries, when the run and its job are set to retry; the others, and those
     * past their retry limit or without a stored state, are marked as not retried. The retries
     * enter the memory queue when the queue is loaded (Queue.loadData).
     *
     * @return the warnings ("" when there are none)
     * @throws RetryJobException when some runs could not be put back; the others were
     */
    public static String processRetryJobRuns(DbConnection oConn, RETRY_CALL_FROM oFrom)
        throws RetryJobException, SQLException {
        // the tasklet data of the runs is read through ResourceFactory's pool, which does not exist
        // yet at container startup (createPool keeps a pool that exists)
        ResourceFactory.getInstance().createPool();
        StatusTable oStatusTable = new StatusTable();
        StringBuffer sbWarn = new StringBuffer();
        StringBuffer sbFail = new StringBuffer();

        for (StatusTable.JobRunRetryStruct oRun : oStatusTable.findRetryJobRuns(oConn, oFrom.getNodeFilter())) {
            long lRunId = oRun.getRunID();
            if (!oRun.isRetryJobRun()) {
                oStatusTable.markJobRunAsNotRetry(oConn, lRunId);
                commit(oConn);
                continue;
            }
            try {
                WbState oState = BlobUtil.readJobRunWbState(lRunId);
                if (oState == null) {
                    sbWarn.append("Job run ").append(lRunId).append(" not retried: its state was not stored\n");
                    oStatusTable.markJobRunAsNotRetry(oConn, lRunId);
                } else if (!prepareRetry(oConn, oState)) {
                    sbWarn.append("Job run ").append(lRunId).append(" of job ").append(oState.getId())
                        .append(" not retried: retry limit reached\n");
                    oStatusTable.markJobRunAsNotRetry(oConn, lRunId);
                } else {
                    PersistentQueue oQueue = new PersistentQueue(oState.getResourceGroup());
                    long lOrder = oQueue.getNextOrder(oConn, oState.getPriority());
                    oState.setOrder(lOrder);
                    oQueue.addWbToPerQueue(oConn, oState, lOrder);
                    oStatusTable.scheduledWbStarting(oState, oConn);
                    oStatusTable.markJobRunAsRetry(oConn, lRunId);
                }
                commit(oConn);
            } catch (IOException e) {
                sbFail.append("Job run ").append(lRunId).append(" not retried: ").append(e.getMessage()).append('\n');
                oStatusTable.markJobRunAsNotRetry(oConn, lRunId);
                commit(oConn);
            }
        }

        if (sbFail.length() > 0)
            throw new RetryJobException(sbFail.toString() + sbWarn.toString());
        return sbWarn.toString();
    }

    private static void commit(DbConnection oConn) throws SQLException {
        if (!oConn.getJdbcConnection().getAutoCommit())
            oConn.getJdbcConnection().commit();
    }
}
