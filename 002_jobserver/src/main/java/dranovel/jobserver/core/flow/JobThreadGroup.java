package dranovel.jobserver.core.flow;

import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import dranovel.jobserver.core.log.SysLog;

/**
 * The thread group of one local job run: its RawRunThread and every thread a tasklet starts. It
 * knows the tasklet that is running, so that the log records of these threads reach that tasklet's
 * log file and status (through a handler on the root logger), and an exception that escapes one of
 * these threads fails that tasklet.
 */
public class JobThreadGroup extends ThreadGroup {

    private static boolean _bRouterInstalled = false;

    private volatile OperationContextImp _oCurrentOp = null;

    /**
     * The group is placed beside the groups of other runs, never inside one, so that killing a run
     * (which interrupts its group) does not reach a run that one of its tasklets started. It is a
     * daemon group, so it leaves its parent once its last thread has ended.
     */
    @SuppressWarnings("removal")
    public JobThreadGroup(String stName) {
        super(outsideJobGroups(), stName);
        setDaemon(true);
        installLogRouter();
    }

    /** The group of the calling thread, or its nearest ancestor that is no job run's group. */
    static ThreadGroup outsideJobGroups() {
        ThreadGroup oGroup = Thread.currentThread().getThreadGroup();
        while (oGroup instanceof JobThreadGroup)
            oGroup = oGroup.getParent();
        return oGroup;
    }

    private static synchronized void installLogRouter() {
        if (_bRouterInstalled)
            return;
        Logger.getLogger("").addHandler(new TaskletLogRouter());
        _bRouterInstalled = true;
    }

    /** The tasklet now running in this run; null between tasklets. */
    void setCurrentOp(OperationContextImp oOp) {
        _oCurrentOp = oOp;
    }

    OperationContextImp getCurrentOp() {
        return _oCurrentOp;
    }

    /** The job group of the calling thread, or null when it runs outside any job run. */
    static JobThreadGroup getCurrentJobGroup() {
        ThreadGroup oGroup = Thread.currentThread().getThreadGroup();
        while (oGroup != null && !(oGroup instanceof JobThreadGroup))
            oGroup = oGroup.getParent();
        return (JobThreadGroup) oGroup;
    }

    /**
     * A thread of the run ended with an exception: the running tasklet takes it as its failure
     * cause, and it is logged.
     */
    @Override
    public void uncaughtException(Thread oThread, Throwable oEx) {
        OperationContextImp oOp = _oCurrentOp;
        if (oOp != null && oOp.getSubException() == null)
            oOp.setSubException(oEx);
        if (SysLog.getInstance() != null)
            SysLog.getInstance().logError("Uncaught exception in job run thread " + oThread.getName(), oEx);
    }

    /**
     * On the root logger: a record logged by a thread of a job run goes to the running tasklet's
     * log file, and its first error and first warning to the run and tasklet status.
     */
    static class TaskletLogRouter extends Handler {

        @Override
        public void publish(LogRecord oRec) {
            JobThreadGroup oGroup = getCurrentJobGroup();
            if (oGroup == null)
                return;
            OperationContextImp oOp = oGroup.getCurrentOp();
            if (oOp == null)
                return;
            oOp.getFileHandler().publish(oRec);
            oOp.logMsgToDb(oRec);
        }

        @Override
        public void flush() {
            JobThreadGroup oGroup = getCurrentJobGroup();
            if (oGroup == null || oGroup.getCurrentOp() == null)
                return;
            oGroup.getCurrentOp().getFileHandler().flush();
        }

        @Override
        public void close() {
            // the tasklet handlers belong to their OperationContextImp, which closes them
            _bRouterInstalled = false;
        }
    }
}
