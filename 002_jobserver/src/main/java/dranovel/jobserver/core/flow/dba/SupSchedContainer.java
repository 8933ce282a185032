package dranovel.jobserver.core.flow.dba;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

/**
 * The supplementary schedule of a job, read from its js_jobdate rows: include dates
 * (DateSchedModel), exclude date ranges and daily include times (DateRangeModel). The custom
 * dates of a custom-date job are kept apart, in JobModelRaw.arCustomDates.
 * The js_jobdate record types (column tRecType) are the constants below.
 */
public class SupSchedContainer implements Serializable {

    /** dtSched run date, dtExpire, dtEffPrior, dtEff optional. */
    public static final int REC_CUSTOM_DATE = 1;
    /** dtSched extra run date. */
    public static final int REC_INCLUDE_DATE = 2;
    /** dtSched start, dtExpire end of a range without runs. */
    public static final int REC_EXCLUDE_RANGE = 3;
    /** dtSched holds the time of day, dtExpire the end, tDaysWeek the days of the week. */
    public static final int REC_INCLUDE_TIME = 4;

    private ArrayList<DateSchedModel> _arIncludeDates = new ArrayList<DateSchedModel>();
    private ArrayList<DateRangeModel> _arExDateRange = new ArrayList<DateRangeModel>();
    private ArrayList<DateRangeModel> _arIncludeTimes = new ArrayList<DateRangeModel>();

    public SupSchedContainer() {
    }

    /** Include dates (DateSchedModel), or null when the job has none. */
    public Collection getIncludeDates() {
        if (_arIncludeDates.isEmpty()) return null;
        return _arIncludeDates;
    }

    /** Exclude ranges (DateRangeModel), or null when the job has none. */
    public ArrayList getExDateRange() {
        if (_arExDateRange.isEmpty()) return null;
        return _arExDateRange;
    }

    /** Daily include times (DateRangeModel), or null when the job has none. */
    public Collection getIncludeTimes() {
        if (_arIncludeTimes.isEmpty()) return null;
        return _arIncludeTimes;
    }

    public void addIncludeDate(DateSchedModel oModel) {
        _arIncludeDates.add(oModel);
    }

    public void addExDateRange(DateRangeModel oModel) {
        _arExDateRange.add(oModel);
    }

    public void addIncludeTime(DateRangeModel oModel) {
        _arIncludeTimes.add(oModel);
    }
}
