package dranovel.jobserver.core.flow;

import java.util.Calendar;


/**
 * Pattern schedule of a fixed interval (js_job.tSched 1). The interval is iField0 years, iField1
 * weeks, iField2 days and iField3 seconds (its hours, minutes and seconds, e.g. 5400 for 1:30:00);
 * years, weeks and days are calendar steps that keep the time of day across daylight-saving
 * changes, the seconds are elapsed time.
 * tRelative 2: each run is one interval after the run before it (after a skip to the current time
 * or an exclude range, one interval after that point). Otherwise the runs keep to the grid
 * dtStart + n intervals.
 * The first run is at dtStart when that is still ahead; an interval of nothing (or a negative
 * part) is not a valid rule.
 */
public class RelativeSched extends PatternSched {

    public static final int SCHED_TYPE = 1;

    private static final long DAY_MS = 86400000L;
    private static final long YEAR_MS = 31556952000L; // mean Gregorian year, for estimates only

    public RelativeSched(TimeKeeper oKeeper) {
        super(oKeeper);
    }

    protected void cache() {
        _iYears = (int) _oJob.lField0;
        _iWeeks = (int) _oJob.lField1;
        _iDays = (int) _oJob.lField2;
        _iHours = (int) (_oJob.lField3 / 3600);
        _iMin = (int) ((_oJob.lField3 % 3600) / 60);
        _iSec = (int) (_oJob.lField3 % 60);
        _lDiff = (_iHours * 3600L + _iMin * 60L + _iSec) * 1000L;
        _bRelative = (_oJob.tRelative == 2);
        _bRuleCached = true;
    }

    /**
     * Sets the next run to the first point of the pattern after the reference (_oPrevNextCal).
     * On the first pass of a computation outside the scheduler the reference itself counts, so a
     * job starting now or later first runs at dtStart.
     */
    protected void specialRule(Calendar oCurrentTime) throws SchedNextDateCalcException {
        boolean bInclusive = _bFirstTime && !_oJob.bScheduler;
        _bFirstTime = false;
        if ((_iYears < 0) || (_iWeeks < 0) || (_iDays < 0) || (_lDiff < 0)
                || ((_iYears == 0) && (_iWeeks == 0) && (_iDays == 0) && (_lDiff == 0))) {
            logInfiniteLoopError();
        }
        long lRef = _oPrevNextCal.getTimeInMillis();

        if (_bRelative) {
            if (bInclusive && (lRef == _oStartCal.getTimeInMillis())) {
                _oNextCal.setTimeInMillis(lRef);
            } else {
                _oNextCal.setTimeInMillis(step(_oPrevNextCal, 1).getTimeInMillis());
            }
            return;
        }

        long lApprox = _iYears * YEAR_MS + _iWeeks * 7 * DAY_MS + _iDays * DAY_MS + _lDiff;
        long lSpan = lRef - _oStartCal.getTimeInMillis();
        long lCount = (lSpan <= 0) ? 0 : Math.max(0, (lSpan / lApprox) - 1);
        Calendar oCal = step(_oStartCal, lCount);
        while ((lCount > 0) && isAfter(oCal, lRef, bInclusive)) {
            oCal = step(_oStartCal, --lCount);
        }
        while (!isAfter(oCal, lRef, bInclusive)) {
            oCal = step(_oStartCal, ++lCount);
        }
        _oNextCal.setTimeInMillis(oCal.getTimeInMillis());
    }

    /** oFrom moved on by lCount intervals. */
    private Calendar step(Calendar oFrom, long lCount) {
        Calendar oCal = (Calendar) oFrom.clone();
        if (_iYears != 0) oCal.add(Calendar.YEAR, (int) (lCount * _iYears));
        if ((_iWeeks != 0) || (_iDays != 0)) oCal.add(Calendar.DAY_OF_MONTH, (int) (lCount * (_iWeeks * 7 + _iDays)));
        oCal.setTimeInMillis(oCal.getTimeInMillis() + lCount * _lDiff);
        return oCal;
    }

    private static boolean isAfter(Calendar oCal, long lRef, boolean bInclusive) {
        if (bInclusive) return oCal.getTimeInMillis() >= lRef;
        return oCal.getTimeInMillis() > lRef;
    }
}
