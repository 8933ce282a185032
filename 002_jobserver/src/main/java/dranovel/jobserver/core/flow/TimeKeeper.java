package dranovel.jobserver.core.flow;

import java.util.Calendar;
import java.util.Date;

/**
 * Keeps the time state of one job's schedule: the rule of the job, and the next and last run as
 * they were before the rule's latest update (the rules fill these in updateNextRun). The effective
 * date range of a run comes from the rule.
 */
public class TimeKeeper {

    /** The job's next run before the latest rule update; set by the rules. */
    Calendar _calPreviousNextRun = null;
    /** The job's last run before the latest rule update (null when there was none); set by the rules. */
    Calendar _calPreviousLastRun = null;

    private SchedRule _oRule = null;

    public TimeKeeper() {
    }

    void setRule(SchedRule oRule) {
        _oRule = oRule;
    }

    /**
     * Start of the effective date range of the run due now, or null without a rule or last run.
     */
    public Date getStartDateRange() {
        if (_oRule == null) return null;
        return _oRule.getStartDateRange();
    }

    /**
     * End of the effective date range of the run due now, or null without a rule.
     */
    public Date getEndDateRange() {
        if (_oRule == null) return null;
        return _oRule.getEndDateRange();
    }
}
