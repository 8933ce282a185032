package dranovel.jobserver.core.flow.dba;

import java.io.Serializable;
import java.util.Date;

/**
 * One custom date of a job (a js_jobdate row of type CUSTOM_DATE): the run date, and optionally
 * its own expire date and effective date range (prior = start, eff = end of the range).
 */
public class CustomDateModel implements Serializable {

    private long _lJobId = -1L;
    private long _lRecId = -1L;
    private Date _dtSched = null;
    private Date _dtExpire = null;
    private Date _dtEffPrior = null;
    private Date _dtEff = null;

    /**
     * A custom date with only its run date; the record id is given when it is stored.
     */
    public CustomDateModel(long lJobId, Date dtSched) {
        this(lJobId, -1L, dtSched, null, null, null);
    }

    public CustomDateModel(long lJobId, long lRecId, Date dtSched, Date dtExpire, Date dtEffPrior,
                           Date dtEff) {
        _lJobId = lJobId;
        _lRecId = lRecId;
        _dtSched = dtSched;
        _dtExpire = dtExpire;
        _dtEffPrior = dtEffPrior;
        _dtEff = dtEff;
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

    public Date getExpireDate() {
        return _dtExpire;
    }

    public Date getEffPrior() {
        return _dtEffPrior;
    }

    public Date getEff() {
        return _dtEff;
    }
}
