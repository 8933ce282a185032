package dranovel.jobserver.core.flow;

import java.util.Calendar;


/**
 * Pattern schedule on daily times (js_job.tSched 2): the runs are the job's daily include times
 * (js_jobdate rows of type 4: the time of day of dtSched, on the days of its week type tDaysWeek),
 * from dtStart on. The next run is the include time that fits first after the run before it: on
 * that run's day, else on the following days, a week ahead at most. A job without include times,
 * or whose include times fit no day, has no valid rule.
 */
public class BestFitSched extends PatternSched {

    public static final int SCHED_TYPE = 2;

    public BestFitSched(TimeKeeper oKeeper) {
        super(oKeeper);
    }

    protected void cache() {
        _bRelative = false;
        _bRuleCached = true;
    }

    /**
     * Sets the next run to the first include time after the reference (_oPrevNextCal). On the
     * first pass of a computation outside the scheduler an include time at the reference counts.
     */
    protected void specialRule(Calendar oCurrentTime) throws SchedNextDateCalcException {
        boolean bInclusive = _bFirstTime && !_oJob.bScheduler;
        _bFirstTime = false;
        if ((_oJob.oSupSchedContainer == null) || (_oJob.oSupSchedContainer.getIncludeTimes() == null)) {
            logInfiniteLoopError();
        }
        Calendar oFound = dailyIncludeTimes(_oPrevNextCal, _oPrevNextCal, bInclusive);
        for (int i = 1; (oFound == null) && (i <= 7); i++) {
            Calendar oDay = (Calendar) _oPrevNextCal.clone();
            oDay.add(Calendar.DAY_OF_MONTH, i);
            oDay.set(Calendar.HOUR_OF_DAY, 0);
            oDay.set(Calendar.MINUTE, 0);
            oDay.set(Calendar.SECOND, 0);
            oDay.set(Calendar.MILLISECOND, 0);
            // the reference just before midnight keeps the search on the day itself
            Calendar oRef = (Calendar) oDay.clone();
            oRef.add(Calendar.MILLISECOND, -1);
            oFound = dailyIncludeTimes(oRef, oDay);
        }
        if (oFound == null) logInfiniteLoopError();
        _oNextCal.setTimeInMillis(oFound.getTimeInMillis());
    }
}
