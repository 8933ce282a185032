/*
 * Holds one manager's settings as a serializable value: its name, group id, size limits, two
 * freeze flags, scheduler thread count, and remote-agent and Mesos options. Each of the four
 * constructors fills a different subset of the fields. Any field a constructor does not take keeps
 * the default declared on it. The effective maximum size starts as a copy of the maximum local
 * size. Only the effective size and the remote-agent flag have setters, so every other setting is
 * fixed once the object is built.
 */
package dranovel.jobserver.core.flow;

import java.io.Serializable;

public class WbMgrInfo implements Serializable {
    protected String _stName = null;
    protected long _lGrpId = -1L;
    protected boolean _bFreeze = false;
    protected int _iMaxLocalSize = 0;
    /**
     * Stays -1 when the object comes from the first two constructors, because neither takes a
     * running size.
     */
    protected int _iRunningSize = -1;
    /**
     * The second and fourth constructors take no scheduler arguments, so they keep 2 threads here
     * and the enabled flag below stays true.
     */
    protected int _iSchedThreadSize = 2;
    protected boolean _bSchedEnabled = true;
    protected int _iMaxPossibleSize = 0;
    protected boolean _bUseRemoteAgents = false;
    /**
     * Separate from _bFreeze: isFrozenLocal reports this flag and isFrozen reports the other. Only
     * the first two constructors set it; the others leave it false.
     */
    protected boolean _bIsLocalFrozen = false;
    protected boolean _bUseMesos = false;
    protected int _iMesosCPUSize = 1;
    protected int _iMesosQueueType = 1;
    /**
     * Only the thirteen-argument constructor sets the Mesos memory size; the other three keep 96.
     */
    protected int _iMesosMemSize = 96;
    /**
     * Every constructor copies the maximum local size into this field. It changes later only
     * through setMaxEffSize, so getMaxLocalSize keeps the configured value while this one can be
     * changed at run time.
     */
    protected int _iMaxEffSize = -1;

    public WbMgrInfo(String stName, long lGrpId, int iMaxPossibleSize, int iMaxLocalSize, int iSchedThreadSize,
                     boolean bSchedEnabled, boolean bFreeze, boolean bUseRemoteAgents, boolean isLocalFreeze,
                     boolean useMesos, int mesosCPUSize, int iMesosQueueType, int mesosMemSize) {
        this._stName = stName;
        this._lGrpId = lGrpId;
        this._bFreeze = bFreeze;
        this._iMaxLocalSize = iMaxLocalSize;
        this._iSchedThreadSize = iSchedThreadSize;
        this._bSchedEnabled = bSchedEnabled;
        this._iMaxPossibleSize = iMaxPossibleSize;
        this._bUseRemoteAgents = bUseRemoteAgents;
        this._iMaxEffSize = iMaxLocalSize;
        this._bIsLocalFrozen = isLocalFreeze;
        this._bUseMesos = useMesos;
        this._iMesosQueueType = iMesosQueueType;
        this._iMesosCPUSize = mesosCPUSize;
        this._iMesosMemSize = mesosMemSize;
    }

    public WbMgrInfo(String stName, long lGrpId, int iMaxPossibleSize, int iMaxLocalSize, boolean bFreeze,
                     boolean isLocalFreeze) {
        this._stName = stName;
        this._lGrpId = lGrpId;
        this._bFreeze = bFreeze;
        this._iMaxLocalSize = iMaxLocalSize;
        this._iMaxPossibleSize = iMaxPossibleSize;
        this._iMaxEffSize = iMaxLocalSize;
        this._bIsLocalFrozen = isLocalFreeze;
    }

    /**
     * Unlike the first constructor, this one takes a running size but no local-freeze flag or
     * Mesos memory size, so those stay false and 96.
     */
    public WbMgrInfo(String stName, long lGrpId, int iMaxPossibleSize, int iMaxLocalSize, int schedThreadSize,
                     boolean bSchedEnabled, boolean bFreeze,
                     int iRunningSize, boolean useMesos, int mesosCPUSize,
                     int iMesosQueueType, boolean useRemoteAgents) {
        this._stName = stName;
        this._lGrpId = lGrpId;
        this._bFreeze = bFreeze;
        this._iMaxLocalSize = iMaxLocalSize;
        this._iSchedThreadSize = schedThreadSize;
        this._iRunningSize = iRunningSize;
        this._bSchedEnabled = bSchedEnabled;
        this._iMaxPossibleSize = iMaxPossibleSize;
        this._iMaxEffSize = iMaxLocalSize;
        this._bUseMesos = useMesos;
        this._iMesosQueueType = iMesosQueueType;
        this._iMesosCPUSize = mesosCPUSize;
        this._bUseRemoteAgents = useRemoteAgents;
    }

    /**
     * Sets only the name, group, sizes, freeze flag and running size. The scheduler, remote-agent
     * and Mesos fields all keep their declared defaults.
     */
    public WbMgrInfo(String stName, long lGrpId, int iMaxPossibleSize, int iMaxLocalSize, boolean bFreeze,
                     int iRunningSize) {
        this._stName = stName;
        this._lGrpId = lGrpId;
        this._bFreeze = bFreeze;
        this._iMaxLocalSize = iMaxLocalSize;
        this._iRunningSize = iRunningSize;
        this._iMaxPossibleSize = iMaxPossibleSize;
        this._iMaxEffSize = iMaxLocalSize;
    }

    public void setMaxEffSize(int iMaxEffSize) {
        this._iMaxEffSize = iMaxEffSize;
    }

    public int getMaxEffSize() {
        return _iMaxEffSize;
    }

    public int getMaxPossibleSize() {
        return _iMaxPossibleSize;
    }

    public long getGrpId() {
        return _lGrpId;
    }

    public boolean isFrozen() {
        return _bFreeze;
    }

    public boolean isFrozenLocal() {
        return _bIsLocalFrozen;
    }

    public String getName() {
        return _stName;
    }

    public int getMaxLocalSize() {
        return _iMaxLocalSize;
    }

    public int getRunningSize() {
        return _iRunningSize;
    }

    public int getSchedulerSize() {
        return _iSchedThreadSize;
    }

    public boolean isSchedulerEnabled() {
        return _bSchedEnabled;
    }

    public boolean isUseRemoteAgents() {
        return _bUseRemoteAgents;
    }

    /**
     * This and setMaxEffSize are the only mutators, so a shared instance changes only in these two
     * fields.
     */
    public void setUseRemoteAgents(boolean bUseRemoteAgents) {
        this._bUseRemoteAgents = bUseRemoteAgents;
    }

    public boolean isUseMesos() {
        return _bUseMesos;
    }

    public int getMesosQueueType() {
        return _iMesosQueueType;
    }

    public int getMesosCpuSize() {
        return _iMesosCPUSize;

    }

      public int getMesosMemSize() {
        return _iMesosMemSize;

    }

}
