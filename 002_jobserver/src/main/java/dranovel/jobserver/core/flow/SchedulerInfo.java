package dranovel.jobserver.core.flow;

import java.io.Serializable;
import java.util.Calendar;

/**
 * Snapshot of the scheduler's state and time-machine (test mode) settings, read and written over
 * RMI (EJServerInf.getSchedulerInfo / setSchedulerInfo).
 * In test mode the scheduler runs on its own reference time: every scan moves it forward by
 * lTestModeJumpTime ms and then waits lTestModeWaitTime ms; with bDisableJobs the due runs only
 * advance their schedules and are not posted to the queue.
 */
public class SchedulerInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    public boolean bIsSchedulerEnabled = false;
    public boolean bIsTestMode = false;
    public boolean bDisableJobs = false;
    public long lTestModeJumpTime = 0L;
    public long lTestModeWaitTime = 0L;
    /** Reference time of the scheduler (the time machine's time in test mode). */
    public Calendar calRefTime = null;
    /** When the scheduler's next scan is due. */
    public Calendar calSchedWakupTime = null;

    public SchedulerInfo() {
    }
}
