/*
 * Drives a job run through its tasklet chain and reports how it ended. go walks the run state's
 * OpData list and hands each entry to runTasklet, stopping at the first tasklet that returns a
 * fail message or once a kill or shutdown flag is set. Each tasklet's failure, error and warning
 * flags are kept in a map by tasklet id, so later tasklets that name it as a source see them. The
 * kill and shutdown setters are called from other threads: they set volatile flags and may
 * interrupt the run's threads, and go chooses its final ThreadCounter call from those flags.
 * setWbState must be called before go, which reads the state at once; setRawRunThread is needed
 * for interrupts to reach the run.
 */
package dranovel.jobserver.core.flow;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.nortera.bundle.workflow.Tasklet;
import org.nortera.bundle.workflow.TaskletFailureException;

import dranovel.common.util.DirectoryUtil;
import dranovel.jobserver.core.flow.dba.BlobUtil;
import dranovel.jobserver.core.flow.dba.TaskModelRO;
import dranovel.jobserver.core.log.SysLog;
import dranovel.jobserver.core.view.OpStatusModel;
import dranovel.jobserver.util.ResourceFactory;
import dranovel.jobserver.util.TBCLCache;
import dranovel.jobserver.util.TBClassloadHandler;

/**
 * Runs one job run in this JVM: the tasklets of its chain, one after the other, on the run's
 * RawRunThread. Each tasklet is loaded from its bundle, gets its input bean and a fresh output
 * bean, logs into its own file (records of the run's threads are routed there by JobThreadGroup)
 * and gets a row in the tasklet-run log. A failed tasklet stops the chain unless it is set to
 * continue on failure. At the end the run's exit goes to ThreadCounter.decPoolSize.
 */
public class WbThread implements JobJumpStarter {

    /**
     * May be null; go then skips registering the run with a manager.
     */
    private WbManager _oWbMgr = null;
    private ThreadCounter _oCountMonitor = null;
    private WbState _oWbState = null;
    private RawRunThread _oRawThread = null;

    /**
     * Written by other threads and read by the run thread between and after tasklets; volatile so
     * the run thread sees a change without taking a lock.
     */
    private volatile boolean _bIsMarkedForDeath = false;
    private volatile boolean _bIsMarkedForShutdownQuick = false;
    private volatile boolean _bIsMarkedForShutdownGraceful = false;
    /**
     * Set together with the user under this object's lock in setKill, and read under the same
     * lock.
     */
    private Date _dtMarkedForDeath = null;
    private String _stUserMarkedForDeath = null;

    /** The outcome of a tasklet that ran (or was copied) in this run, for the tasklets after it. */
    private static class TaskOutcome {
        /**
         * A copied tasklet leaves this false, since it completed in the earlier attempt.
         */
        boolean bFailure;
        boolean bError;
        boolean bWarn;
    }

    public WbThread(WbManager oWbMgr, ThreadCounter oCounter) {
        _oWbMgr = oWbMgr;
        _oCountMonitor = oCounter;
    }

    /**
     * Whatever happens in the chain, go ends with exactly one call to decPoolSize or
     * decPoolSizeNoDatabaseLogging, unless that call itself throws, which is only logged.
     */
    public void go() {
        if (_oWbMgr != null)
            _oWbMgr.addWb(_oWbState);

        RunContextImp oRunCtx = new RunContextImp(_oWbState, _oCountMonitor, this);
        // Filled as the chain goes, so only tasklets earlier in the chain can be seen as sources.
        Map<Long, TaskOutcome> hmOutcomes = new HashMap<Long, TaskOutcome>();
        // These defaults stand when the chain ends normally; the stop flags choose a different
        // exit call below.
        int iExitStatus = StatusTable.COMPLETED;
        int iExitReason = StatusTable.REASON_NORMAL;
        String stFailMsg = null;

        try {
            // Null means the current thread is not in a job thread group, so the run is refused
            // before any tasklet starts.
            JobThreadGroup oGroup = JobThreadGroup.getCurrentJobGroup();
            if (oGroup == null)
                throw new IllegalStateException("Job run " + _oWbState.getRunId() + " is not on its job run thread");
            oRunCtx.init();
            for (Object oItem : _oWbState.getOpDataList()) {
                // Checked before each tasklet, so a graceful shutdown, which interrupts nothing,
                // takes effect here once the tasklet under way has ended.
                if (isStopping())
                    break;
                OpData oData = (OpData) oItem;
                String stTaskletFail = runTasklet(oGroup, oRunCtx, oData, hmOutcomes);
                if (stTaskletFail != null) {
                    iExitStatus = StatusTable.FAILURE;
                    iExitReason = StatusTable.REASON_FAILURE_EXIT_JOB;
                    stFailMsg = stTaskletFail;
                    break;
                }
            }
        } catch (Throwable t) {
            // Anything thrown outside a tasklet's own handling, including by init, fails the whole
            // run with an internal-error reason, and exitFailureTaskBlind is told by run and job
            // id before the exit below.
            iExitStatus = StatusTable.FAILURE;
            iExitReason = StatusTable.REASON_INTERNAL_ERROR;
            stFailMsg = "Internal error running the job: " + t;
            logError("Internal error running job run " + _oWbState.getRunId(), t);
            try {
                _oCountMonitor.exitFailureTaskBlind(_oWbState.getRunId(), _oWbState.getId());
            } catch (InternalOpFailureException e) {
                logError("Internal error logging the failure of job run " + _oWbState.getRunId(), e);
            }
        }

        // The runtime directory is removed before the exit is logged, whether the chain completed,
        // failed or was stopped.
        DirectoryUtil.deleteDirList(new File(oRunCtx.getRuntimePath()));

        try {
            // Shutdown is checked before kill: when both flags are set, the run is left for the
            // next startup instead of being logged as killed.
            if (_bIsMarkedForShutdownQuick || _bIsMarkedForShutdownGraceful) {
                // the run stays PROCESSING in the log; the next startup closes it (and may retry it)
                _oCountMonitor.decPoolSizeNoDatabaseLogging(this);
            } else if (_bIsMarkedForDeath) {
                try {
                    // If logging the kill fails, the error is only logged, and decPoolSize below
                    // still ends the run as terminated.
                    _oCountMonitor.exitKillTaskBlind(_oWbState.getRunId(), _oWbState.getId(), _stUserMarkedForDeath,
                        _dtMarkedForDeath);
                } catch (InternalOpFailureException e) {
                    logError("Internal error logging the kill of job run " + _oWbState.getRunId(), e);
                }
                _oCountMonitor.decPoolSize(this, _oWbState, StatusTable.TERMINATED, StatusTable.REASON_KILL_JOB,
                    "Killed by " + _stUserMarkedForDeath, oRunCtx.getCustomStatusCode(), oRunCtx.getCustomStatusMessage());
            } else {
                // COMPLETED with the normal reason unless a tasklet stopped the chain or an
                // internal error replaced these values.
                _oCountMonitor.decPoolSize(this, _oWbState, iExitStatus, iExitReason, stFailMsg,
                    oRunCtx.getCustomStatusCode(), oRunCtx.getCustomStatusMessage());
            }
        } catch (InternalJobFailureException e) {
            logError("Internal error logging the end of job run " + _oWbState.getRunId(), e);
        }
    }

    private boolean isStopping() {
        return _bIsMarkedForDeath || _bIsMarkedForShutdownQuick || _bIsMarkedForShutdownGraceful;
    }

    /**
     * Runs one tasklet of the chain. Returns the job's fail message when the tasklet failed and the
     * chain must stop, otherwise null.
     */
    private String runTasklet(JobThreadGroup oGroup, RunContextImp oRunCtx, OpData oData,
        Map<Long, TaskOutcome> hmOutcomes) throws InternalOpFailureException {
        TaskModelRO oTask = oData.getTaskModelRO();
        long lTaskId = oTask.getId();
        // run-scope cookies belong to one run; only a retry carries those of its earlier attempt
        if (!_oWbState.isRetryJobRun())
            oData.setRunCookieMap(null);

        // A tasklet that completed in the earlier attempt of a retried run is not run again; its
        // results are copied, and it never stops the chain.
        if (oData.isCompletedRunTasklet()) {
            copyCompletedTasklet(oRunCtx, oData, hmOutcomes);
            return null;
        }

        // A disabled tasklet gets only a taskDisabled row and no outcome entry, so tasklets naming
        // it as a source see no flags from it.
        OperationContextImp oOp = new OperationContextImp();
        oOp.initialize(_oWbState, oData, oRunCtx);
        if (oOp.isDisabled()) {
            _oCountMonitor.taskDisabled(_oWbState, lTaskId, oTask.getType(), oTask.getName(), oTask.getIOSave());
            return null;
        }

        ArrayList<Long> arSources = oTask.getSourceTasklets();
        oOp.setSourceTasklets(arSources);
        // A source with no recorded outcome is skipped; flags combine, so a source that both
        // failed and warned sets both on this operation.
        for (Long oSourceId : arSources) {
            TaskOutcome oSource = hmOutcomes.get(oSourceId);
            if (oSource == null)
                continue;
            if (oSource.bFailure)
                oOp.setSourceFailure();
            if (oSource.bError)
                oOp.setSourceError();
            if (oSource.bWarn)
                oOp.setSourceWarning();
        }

        TaskResponseImp oResp = new TaskResponseImp(_oWbState, _oCountMonitor, lTaskId, oData);
        Throwable oFail = null;
        boolean bInternal = false;
        Tasklet oTasklet = null;
        ClassLoader oLoader = null;
        // Loading errors are kept and not thrown: the tasklet is still logged as starting and then
        // fails with an internal-error reason. Example: a failing getHandler sets bInternal,
        // taskExiting gets REASON_INTERNAL_ERROR, and go ends the run as FAILURE with
        // REASON_FAILURE_EXIT_JOB.
        try {
            TBClassloadHandler oHandler = TBCLCache.getInstance().getHandler(oTask.getType());
            Class oTaskletClazz = oHandler.getTaskletClazz();
            oLoader = oTaskletClazz.getClassLoader();
            oTasklet = (Tasklet) oTaskletClazz.getDeclaredConstructor().newInstance();
            // The input XML depends on the run date and is decoded with the bundle's class loader,
            // so the bean's classes resolve from the bundle.
            String stInputXml = oTask.getInputBeanXml(_oWbState.getRunDate());
            if (stInputXml != null)
                oOp.setInputBean(BlobUtil.decodeJavaBean(stInputXml.toCharArray(), oLoader));
            Class oOutputClazz = oHandler.getOutputBeanClazz();
            if (oOutputClazz != null)
                oResp.setOutputBean(oOutputClazz.getDeclaredConstructor().newInstance());
        } catch (Throwable t) {
            oFail = t;
            bInternal = true;
        }

        Date dtStart = new Date();
        oOp.setStartTime(dtStart);
        _oCountMonitor.taskStarting(_oWbState, lTaskId, oTask.getType(), oTask.getName(), oTask.getIOSave(),
            oData.isRetryTaskletRun());

        // Set only for the tasklet's execution and cleared in the finally block, so the group
        // never points at a finished tasklet's operation.
        oGroup.setCurrentOp(oOp);
        try {
            if (oFail == null) {
                // With getIOSave 3 or 4 the input bean is stored before execution, so it is kept
                // even when the tasklet then fails.
                if (oTask.getIOSave() == 3 || oTask.getIOSave() == 4)
                    storeInputBean(oOp.getInputBean(), lTaskId);
                Thread oCurrent = Thread.currentThread();
                ClassLoader oOldLoader = oCurrent.getContextClassLoader();
                // The bundle loader is the context loader only during onExecute and the thread
                // join; the old loader is restored even when they throw.
                oCurrent.setContextClassLoader(oLoader);
                try {
                    oTasklet.onExecute(oOp, oResp);
                    joinTaskletThreads(oTask, oGroup);
                } catch (Throwable t) {
                    oFail = t;
                } finally {
                    oCurrent.setContextClassLoader(oOldLoader);
                }
                // A sub-exception recorded on the operation counts as the failure only when
                // onExecute and the join threw nothing.
                if (oFail == null && oOp.getSubException() != null)
                    oFail = oOp.getSubException();
                // a kill or shutdown interrupted this thread: cleared so that the run's end is logged
                if (isStopping())
                    Thread.interrupted();
            }
            // The failure goes to the tasklet's file and to the database before the handler is
            // closed in the finally block.
            if (oFail != null) {
                oOp.setFailure(true);
                LogRecord oRec = new LogRecord(Level.SEVERE, "Tasklet " + oTask.getName() + " failed: " + oFail.getMessage());
                oRec.setThrown(oFail);
                oOp.getFileHandler().publish(oRec);
                oOp.logMsgToDb(oRec);
            }
        } finally {
            oGroup.setCurrentOp(null);
            oOp.setFinishTime(new Date());
            if (oOp.isFailure() || oOp.isError() || oOp.isWarn())
                oOp.setErrorWarnFailure();
            try {
                // The output bean checkpoint is saved for every tasklet that reached execution,
                // failed or not; a save failure is only logged and does not fail the tasklet.
                oResp.saveOutputBeanCheckpoint();
            } catch (TaskletFailureException e) {
                logError("Output bean of tasklet " + lTaskId + " of job run " + _oWbState.getRunId() + " not saved", e);
            }
            oOp.closeHandler();
        }

        // Recorded before the stop check, so outcomes and the run summary include a tasklet cut
        // short by a kill or quick shutdown.
        TaskOutcome oOutcome = new TaskOutcome();
        oOutcome.bFailure = oOp.isFailure();
        oOutcome.bError = oOp.isError();
        oOutcome.bWarn = oOp.isWarn();
        hmOutcomes.put(Long.valueOf(lTaskId), oOutcome);
        oRunCtx.addTaskletOutputSummary(lTaskId, oTask.getName(), oOp.getStartTime(), oOp.getFinishTime(),
            oOp.isFailure(), oOp.isError(), oOp.isWarn(), oResp.getUserExitStatus(), oResp.getUserExitMsg());

        // a killed run's tasklet is closed as killed, and a shut-down run's left for the next startup
        if (_bIsMarkedForDeath || _bIsMarkedForShutdownQuick)
            return null;

        // Example: a TaskletFailureException with message "bad row" and getErrorDep 2 gives
        // FAILURE, REASON_CONTINUE_ON_FAILURE and returns null, so the chain goes on; with another
        // getErrorDep value it gives REASON_EXIT_ON_FAILURE and returns "Tasklet <name> failed:
        // bad row". Other throwables are described by toString, which includes the class name.
        String stFailMsg = null;
        int iStatus = OpStatusTable.COMPLETED;
        int iReason = OpStatusTable.REASON_NORMAL;
        boolean bStop = false;
        if (oFail != null) {
            stFailMsg = (oFail instanceof TaskletFailureException) ? oFail.getMessage() : oFail.toString();
            iStatus = OpStatusTable.FAILURE;
            if (bInternal) {
                iReason = OpStatusTable.REASON_INTERNAL_ERROR;
                bStop = true;
            } else if (oTask.getErrorDep() == 2) {
                iReason = OpStatusTable.REASON_CONTINUE_ON_FAILURE;
            } else {
                iReason = OpStatusTable.REASON_EXIT_ON_FAILURE;
                bStop = true;
            }
        }
        _oCountMonitor.taskExiting(_oWbState, lTaskId, iStatus, iReason, stFailMsg, oResp.getUserExitStatus(),
            oResp.getUserExitMsg());
        if (bStop)
            return "Tasklet " + oTask.getName() + " failed: " + stFailMsg;
        return null;
    }

    /**
     * With thread join on (the tasklet's setting, or the server's default), waits until every
     * thread the tasklet started in the run's group has ended.
     */
    private void joinTaskletThreads(TaskModelRO oTask, JobThreadGroup oGroup) throws InterruptedException {
        // getThreadJoin 1 forces the join, 0 defers to the server default, and any other value
        // skips it.
        boolean bJoin = oTask.getThreadJoin() == 1
            || (oTask.getThreadJoin() == 0 && ResourceFactory.getInstance().getTaskBeanThreadJoin());
        if (!bJoin)
            return;
        while (true) {
            // The array has spare room because threads may start between activeCount and
            // enumerate. The scan repeats after each round of joins, so threads started by joined
            // threads are also waited for, and it returns only when no thread but the current one
            // is found. An interrupt during join propagates and becomes the tasklet's failure.
            Thread[] arThreads = new Thread[oGroup.activeCount() + 4];
            int iCount = oGroup.enumerate(arThreads, true);
            boolean bOthers = false;
            for (int i = 0; i < iCount; i++) {
                if (arThreads[i] == Thread.currentThread())
                    continue;
                bOthers = true;
                arThreads[i].join();
            }
            if (!bOthers)
                return;
        }
    }

    /**
     * A retried run's tasklet that completed in the earlier attempt: its row, log and beans are
     * carried into this run instead of running it again.
     */
    private void copyCompletedTasklet(RunContextImp oRunCtx, OpData oData, Map<Long, TaskOutcome> hmOutcomes)
        throws InternalOpFailureException {
        TaskModelRO oTask = oData.getTaskModelRO();
        // The earlier attempt's status model supplies both the copied row and this tasklet's
        // outcome flags.
        OpStatusModel oModel = oData.getRetryOpStatusModel();
        _oCountMonitor.taskCopiedForRetry(_oWbState, oModel);

        // The log is written to this run's tasklet log path; a write failure is only logged and
        // the copy goes on.
        if (oData.getRetryJavaLog() != null) {
            File oLog = new File(ResourceFactory.getInstance().getTaskLogFilePath(_oWbState.getId(),
                _oWbState.getRunId(), oTask.getId()));
            try {
                FileOutputStream oOut = new FileOutputStream(oLog);
                try {
                    oOut.write(oData.getRetryJavaLog());
                } finally {
                    oOut.close();
                }
            } catch (IOException e) {
                logError("Log of tasklet " + oTask.getId() + " not copied into job run " + _oWbState.getRunId(), e);
            }
        }

        // Beans are decoded with the bundle's class loader, so the bundle must still load; any
        // failure here is only logged and the tasklet still counts as copied.
        if (oData.getRetryInputBean() != null || oData.getRetryOutputBean() != null) {
            try {
                ClassLoader oLoader = TBCLCache.getInstance().getHandler(oTask.getType()).getTaskletClazz().getClassLoader();
                if (oData.getRetryInputBean() != null)
                    storeInputBean(BlobUtil.decodeJavaBean(oData.getRetryInputBean(), oLoader), oTask.getId());
                if (oData.getRetryOutputBean() != null)
                    BlobUtil.createOutputJavaBean(BlobUtil.decodeJavaBean(oData.getRetryOutputBean(), oLoader),
                        _oWbState.getId(), _oWbState.getRunId(), oTask.getId());
            } catch (Exception e) {
                logError("Beans of tasklet " + oTask.getId() + " not copied into job run " + _oWbState.getRunId(), e);
            }
        }

        TaskOutcome oOutcome = new TaskOutcome();
        oOutcome.bError = oModel.bError;
        oOutcome.bWarn = oModel.bWarn;
        hmOutcomes.put(Long.valueOf(oTask.getId()), oOutcome);
        // The summary keeps the earlier attempt's enter and exit times, not this run's.
        oRunCtx.addTaskletOutputSummary(oTask.getId(), oTask.getName(), oModel.dtEnter, oModel.dtExit, false,
            oModel.bError, oModel.bWarn, oModel.iUserExitStatus, oModel.stUserExitMsg);
    }

    private void storeInputBean(Object oBean, long lTaskId) {
        try {
            BlobUtil.createInputJavaBean(oBean, _oWbState.getId(), _oWbState.getRunId(), lTaskId);
        } catch (Exception e) {
            logError("Input bean of tasklet " + lTaskId + " of job run " + _oWbState.getRunId() + " not saved", e);
        }
    }

    /**
     * Errors are dropped without notice when no SysLog instance exists.
     */
    private static void logError(String stMsg, Throwable t) {
        if (SysLog.getInstance() != null)
            SysLog.getInstance().logError(stMsg, t);
    }

    /** Kills the run: its threads are interrupted and the chain stops after the current tasklet. */
    public void setKill(String stUsername) {
        // Only the first kill counts; the user and time are set under the lock, which
        // getKillUsername and getKillTime also take.
        synchronized (this) {
            if (_bIsMarkedForDeath)
                return;
            _dtMarkedForDeath = new Date();
            _stUserMarkedForDeath = stUsername;
            _bIsMarkedForDeath = true;
        }
        markThreadForDestruction();
    }

    /** Stops the run at once for a shutdown: its threads are interrupted. */
    public void setShutdownQuick() {
        // Once either shutdown flag is set, later shutdown calls do nothing; a kill still sets its
        // own flag.
        if (_bIsMarkedForShutdownQuick || _bIsMarkedForShutdownGraceful)
            return;
        _bIsMarkedForShutdownQuick = true;
        markThreadForDestruction();
    }

    /** Stops the run for a shutdown once the current tasklet has ended. */
    public void setShutdownGraceful() {
        if (_bIsMarkedForShutdownQuick || _bIsMarkedForShutdownGraceful)
            return;
        // Nothing is interrupted; the loop in go sees this flag before the next tasklet.
        _bIsMarkedForShutdownGraceful = true;
    }

    public WbState getWbState() {
        return _oWbState;
    }

    public void setWbState(WbState oWbState) {
        _oWbState = oWbState;
    }

    public RawRunThread getRawRunThread() {
        return _oRawThread;
    }

    public void setRawRunThread(RawRunThread oRawRunThread) {
        _oRawThread = oRawRunThread;
    }

    /**
     * setRawRunThread must have been called first.
     */
    public ThreadGroup getThreadGroup() {
        return _oRawThread.getThreadGroup();
    }

    /**
     * Does nothing before a RawRunThread is set; the callers' flags still stop the chain before
     * the next tasklet.
     */
    public void markThreadForDestruction() {
        if (_oRawThread != null)
            _oRawThread.destroyThread();
    }

    public boolean isMarkedForDeath() {
        return _bIsMarkedForDeath;
    }

    public synchronized String getKillUsername() {
        return _stUserMarkedForDeath;
    }

    public synchronized Date getKillTime() {
        return _dtMarkedForDeath;
    }

    public boolean isExternalJVMImpl() {
        return false;
    }

    public ThreadCounter getThreadCounter() {
        return _oCountMonitor;
    }
}
