package dranovel.jobserver.core.flow;

/**
 * Takes the status updates that tasklets cause while they run, so that they are written to the
 * run and tasklet logs without holding up the tasklet.
 */
public interface ThreadCountUpdateManager {

    /**
     * Records that a tasklet logged an error (level 1) or a warning (level 0). The tasklet's row
     * always gets the flag; the run's row only when bForAdd is set (the first such record of the
     * run).
     */
    public void logTaskErrorWarning(OperationContextImp op, RunContextImp run, int level, boolean bForAdd);
}
