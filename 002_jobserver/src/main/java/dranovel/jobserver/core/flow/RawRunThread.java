package dranovel.jobserver.core.flow;

import dranovel.jobserver.core.log.SysLog;

/**
 * The thread of one local job run, in the run's own JobThreadGroup: it calls the run's
 * JobJumpStarter.go(). ThreadCounter creates it when it gives the run a pool slot; whoever took the
 * slot starts it with go() once the run's log row is written.
 */
public class RawRunThread extends Thread {

    private JobJumpStarter _oJumpStarter = null;
    /** Kept here because Thread.getThreadGroup() returns null once the thread has ended. */
    private ThreadGroup _oGroup = null;

    RawRunThread(ThreadGroup oGroup, JobJumpStarter oJumpStarter, String stName) {
        super(oGroup, stName);
        _oGroup = oGroup;
        _oJumpStarter = oJumpStarter;
    }

    @Override
    public void run() {
        try {
            _oJumpStarter.go();
        } catch (Throwable t) {
            if (SysLog.getInstance() != null)
                SysLog.getInstance().logError("Job run thread " + getName() + " ended abnormally", t);
        }
    }

    /** Starts the run. */
    public void go() {
        start();
    }

    /**
     * Interrupts this thread and every thread the run's tasklets started, so that a run blocked in
     * a wait, sleep or interruptible I/O ends.
     */
    public void destroyThread() {
        _oGroup.interrupt();
    }
}
