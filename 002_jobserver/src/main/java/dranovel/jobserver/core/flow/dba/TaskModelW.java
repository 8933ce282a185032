package dranovel.jobserver.core.flow.dba;

import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import dranovel.jobserver.util.DbPropUtil;

/**
 * Changes to one tasklet of a job: each setter records the value of one js_jobbean column, and
 * setInputBean a new input bean version with the time it becomes effective. Only the recorded
 * columns are to be written (getColumnValues). Codes as in TaskModelRO.
 */
public class TaskModelW {

    private long _lJobId = -1L;
    private long _lTaskId = -1L;
    private final LinkedHashMap<String, Object> _oValues = new LinkedHashMap<String, Object>();
    private Object _oInputBean = null;
    private Calendar _calInputBeanEffective = null;

    public TaskModelW(long lJobId, long lTaskId) {
        _lJobId = lJobId;
        _lTaskId = lTaskId;
    }

    public long getJobId() { return _lJobId; }
    public long getTaskId() { return _lTaskId; }

    /** The recorded js_jobbean columns and values, in the order they were set. */
    public Map<String, Object> getColumnValues() {
        return Collections.unmodifiableMap(_oValues);
    }

    public void setType(String st) { _oValues.put("sttype", st); }
    public void setName(String st) { _oValues.put("stname", trim(st, DbPropUtil.TASK_NAME_COL_MAX)); }
    public void setDescription(String st) { _oValues.put("stdescr", trim(st, DbPropUtil.TASK_DESC_COL_MAX)); }
    public void setEnabled(int i) { _oValues.put("ienabled", i); }
    public void setErrorDep(int i) { _oValues.put("ierrordep", i); }
    public void setIOSave(int i) { _oValues.put("iiosave", i); }
    public void setThreadJoin(int i) { _oValues.put("ithreadjoin", i); }
    public void setMuleEndpoints(String st) { _oValues.put("stmuleendpoints", trim(st, DbPropUtil.TASK_MULEPOINTS_COL_MAX)); }
    public void setHtmlInject(String st) { _oValues.put("sthtmlinject", trim(st, DbPropUtil.TASK_HTMLINJECT_COL_MAX)); }

    /** A new input bean version, in effect from calEffective on. */
    public void setInputBean(Object oBean, Calendar calEffective) {
        _oInputBean = oBean;
        _calInputBeanEffective = calEffective;
    }

    /** The new input bean version, or null when none was set. */
    public Object getInputBean() { return _oInputBean; }

    public Calendar getInputBeanEffective() { return _calInputBeanEffective; }

    private static String trim(String st, int iMax) {
        if ((st != null) && (st.length() > iMax)) return st.substring(0, iMax);
        return st;
    }
}
