package dranovel.jobserver.util;

import java.sql.SQLException;
import java.util.Date;
import java.util.Map;

import dranovel.common.db.DbConnection;
import dranovel.jobserver.access.ServerStateException;
import dranovel.jobserver.access.ServerTxException;
import dranovel.jobserver.core.flow.OneAtTimeCache;
import dranovel.jobserver.core.flow.Queue;
import dranovel.jobserver.core.flow.SuperScheduler;
import dranovel.jobserver.core.flow.WbFacade;
import dranovel.jobserver.core.flow.WbState;
import dranovel.jobserver.core.log.SysLog;
import dranovel.jobserver.server.ServerContainer;

/**
 * Runs a job now, outside its schedule (run-job screen, RMI, web services, tasklets through the
 * WorkflowContainer): builds a manual run (run type QUEUED_RUN, "forced") of the job the scheduler
 * holds and pushes it to the job's partition queue.
 */
public class TriggerJobUtil
{
    /** The job is not held by the scheduler (deleted, retired, unknown). */
    public static final long JOB_NOT_FOUND = -2L;
    /** The job is one-at-a-time and still has a run queued or running. */
    public static final long ONE_AT_TIME_RUNNING = -3L;

    public TriggerJobUtil()
    {
    }

    /**
     * @param lJobId the job to run
     * @param dtEffStart start of the run's effective date range, or null
     * @param dtEffEnd end of the run's effective date range, or null
     * @param stUserName who runs it (JOB_LOG.stuser)
     * @param stUserEmail an address to tell when the run is done, or null
     * @param iPriority priority of the run (1..20); any other value keeps the job's own
     * @param oProps attributes of the run's JobContext, or null
     * @param oFiles uploaded files of the run, or null
     * @return the run id, JOB_NOT_FOUND or ONE_AT_TIME_RUNNING
     */
    public long runJob(long lJobId, Date dtEffStart, Date dtEffEnd, String stUserName, String stUserEmail,
                       int iPriority, Map<String, Object> oProps, Map<String, FileBufferWrapper> oFiles)
        throws ServerTxException, ServerStateException
    {
        if (!ServerContainer.getInstance().isServerRunningNormal())
            throw new ServerStateException("Server not running - Can't run job id=" + lJobId);

        WbFacade oFacade = SuperScheduler.getInstance().getJob(lJobId);
        if (oFacade == null)
            return JOB_NOT_FOUND;

        DbConnection oCon = null;
        try
        {
            oCon = ResourceFactory.getInstance().getPool().getDbConnection();
            synchronized (oFacade)
            {
                boolean bOneAtTime = oFacade.isOneAtTime();
                if (bOneAtTime && OneAtTimeCache.getInstance().isJobRunning(lJobId))
                    return ONE_AT_TIME_RUNNING;

                long lRunId = SeqKeeper.getNextSeq(oCon, SuperScheduler.RUN_SEQ_TYPE);
                WbState oState = new WbState(oFacade, WbState.QUEUED_RUN, lRunId);
                // a manual run has no scheduled time
                oState.setSchedTime(null);
                oState.setStartDateRange(dtEffStart);
                oState.setEndDateRange(dtEffEnd);
                if (stUserName != null)
                    oState.setUserName(stUserName);
                if (stUserEmail != null)
                    oState.setManualRunUserEmail(stUserEmail);
                if ((iPriority >= 1) && (iPriority <= 20))
                    oState.setPriority(iPriority);
                oState.setJobProperties(oProps);
                oState.setJobFileUploadProperites(oFiles);

                if (bOneAtTime)
                    oState.oneAtTimeJobStartCheck();
                try
                {
                    // the queue writes the run and commits it
                    oCon.getJdbcConnection().setAutoCommit(false);
                    Queue.getInstance().push(oState, oCon, false);
                }
                catch (Exception e)
                {
                    if (bOneAtTime)
                        OneAtTimeCache.getInstance().removeJob(lJobId);
                    throw e;
                }
                return lRunId;
            }
        }
        catch (Exception e)
        {
            if (oCon != null)
            {
                try
                {
                    oCon.getJdbcConnection().rollback();
                }
                catch (SQLException se)
                {
                    if (SysLog.getInstance() != null)
                        SysLog.getInstance().logWarn("Rollback after a failed run of job id=" + lJobId + " failed", se);
                }
            }
            throw new ServerTxException("Not able to run job id=" + lJobId, e);
        }
        finally
        {
            if (oCon != null)
                oCon.close();
        }
    }
}
