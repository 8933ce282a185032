/*
 * Wraps a private copy of a JobModelRaw and exposes it only through getters, so callers read the
 * job as it was when the view was built. The copy is made in the constructor. Date getters return
 * a fresh Date on each call, so changing a returned date touches neither the snapshot nor the
 * scheduler's job. Custom dates and the supplementary schedule are kept in the copy but not
 * exposed.
 */
package dranovel.jobserver.core.flow.dba;

import java.io.Serializable;
import java.util.Date;

/**
 * Read-only view of a job for clients (web UI, RMI): a snapshot taken when it is built, so later
 * scheduler changes to the job do not show through. Codes as in JobModelRaw.
 */
public class JobModelRO implements Serializable {

    /**
     * Never handed out. Other fields are read only by the getters below, so this object does not
     * change after construction.
     */
    private final JobModelRaw _oRaw;

    /**
     * A snapshot of the given job model (a null model gives an empty one).
     */
    public JobModelRO(JobModelRaw oRaw) {
        // A null model gives the JobModelRaw defaults, e.g. getJobId returns -1 and getPriority
        // returns 10.
        if (oRaw == null) _oRaw = new JobModelRaw();
        else _oRaw = oRaw.copy();
    }

    /**
     * A job known only by id and name (search lists).
     */
    public JobModelRO(long lJobId, String stName) {
        // All other fields keep the JobModelRaw defaults, e.g. getStatus returns 1 and getDescr
        // returns null.
        _oRaw = new JobModelRaw();
        _oRaw.lJobId = lJobId;
        _oRaw.stName = stName;
    }

    public long getJobId() { return _oRaw.lJobId; }
    public String getName() { return _oRaw.stName; }
    public String getDescr() { return _oRaw.stDescr; }
    public long getResourceGrp() { return _oRaw.lResourceGrp; }
    public long getJobGroup() { return _oRaw.lJobGroup; }
    public int getSched() { return _oRaw.tSched; }
    public int getStatus() { return _oRaw.tStatus; }
    /**
     * Each call returns a new Date, so a caller can change it without altering the snapshot.
     */
    public Date getStart() { return copy(_oRaw.dtStart); }
    public Date getNext() { return copy(_oRaw.dtNext); }
    public Date getLast() { return copy(_oRaw.dtLast); }
    public Date getEndBy() { return copy(_oRaw.dtEndBy); }
    public long getExpireInterval() { return _oRaw.lExpireInterval; }
    public int getChoose() { return _oRaw.iChoose; }
    public long getField0() { return _oRaw.lField0; }
    public long getField1() { return _oRaw.lField1; }
    public long getField2() { return _oRaw.lField2; }
    public long getField3() { return _oRaw.lField3; }
    public long getEffOffset() { return _oRaw.lEffOffset; }
    public long getPriorEffOffset() { return _oRaw.lPriorEffOffset; }
    public long getSchedMax() { return _oRaw.lSchedMax; }
    public long getSchedCounter() { return _oRaw.lSchedCounter; }
    public long getSchedTotal() { return _oRaw.lSchedTotal; }
    public int getRelative() { return _oRaw.tRelative; }
    public int getSkip() { return _oRaw.tSkip; }
    public String getDepend1() { return _oRaw.stDepend1; }
    public String getDepend2() { return _oRaw.stDepend2; }
    public String getDepend3() { return _oRaw.stDepend3; }
    public String getAlertAddresses() { return _oRaw.stAlertAddresses; }
    public int getPriority() { return _oRaw.iPriority; }
    public int getWorkType() { return _oRaw.iWorkType; }
    public int getJobSchedEnabled() { return _oRaw.iJobSchedEnabled; }
    public int getJobRunMode() { return _oRaw.iJobRunMode; }
    public int getAppLaunchEnabled() { return _oRaw.iAppLaunchEnabled; }
    public int getOneAtTime() { return _oRaw.tOneAtTime; }
    public int getExpireLogging() { return _oRaw.tExpireLogging; }
    public int getExternalJVM() { return _oRaw.tExtJvmMode; }
    public int getExtJvmMaxMem() { return _oRaw.iExtJvmMaxMem; }
    public int getExtJvmUseContainerStartupListener() { return _oRaw.tExtJvmUseContListener; }
    public int getExtJvmUseMule() { return _oRaw.tExtJvmUseMuleLoader; }
    public int getRetired() { return _oRaw.tRetired; }
    public int getRetryConfig() { return _oRaw.tRetryConfig; }
    public int getRetryLimit() { return _oRaw.iRetryLimit; }
    public String getUnixUser() { return _oRaw.stUnixUser; }
    public int getMesosCpuSizeRequest() { return _oRaw.iMesosCpu; }
    public int getMesosMemSizeRequest() { return _oRaw.iMesosMem; }
    public String getMesosCmdScript() { return _oRaw.stCmdScript; }
    public int getMesosExecutorType() { return _oRaw.tExecutorType; }

    /**
     * Null passes through, so an unset date reads as null.
     */
    private static Date copy(Date dt) {
        if (dt == null) return null;
        return new Date(dt.getTime());
    }
}
