package dranovel.jobserver.core.flow.dba;

import java.io.Serializable;
import java.util.Date;

/**
 * One dependency rule (a js_depend row): a name that jobs list in stDepend1..3, and whether the
 * rule lets those jobs run. State 1 allowed, 2 suspended; an allowed rule with a window lets them
 * run only from dtAllowFrom to dtAllowTo (a null end leaves the window open).
 */
public class DepRuleModel implements Serializable {

    public static final int STATE_ALLOWED = 1;
    public static final int STATE_SUSPENDED = 2;

    private String _stName = null;
    private String _stDescr = null;
    private int _iState = STATE_SUSPENDED;
    private Date _dtAllowFrom = null;
    private Date _dtAllowTo = null;

    public DepRuleModel(String stName, String stDescr, int iState, Date dtAllowFrom,
                        Date dtAllowTo) {
        _stName = stName;
        _stDescr = stDescr;
        _iState = iState;
        _dtAllowFrom = dtAllowFrom;
        _dtAllowTo = dtAllowTo;
    }

    public String getName() { return _stName; }
    public String getDescr() { return _stDescr; }
    public int getState() { return _iState; }
    public Date getAllowFrom() { return _dtAllowFrom; }
    public Date getAllowTo() { return _dtAllowTo; }

    /**
     * True when the rule lets its jobs run at the given time: allowed, and the time inside the
     * window when one is set.
     */
    public boolean isAllowedAt(Date dtWhen) {
        if (_iState != STATE_ALLOWED) return false;
        if ((_dtAllowFrom != null) && dtWhen.before(_dtAllowFrom)) return false;
        if ((_dtAllowTo != null) && dtWhen.after(_dtAllowTo)) return false;
        return true;
    }
}
