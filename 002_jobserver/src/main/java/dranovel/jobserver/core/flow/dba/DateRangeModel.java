package dranovel.jobserver.core.flow.dba;

import java.io.Serializable;
import java.util.Date;

/**
 * A date range of a job (a js_jobdate row): an exclude range (no run from the start date up to,
 * not including, the end date) or a daily include time (the time of day of the start date, on the
 * days of the week type).
 * Day of week types: 1 every day, 2 Monday to Friday, 3 Monday to Saturday, 4 Saturday and
 * Sunday, 5 to 11 a single day from Monday to Sunday.
 */
public class DateRangeModel implements Serializable {

    private long _lJobId = -1L;
    private long _lRecId = -1L;
    private Date _dtStart = null;
    private Date _dtEnd = null;
    private int _iDayWeekType = 1;

    public DateRangeModel(long lJobId, long lRecId, Date dtStart, Date dtEnd, int iDayWeekType) {
        _lJobId = lJobId;
        _lRecId = lRecId;
        _dtStart = dtStart;
        _dtEnd = dtEnd;
        _iDayWeekType = iDayWeekType;
    }

    public long getJobId() {
        return _lJobId;
    }

    public long getRecId() {
        return _lRecId;
    }

    public Date getStartDate() {
        return _dtStart;
    }

    public Date getEndDate() {
        return _dtEnd;
    }

    public int getDayWeekType() {
        return _iDayWeekType;
    }
}
