package dranovel.jobserver.core.flow;

import java.util.Date;

/**
 * Runs one job run on its RawRunThread: WbThread runs the tasklets in this JVM, JobVMThread in a
 * separate JVM. ThreadCounter creates it and its thread; go() ends by giving the pool slot back.
 */
public interface JobJumpStarter {

    /** Runs the job run; called on the run's RawRunThread. */
    public void go();

    /** Stops the run as killed by the given user. */
    public void setKill(String username);

    /** Stops the run at once for a server shutdown; its end is not logged. */
    public void setShutdownQuick();

    /** Stops the run after the current step for a server shutdown; its end is not logged. */
    public void setShutdownGraceful();

    public WbState getWbState();

    public void setWbState(WbState state);

    public RawRunThread getRawRunThread();

    public void setRawRunThread(RawRunThread thread);

    public ThreadGroup getThreadGroup();

    /** Interrupts the run's threads so that a blocked run can end. */
    public void markThreadForDestruction();

    public boolean isMarkedForDeath();

    public String getKillUsername();

    public Date getKillTime();

    /** True when the run executes in a separate JVM. */
    public boolean isExternalJVMImpl();

    public ThreadCounter getThreadCounter();
}
