package dranovel.jobserver.core.flow;

import java.util.Calendar;
import java.util.Date;

import dranovel.jobserver.core.flow.dba.JobModelRaw;

/**
 * Base of the schedule rules of a job (pattern rules and custom dates). A rule works on the job
 * model it is given in setCacheDirty: updateNextRun moves the model's dtNext (and, in scheduler
 * mode, dtLast, the counters and tStatus) in place to the next run after the given time.
 */
public abstract class SchedRule {

    protected TimeKeeper _oKeeper = null;
    protected JobModelRaw _oJob = null;
    /** False until the rule has read its settings from _oJob; setCacheDirty clears it. */
    protected boolean _bRuleCached = false;

    protected SchedRule() {
    }

    protected SchedRule(TimeKeeper oKeeper) {
        _oKeeper = oKeeper;
        _oKeeper.setRule(this);
    }

    /** Moves the job to its next run after oCurrentTime. */
    public abstract void updateNextRun(Calendar oCurrentTime);

    /**
     * With bSkipState true only the next run is computed (see getTestNextNextDate); the job model
     * is left as it is.
     */
    public abstract void updateNextRun(Calendar oCurrentTime, boolean bSkipState);

    /** Moves the job to the next run the facade already computed (WbFacade.getNextNextDate). */
    public abstract void updateNextRunFast(WbFacade oFacade);

    /** True when the run due at the job's dtNext has expired at oCurrentTime. */
    public abstract boolean isExpired(Calendar oCurrentTime);

    public abstract Date getStartDateRange();

    public abstract Date getEndDateRange();

    /** The next run found by the latest updateNextRun. */
    public abstract Date getTestNextNextDate();

    /**
     * Binds the rule to the (new or changed) job model; the rule reads its settings again on the
     * next update.
     */
    public void setCacheDirty(JobModelRaw oRaw) {
        _oJob = oRaw;
        _bRuleCached = false;
    }
}
