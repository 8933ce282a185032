package dranovel.jobserver.core.flow.dba;

import java.io.Serializable;
import java.util.Date;

/**
 * One include date of a job (a js_jobdate row of type INCLUDE_DATE): an extra run of the job at
 * the schedule date, besides its pattern.
 */
public class DateSchedModel implements Serializable {

    private long _lJobId = -1L;
    private long _lRecId = -1L;
    private Date _dtSched = null;

    public DateSchedModel(long lJobId, long lRecId, Date dtSched) {
        _lJobId = lJobId;
        _lRecId = lRecId;
        _dtSched = dtSched;
    }

    public long getJobId() {
        return _lJobId;
    }

    public long getRecId() {
        return _lRecId;
    }

    public Date getScheduleDate() {
        return _dtSched;
    }
}
