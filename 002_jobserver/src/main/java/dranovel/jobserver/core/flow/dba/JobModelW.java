/*
 * Records js_job column writes in an insertion-ordered map keyed by exact column name. Each setter
 * converts its argument on the way in: strings with a DbPropUtil limit are cut to that length, and
 * dates become Timestamps. JobCreator reads the map through getColumnValues and lays it over the
 * JobModelRaw defaults, then assigns the id through the package-private setJobId. Custom dates are
 * held apart from the column map and are stored only on insert.
 */
package dranovel.jobserver.core.flow.dba;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import dranovel.jobserver.util.DbPropUtil;

/**
 * Write model of a job: each setter records the value of one js_job column. An insert
 * (JobCreator) writes every recorded column and the defaults of JobModelRaw for the others; an
 * update writes only the recorded columns (getColumnValues). Codes as in JobModelRaw.
 */
public class JobModelW implements Serializable {

    /**
     * Stays -1 for a new job until JobCreator sets it after its inserts.
     */
    private long _lJobId = -1L;
    /**
     * The keys must be spelled exactly like those in JobCreator.columnValues, because the merge
     * there matches keys as strings; a differently cased key would be added as an extra column.
     */
    private final LinkedHashMap<String, Object> _oValues = new LinkedHashMap<String, Object>();
    private ArrayList _arCustomDates = null;

    /** A new job; its id is given by JobCreator. */
    public JobModelW() {
    }

    /** Changes to an existing job. */
    public JobModelW(long lJobId) {
        _lJobId = lJobId;
    }

    public long getJobId() { return _lJobId; }

    /**
     * Package-private, so only classes in this package can assign the id.
     */
    void setJobId(long lJobId) { _lJobId = lJobId; }

    /** The recorded js_job columns and values, in the order they were set. */
    public Map<String, Object> getColumnValues() {
        // A read-only view of the live map: columns set after this call still show through it.
        return Collections.unmodifiableMap(_oValues);
    }

    /**
     * True even when the recorded value is null, e.g. after setDescr(null).
     */
    public boolean isSet(String stColumn) {
        return _oValues.containsKey(stColumn);
    }

    /** The custom dates (CustomDateModel) stored with a new job, or null. */
    public ArrayList getCustomDateModel() { return _arCustomDates; }

    /**
     * The list is stored as given, not copied.
     */
    public void setCustomDateModel(ArrayList arDates) { _arCustomDates = arDates; }

    /**
     * An over-long name is cut to the column limit rather than rejected.
     */
    public void setName(String st) { put("stname", trim(st, DbPropUtil.JOB_NAME_COL_MAX)); }
    public void setDescr(String st) { put("stDescr", trim(st, DbPropUtil.JOB_DESC_COL_MAX)); }
    public void setResourceGrp(long l) { put("iresourcegrp", l); }
    public void setJobGroup(long l) { put("idjobgroup", l); }
    public void setSched(int i) { put("tSched", i); }
    public void setStatus(int i) { put("tStatus", i); }
    /**
     * A null date is recorded as a null value and still counts as set, so an insert stores NULL
     * instead of the default.
     */
    public void setStart(Date dt) { put("dtStart", toTimestamp(dt)); }
    public void setNext(Date dt) { put("dtNext", toTimestamp(dt)); }
    public void setLast(Date dt) { put("dtLast", toTimestamp(dt)); }
    public void setEndBy(Date dt) { put("dtEndBy", toTimestamp(dt)); }
    public void setExpireInterval(long l) { put("iExpireval", l); }
    public void setChoose(int i) { put("iChoose", i); }
    public void setField0(long l) { put("iField0", l); }
    public void setField1(long l) { put("iField1", l); }
    public void setField2(long l) { put("iField2", l); }
    public void setField3(long l) { put("iField3", l); }
    public void setEffOffset(long l) { put("iEffOffset", l); }
    public void setPriorEffOffset(long l) { put("iPriorEffOffset", l); }
    public void setSchedMax(long l) { put("iSchedMax", l); }
    public void setSchedCounter(long l) { put("iSchedCounter", l); }
    public void setRelative(int i) { put("tRelative", i); }
    public void setSkip(int i) { put("tSkip", i); }
    public void setDepend1(String st) { put("stDepend1", st); }
    public void setDepend2(String st) { put("stDepend2", st); }
    public void setDepend3(String st) { put("stDepend3", st); }
    public void setAlertAddresses(String st) { put("stAlertAddresses", trim(st, DbPropUtil.JOB_ADDRESSES_COL_MAX)); }
    public void setPriority(int i) { put("ipriority", i); }
    public void setWorkType(int i) { put("iworktype", i); }
    public void setJobSchedEnabled(int i) { put("ijobschedenabled", i); }
    public void setJobRunMode(int i) { put("ijobrunmode", i); }
    public void setAppLaunchEnabled(int i) { put("iapplaunchenabled", i); }
    public void setOneAtTime(int i) { put("tOneAtTime", i); }
    public void setExpireLogging(int i) { put("texpirelogging", i); }
    public void setExternalJVM(int i) { put("tExtJvmMode", i); }
    public void setExtJvmMaxMem(int i) { put("iExtJvmMaxMem", i); }
    public void setExtJvmUseContainerStartupListener(int i) { put("tExtJvmUseContListener", i); }
    public void setExtJvmUseMule(int i) { put("tExtJvmUseMuleLoader", i); }
    public void setRetired(int i) { put("tRetired", i); }
    public void setRetryConfig(int i) { put("tRetryConfig", i); }
    public void setRetryLimit(int i) { put("iRetryLimit", i); }
    public void setUnixUser(String st) { put("stUnixUser", trim(st, DbPropUtil.JOB_UNIX_USER_COL_MAX)); }
    public void setMesosCpuSizeRequest(int i) { put("iMesosCPU", i); }
    public void setMesosMemSizeRequest(int i) { put("iMesosMem", i); }
    public void setMesosCmdScript(String st) { put("stCmdScript", st); }
    public void setMesosExecutorType(int i) { put("tExecutorType", i); }

    /**
     * Setting a column twice keeps its first position and the last value.
     */
    private void put(String stColumn, Object oValue) {
        _oValues.put(stColumn, oValue);
    }

    private static Timestamp toTimestamp(Date dt) {
        if (dt == null) return null;
        return new Timestamp(dt.getTime());
    }

    /**
     * Cuts to the first iMax characters, e.g. "abcdefg" with a limit of 5 gives "abcde". Null and
     * short strings pass unchanged.
     */
    private static String trim(String st, int iMax) {
        if ((st != null) && (st.length() > iMax)) return st.substring(0, iMax);
        return st;
    }
}
