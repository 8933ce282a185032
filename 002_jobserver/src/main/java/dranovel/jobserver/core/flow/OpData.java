package dranovel.jobserver.core.flow;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import dranovel.jobserver.core.flow.dba.BlobUtil;
import dranovel.jobserver.core.flow.dba.TaskModelRO;
import dranovel.jobserver.core.view.OpStatusModel;

/**
 * One tasklet of a job's chain as the engine runs it: its definition, its cookies and, for a retry
 * run, what the earlier attempt left. The scheduler keeps one chain per job and each run's WbState
 * holds the same OpData objects, so the job-scope cookies are shared between runs; a retry gets its
 * own copies before its earlier attempt's results are set on them.
 */
public class OpData implements Serializable {

    private static final long serialVersionUID = 1L;

    private TaskModelRO _oTaskModelRO = null;
    private Map<String, String> _oRunCookieMap = null;
    /**
     * Read from the store on first use in this JVM (getJobCookieMap), so it is not serialized with
     * the run state.
     */
    private transient Map<String, String> _oJobCookieMap = null;
    private boolean _bIsRetryTaskletRun = false;
    private boolean _bCompletedRunTasklet = false;
    private OpStatusModel _oRetryOpStatusModel = null;
    private char[] _arRetryInputBean = null;
    private char[] _arRetryOutputBean = null;
    private byte[] _arRetryJavaLog = null;

    public OpData(TaskModelRO oTaskModelRO) {
        _oTaskModelRO = oTaskModelRO;
    }

    /** A copy with the same values, that one run changes without touching the chain it came from. */
    public OpData(OpData oOther) {
        _oTaskModelRO = oOther._oTaskModelRO;
        _oRunCookieMap = oOther._oRunCookieMap;
        _oJobCookieMap = oOther._oJobCookieMap;
        _bIsRetryTaskletRun = oOther._bIsRetryTaskletRun;
        _bCompletedRunTasklet = oOther._bCompletedRunTasklet;
        _oRetryOpStatusModel = oOther._oRetryOpStatusModel;
        _arRetryInputBean = oOther._arRetryInputBean;
        _arRetryOutputBean = oOther._arRetryOutputBean;
        _arRetryJavaLog = oOther._arRetryJavaLog;
    }

    public TaskModelRO getTaskModelRO() {
        return _oTaskModelRO;
    }

    /** The run-scope cookies of this tasklet in the current run, or null when none is set. */
    public Map<String, String> getRunCookieMap() {
        return _oRunCookieMap;
    }

    public void setRunCookieMap(Map<String, String> oMap) {
        _oRunCookieMap = oMap;
    }

    /**
     * The job-scope cookies of this tasklet, read from the store the first time; null when the
     * tasklet has none.
     */
    public synchronized Map<String, String> getJobCookieMap() throws Exception {
        if (_oJobCookieMap == null) {
            Map<String, String> oStored = BlobUtil.readTaskletJobCookie(_oTaskModelRO.getJobId(), _oTaskModelRO.getId());
            if (oStored != null)
                _oJobCookieMap = Collections.synchronizedMap(oStored);
        }
        return _oJobCookieMap;
    }

    /** Starts the job-scope cookies of this tasklet with one entry and returns the new map. */
    public synchronized Map<String, String> setJobCookieMap(String stKey, String stValue) {
        _oJobCookieMap = Collections.synchronizedMap(new HashMap<String, String>());
        _oJobCookieMap.put(stKey, stValue);
        return _oJobCookieMap;
    }

    /** True when this tasklet runs again in a retry of a run in which it ran before. */
    public boolean isRetryTaskletRun() {
        return _bIsRetryTaskletRun;
    }

    public void setIsRetryTaskletRun(boolean b) {
        _bIsRetryTaskletRun = b;
    }

    /** True when this tasklet completed in the earlier attempt and is not run again. */
    public boolean isCompletedRunTasklet() {
        return _bCompletedRunTasklet;
    }

    public void setCompletedRunTasklet(boolean b) {
        _bCompletedRunTasklet = b;
    }

    /** The tasklet's row of the earlier attempt, for a tasklet that completed there. */
    public OpStatusModel getRetryOpStatusModel() {
        return _oRetryOpStatusModel;
    }

    public void setRetryOpStatusModel(OpStatusModel oModel) {
        _oRetryOpStatusModel = oModel;
    }

    /** Input bean XML of the earlier attempt. */
    public char[] getRetryInputBean() {
        return _arRetryInputBean;
    }

    public void setRetryInputBean(char[] ar) {
        _arRetryInputBean = ar;
    }

    /** Output bean XML of the earlier attempt. */
    public char[] getRetryOutputBean() {
        return _arRetryOutputBean;
    }

    public void setRetryOutputBean(char[] ar) {
        _arRetryOutputBean = ar;
    }

    /** The tasklet log file of the earlier attempt. */
    public byte[] getRetryJavaLog() {
        return _arRetryJavaLog;
    }

    public void setRetryJavaLog(byte[] ar) {
        _arRetryJavaLog = ar;
    }
}
