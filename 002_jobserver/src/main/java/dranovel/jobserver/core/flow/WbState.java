/*
 * Describes a single run of a job as it moves through the queue and out to a local, remote or
 * Mesos node. The facade constructor copies the job model and its tasklet chain. It also resolves
 * the external-JVM mode and the JVM memory cap from the group's cached details, and settles the
 * Mesos CPU and memory requests against the manager's defaults. After that, setters carry the
 * run's changing state: node, priority, order, queue-frozen flag and retry bookkeeping. For a
 * retry, call updateJobForRetry first: it gives the run its own tasklet data copies, which the
 * per-tasklet retry updates then fill in. The one-at-a-time start and finish checks add and
 * release the job's entry in OneAtTimeCache.
 */
package dranovel.jobserver.core.flow;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

import org.apache.mesos.Protos;
import org.nortera.bundle.workflow.WorkflowContainerException;

import dranovel.jobserver.access.RemoteAgentServiceProxy;
import dranovel.jobserver.core.log.SysLog;
import dranovel.jobserver.core.view.OpStatusModel;
import dranovel.jobserver.mesos.JobResourceRequest;
import dranovel.jobserver.mesos.RawResourceOffered;
import dranovel.jobserver.util.FileBufferWrapper;
import dranovel.jobserver.util.ResourceFactory;

public class WbState implements Serializable {

    /**
     * Run types passed as runType or forcedStatus. QUEUED_RUN freezes the run in the queue,
     * SCHED_EXPIRE_RUN marks it expired, and NORMAL_RUN copies the time keeper's effective date
     * range.
     */
    public static final int NORMAL_RUN = 1;
    public static final int QUEUED_RUN = 2;
    public static final int EXTREME_RUN = 3;
    public static final int SCHED_EXPIRE_RUN = 4;
    private ArrayList<OpData> _arOpDataList = null;
    private long _lJobId = -1L;
    private String _stName = null;
    private String _stDescription = null;
    private String _stUserName = "";
    private String _stManualRunUserEmail = null;
    private int _iForced = NORMAL_RUN;
    private boolean _bIsOneTimeJP = false;
    private long _lRunId = -1L;
    private Date _dtRun = null;
    private Date _dtSchedTime = null;
    private Date _dtLastTime = null;
    private Date _dtPriorEff = null;
    private Date _dtCurrentEff = null;
    private boolean _bExpired = false;
    private long _lResourceGrp = -1L;
    private long _lJobGroup = -1L;
    private String _stAlertAddresses = null;
    private String _stUnixUser = null;
    private boolean _bIsOneAtTime = false;
    private boolean _bIsJvmUseContainerStartupListner = false;
    private int _tRetryConfig = 0;
    private long _lRetryOrigRunID = -1l;
    private int _iMaxRetryAllowed = -1;
    private String _stMesosCmdScript = null;
    private int _iMesosExecutorType = 0;
    private double _iMesosCpuRequest = 1.0;
    private int _iMesosMemRequest = 96;
    private int _iMesosJVMMemRequest = 64;
    private JobResourceRequest _oMesosJobResourceRequest = null;
    private boolean _bExternalJVM = false;
    private boolean _bIsExtUseMuleClassloader = false;
    private int _iExtMaxMemSize = 64;
    private boolean _bQueueFrozen = false;
    private long _lOrder = -1L;
    private int _iPriority = -1;
    private int _iOrigPriority = -1;
    private int _iErrorCount = 0;
    private Map<String, Object> _oJobProperties = null;
    private Map<String, FileBufferWrapper> _oJobUploadBufferProps = null;
    /**
     * -3 is the value before any node is assigned, and updateJobForRetry resets to it. It is
     * neither remote (below 0) nor the Mesos node.
     */
    private long _lNodeID = -3L;
    private String stNodeName = null;
    private String stPartitionName = null;
    private boolean _bUpdateNodeID = false;
    private boolean _bIsRetryJobRun = false;
    private int _iRetryRunningCounter = 0;
    /**
     * Sentinel node id meaning the run went to Mesos. Because it is at least 0, isRemoteNode is
     * also true for it.
     */
    public static long MESOS_NODE_ID = 1000000000L;
    private RawResourceOffered _oMesosRawResourceOffered = null;
    private Protos.TaskStatus _oMesosCurrentStatus = null;
    private Date _oPartitionRunningDate = null;
    private boolean _bFastQueue = false;
    /**
     * Transient, so a deserialized run has no thread attached until setWbThread is called again.
     */
    private transient JobJumpStarter _oWbThread = null;

    private WbState() {
    }

    /**
     * Rebuilds a run from stored fields. The op-data list, description, retry settings and Mesos
     * settings stay at their field defaults here.
     */
    public WbState(long runId, String stName, long lJobId, long lResourceGrp, long lOrder, int runType, Date dtRun,
                   int priority, int origPriority, boolean isExternalJVM) {
        this._stName = stName;
        this._lRunId = runId;
        this._lJobId = lJobId;
        this._iPriority = priority;
        this._iOrigPriority = origPriority;
        this._lResourceGrp = lResourceGrp;
        this._lOrder = lOrder;
        if (runType == QUEUED_RUN) {
            this._bQueueFrozen = true;
        }
        this._dtRun = dtRun;
        this._bExternalJVM = isExternalJVM;
    }

    public WbState(WbFacade facade, int forcedStatus, long runId) {
        // ArrayList.clone is shallow: the list is this run's own, but the OpData objects are
        // shared with the facade until updateJobForRetry gives a retry copies of its own.
        this._arOpDataList = (ArrayList) facade.getOpDataChain().clone();
        this._lRunId = runId;
        this._lJobId = facade.getJobModel().lJobId;
        this._stName = facade.getJobModel().stName;
        this._iPriority = facade.getJobModel().iPriority;
        this._iOrigPriority = facade.getJobModel().iPriority;
        this._stDescription = facade.getJobModel().stDescr;
        this._dtRun = new Date();
        if (facade.getJobModel().dtNext != null) {
            this._dtSchedTime = (Date) facade.getJobModel().dtNext.clone();
        }
        if (facade.getJobModel().dtLast != null) {
            this._dtLastTime = (Date) facade.getJobModel().dtLast.clone();
        }
        this._lResourceGrp = facade.getJobModel().lResourceGrp;
        this._lJobGroup = facade.getJobModel().lJobGroup;
        this._stAlertAddresses = facade.getJobModel().stAlertAddresses;
        this._stUnixUser = facade.getJobModel().stUnixUser;
        this._bIsOneAtTime = facade.isOneAtTime();
        // The detail may be null when the group is not cached. Both loaders below handle that case
        // by falling back to the job's own flag or to 64.
        WbMgrDetail _oWbDetail = GroupPartitionEmailCache.getInstance().getWbMgrDetail(_lResourceGrp);
        loadExternalJVM(facade, _oWbDetail);
        loadExtJVMMaxMem(facade, _oWbDetail);
        this._bIsJvmUseContainerStartupListner = facade.isExtJvmUseContainerStartupListener();
        this._bIsExtUseMuleClassloader = facade.isExtJvmUseMule();
        this._tRetryConfig = facade.getRetryConfig();
        this._iMaxRetryAllowed = facade.getRetryLimit();
        this._iMesosExecutorType = facade.getMesosExecutorType();
        this._stMesosCmdScript = facade.getMesosCmdScript();
        WbManager _oManager = WbMaster.getInstance().getWbManager(_lResourceGrp);
        // CPU sizes arrive in tenths. For example, a job value of 5 becomes 0.5 and a manager
        // default of 20 becomes 2.0; anything at or below 0 counts as unset.
        this._iMesosCpuRequest = facade.getMesosCpuSizeRequest() / 10.0;
        double globalCpuInput = _oManager.getMesosDefaultCPUSizeRequest() / 10.0;
        if (this._iMesosCpuRequest <= 0 && globalCpuInput <= 0) {
            // Default case.
            this._iMesosCpuRequest = 1;
        } else if (this._iMesosCpuRequest <= 0) {
            //Use the manager default.
            this._iMesosCpuRequest = globalCpuInput;
        } else if (globalCpuInput <= 0) {
            //Job request set, no manager default: keep it.
        } else if (this._iMesosCpuRequest > globalCpuInput) {
            this._iMesosCpuRequest = globalCpuInput;
        }

        this._iMesosMemRequest = facade.getMesosMemSizeRequest();
        int globalMemInput = _oManager.getMesosDefaultMemSizeRequest();
        // Only -1 counts as unset for memory, unlike the CPU check above, which treats any value
        // at or below 0 as unset. When both are set, the manager default caps the job value in the
        // same way.
        if (_iMesosMemRequest == -1 && globalMemInput == -1) {
            // Default case.
            this._iMesosMemRequest = 96;
        } else if (this._iMesosMemRequest == -1) {
            this._iMesosMemRequest = _oManager.getMesosDefaultMemSizeRequest();
        } else if (globalMemInput == -1) {
            //Do nothing
        } else if (this._iMesosMemRequest > globalMemInput) {
            this._iMesosMemRequest = globalMemInput;
        }
        // The JVM memory is capped by the memory request before the 10% is added below. With 512
        // for both, the JVM keeps 512 and the Mesos request becomes 563.
        this._iMesosJVMMemRequest = facade.getExtJVMMaxMem();
        if (_iMesosJVMMemRequest == -1) {
            this._iMesosJVMMemRequest = this._iMesosMemRequest;
        } else if (this._iMesosJVMMemRequest > this._iMesosMemRequest) {
            this._iMesosJVMMemRequest = this._iMesosMemRequest;
        }
        // The float product is truncated: 512 * 1.1 = 563.2 becomes 563.
        this._iMesosMemRequest = (int) ((float) this._iMesosMemRequest * 1.1);
        this._iForced = forcedStatus;
        // Any other run type leaves the effective date range null and the expired flag false.
        if (this._iForced == WbState.SCHED_EXPIRE_RUN) {
            this._bExpired = true;
        } else if (this._iForced == WbState.NORMAL_RUN) {
            this._dtPriorEff = facade.getTimeKeeper().getStartDateRange();
            this._dtCurrentEff = facade.getTimeKeeper().getEndDateRange();
        }
    }

    /**
     * True only for the Mesos sentinel id, which is set through setNodeID.
     */
    public boolean isMesos() {
        if (this._lNodeID == WbState.MESOS_NODE_ID) {
            return true;
        } else {
            return false;
        }
    }

    public Map<String, Object> getJobProperties() {
        return this._oJobProperties;
    }

    public void setJobProperties(Map<String, Object> props) {
        this._oJobProperties = props;
    }

    public Map<String, FileBufferWrapper> getJobFileUploadProperites() {
        return this._oJobUploadBufferProps;
    }

    public void setJobFileUploadProperites(Map<String, FileBufferWrapper> props) {
        this._oJobUploadBufferProps = props;
    }

    public int getErrorCount() {
        return this._iErrorCount;
    }

    public void incErrorCount() {
        this._iErrorCount++;
    }

    public boolean isExternalJVM() {
        return this._bExternalJVM;
    }

    public int getExtMaxMemSize() {
        return this._iExtMaxMemSize;
    }

    public boolean isAtLeastOneTaskletUsingMuleClassLoader() {
        return this._bIsExtUseMuleClassloader;
    }

    public boolean isExtJvmUseContainerStartupListener() {
        return this._bIsJvmUseContainerStartupListner;
    }

    /**
     * Looked up from the cache on each call rather than stored, so the run picks up the group's
     * current options. Returns an empty string when the group has no detail.
     */
    public String getExtOtherJvmOptions() {
        WbMgrDetail _oWbDetail = GroupPartitionEmailCache.getInstance().getWbMgrDetail(_lResourceGrp);
        if (_oWbDetail == null) {
            return "";
        }
        return _oWbDetail.getOtherJvmOptions();
    }

    public long getNodeID() {
        return this._lNodeID;
    }

    public void setNodeID(long lNodeID) {
        this._lNodeID = lNodeID;
    }

    public String getPartitionName() {
        return this.stPartitionName;
    }

    public void setPartitionName(String stPartitionName) {
        this.stPartitionName = stPartitionName;
    }

    public String getNodeName() {
        return this.stNodeName;
    }

    public void setNodeName(String stNodeName) {
        this.stNodeName = stNodeName;
    }

    /**
     * Any assigned id of 0 or more counts as remote, including MESOS_NODE_ID. The unassigned -3
     * does not.
     */
    public boolean isRemoteNode() {
        if (this._lNodeID >= 0) {
            return true;
        } else {
            return false;
        }
    }

    public int getPriority() {
        return _iPriority;
    }

    public void setPriority(int priority) {
        this._iPriority = priority;
    }

    public int getOrigPriority() {
        return _iOrigPriority;
    }

    public void setOrigPriority(int priority) {
        this._iOrigPriority = priority;
    }

    public long getOrder() {
        return _lOrder;
    }

    public void setOrder(long order) {
        this._lOrder = order;
    }

    public void setOrderDelta(int orderDelta) {
        this._lOrder = orderDelta;
    }

    public void setIsOneTimeJP(boolean b) {
        _bIsOneTimeJP = b;
    }

    public boolean getIsOneTimeJP() {
        return _bIsOneTimeJP;
    }

    public void setFrozen(boolean b) {
        this._bQueueFrozen = b;
    }

    public boolean getFrozen() {
        return this._bQueueFrozen;
    }

    public boolean isExpired() {
        return _bExpired;
    }

    public ArrayList getOpDataList() {
        return _arOpDataList;
    }

    public double getMesosCpuRequest() {
        return _iMesosCpuRequest;
    }

    public int getMesosMemRequest() {
        return _iMesosMemRequest;
    }

    public int getMesosJVMMemRequest() {
        return _iMesosJVMMemRequest;
    }

    public long getRunId() {
        return _lRunId;
    }

    public long getId() {
        return _lJobId;
    }

    public String getName() {
        return _stName;
    }

    public String getDescription() {
        return _stDescription;
    }

    public long getResourceGroup() {
        return this._lResourceGrp;
    }

    public void setResourceGroup(long lResourceGrp) {
        this._lResourceGrp = lResourceGrp;
    }

    public long getJobGroup() {
        return this._lJobGroup;
    }

    public String getAlertAddresses() {
        return _stAlertAddresses;
    }

    public String getUnixUser() {
        return _stUnixUser;
    }

    public Date getRunDate() {
        return _dtRun;
    }

    public void setRunDate(Date dtRun) {
        this._dtRun = dtRun;
    }

    public Date getSchedTime() {
        return _dtSchedTime;
    }

    public void setSchedTime(Date dtSched) {
        this._dtSchedTime = dtSched;
    }

    public int getForcedStatus() {
        return _iForced;
    }

    public void setForcedStatus(int iForce) {
        this._iForced = iForce;
    }

    public Date getStartDateRange() {
        return _dtPriorEff;
    }

    public void setStartDateRange(Date dtStart) {
        this._dtPriorEff = dtStart;
    }

    public Date getEndDateRange() {
        return this._dtCurrentEff;
    }

    public void setEndDateRange(Date dtEnd) {
        this._dtCurrentEff = dtEnd;
    }

    public String getUserName() {
        return this._stUserName;
    }

    public void setUserName(String stUserName) {
        this._stUserName = stUserName;
    }

    public String getManualRunUserEmail() {
        return this._stManualRunUserEmail;
    }

    /**
     * Also adds the address to the alert list, so calling this twice adds it twice.
     */
    public void setManualRunUserEmail(String stManualRunUserEmail) {
        this._stManualRunUserEmail = stManualRunUserEmail;
        addManualUserEmailToAlertAddresses(this._stManualRunUserEmail);
    }

    public void setPersistentQueueBypass() {
        this._bFastQueue = true;
    }

    public boolean isPersistentQueueBypass() {
        return this._bFastQueue;
    }

    public JobJumpStarter getWbThread() {
        return this._oWbThread;
    }

    public void setWbThread(JobJumpStarter pet) {
        this._oWbThread = pet;

    }

    public Date getPartitionRunningDate() {
        return this._oPartitionRunningDate;
    }

    public void setPartitionRunningDate(Date pRunningDate) {
        this._oPartitionRunningDate = pRunningDate;
    }

    private boolean isOneAtTime() {
        return this._bIsOneAtTime;
    }

    /**
     * Must pair with oneAtTimeJobFinishCheck, which removes the entry again or relays the release.
     */
    public void oneAtTimeJobStartCheck() {
        if (this.isOneAtTime() == true) {
            OneAtTimeCache.getInstance().addJob(this.getId());
        }
    }

    public void oneAtTimeJobFinishCheck() {
        // Inside the external JVM the lock is not released; the container's JobVMThread releases it.
        if (this.isExternalJVM() && ResourceFactory.getInstance().isExternalJVMConfig()) {
            return;
        }
        if (this.isOneAtTime() == true) {
            // A node cannot touch the cache itself, so it forwards the release to the container. A
            // failed relay is only logged, and the job's entry is left as it was.
            if (ResourceFactory.getInstance().isNode() == true) {
                try {
                    RemoteAgentServiceProxy.getInstance().relayNodeOneAtTime(this);
                } catch (WorkflowContainerException wbc) {
                    SysLog.getInstance().logWarn("Not able to call relay oneAtTime unlock request to JS Container",
                        wbc);
                }
            } else {
                // The next waiting run of the same job can start only after this entry is removed,
                // which is why the post comes second.
                OneAtTimeCache.getInstance().removeJob(this._lJobId);
                //Try to start the next job.
                SuperScheduler.getInstance().postJobByID(this._lJobId, this._lResourceGrp);
            }
        }
    }

    public void setUpdateNodeID() {
        this._bUpdateNodeID = true;
    }

    public boolean isUpdateNodeID() {
        return this._bUpdateNodeID;
    }

    public int getRetryConfig() {
        return this._tRetryConfig;
    }

    /**
     * Retry type 1 means resume from the last incomplete tasklet and 2 means restart from the
     * start, as the two methods below test. Both types also require isRetryJobRun.
     */
    public boolean isRetryConfig() {

        if (this._tRetryConfig > 0) {
            return true;
        }
        return false;
    }

    public boolean isRetryRunFromStart() {
        if (this.isRetryJobRun() == false) {
            return false;
        }
        if (this._tRetryConfig == 2) {
            return true;
        }
        return false;
    }

    public boolean isRetryRunFromLastIncompleTasklet() {
        if (this.isRetryJobRun() == false) {
            return false;
        }
        if (this._tRetryConfig == 1) {
            return true;
        }
        return false;
    }

    public boolean isRetryJobRun() {
        if (this._bIsRetryJobRun) {
            return true;
        }
        return false;
    }

    public long getRetryOrigRunID() {
        return this._lRetryOrigRunID;
    }

    /**
     * A limit of -1 means unlimited. Otherwise each call uses one retry. With a limit of 2, the
     * first two calls succeed (counter 0 to 1, then 1 to 2) and the third returns false, leaving
     * the run unchanged.
     */
    public boolean updateJobForRetry(Date pdtRunDate, long lNewRunID) {
        if (this._iMaxRetryAllowed == -1 || this._iMaxRetryAllowed > this._iRetryRunningCounter) {
            this._iRetryRunningCounter++;
        } else {
            return false;
        }
        this._lNodeID = -3L;
        this._bIsRetryJobRun = true;
        this.setRunDate(pdtRunDate);
        // Set only on the first retry, so later retries still point back to the first run's id
        // rather than the previous retry's.
        if (this._lRetryOrigRunID == -1l) {
            this._lRetryOrigRunID = this._lRunId;
        }

        this._lRunId = lNewRunID;
        // The retry's own copies: the job's chain and its other runs keep their tasklet data.
        ArrayList<OpData> arOwn = new ArrayList<OpData>();
        for (OpData opData : this._arOpDataList) {
            arOwn.add(new OpData(opData));
        }
        this._arOpDataList = arOwn;
        // For a resume-from-last retry, the saved results are cleared here.
        // updateForJobRetryFromLastStop then restores only the tasklets that completed in the
        // stopped run.
        if (this._tRetryConfig == 1) {
            for (OpData opData : this._arOpDataList) {
                opData.setCompletedRunTasklet(false);
                opData.setRetryOpStatusModel(null);
                opData.setRetryInputBean(null);
                opData.setRetryOutputBean(null);
                opData.setRetryJavaLog(null);
            }
        }
        return true;
    }

    /**
     * Marks every tasklet whose task id matches, with no early exit, and attaches the JVM keys to
     * each.
     */
    public void updateForJobRetryFromStart(long lTaskId, Map<String, String> pmJvmKeys) {
        for (OpData opData : this._arOpDataList) {
            if (opData.getTaskModelRO().getId() == lTaskId) {
                opData.setRunCookieMap(pmJvmKeys);
                opData.setIsRetryTaskletRun(true);
            }
        }
    }

    /**
     * Stops at the first matching tasklet. Saved status, beans and log are copied only when the
     * tasklet completed, so an incomplete one stays unmarked and runs again.
     */
    void updateForJobRetryFromLastStop(long lTaskId, OpStatusModel pModel, Map<String, String> pmJvmKeys,
                                       char[] stInputBean, char[] stOutputBean, byte[] bLog) {
        for (OpData opData : this._arOpDataList) {
            if (opData.getTaskModelRO().getId() == lTaskId) {
                opData.setIsRetryTaskletRun(true);
                opData.setRunCookieMap(pmJvmKeys);
                if (pModel.isIncompleteTasklet() == false) {
                    opData.setCompletedRunTasklet(true);
                    opData.setRetryOpStatusModel(pModel);
                    opData.setRetryInputBean(stInputBean);
                    opData.setRetryOutputBean(stOutputBean);
                    opData.setRetryJavaLog(bLog);
                }
                break;
            }
        }
    }

    void setJobResourceRequest(JobResourceRequest pRequest) {
        this._oMesosJobResourceRequest = pRequest;
    }

    /**
     * Takes the lower of the job's and the group's limits when both are set. For example, group
     * 256 with job 128 gives 128, and group 128 with job 256 gives 128. With no group detail, the
     * result is 64 whatever the job asks.
     */
    private void loadExtJVMMaxMem(WbFacade jobFacade, WbMgrDetail dtl) {
        //External JVMS
        if (dtl == null) {
            this._iExtMaxMemSize = 64;
            return;
        }
        int instanceMax = jobFacade.getExtJVMMaxMem();
        int globalMax = dtl.getExtJvmMaxMem();
        if (globalMax == -1 && instanceMax == -1) {
            //Default, no input at all.
            this._iExtMaxMemSize = 64;
        } else if (dtl.getExtJvmMaxMem() == -1) {
            //using instance Max
            this._iExtMaxMemSize = instanceMax;
        } else if (instanceMax == -1) {
            //Using global Max
            this._iExtMaxMemSize = dtl.getExtJvmMaxMem();
        } else if (dtl.getExtJvmMaxMem() > instanceMax) {
            //Instance max is lower
            this._iExtMaxMemSize = instanceMax;
        } else {
            this._iExtMaxMemSize = globalMax;
        }

    }

    /**
     * Group mode 2 forces the external JVM off and mode 3 forces it on. Any other mode, or no
     * detail at all, keeps the job's own setting.
     */
    private void loadExternalJVM(WbFacade jobFacade, WbMgrDetail dtl) {
        this._bExternalJVM = jobFacade.isExternalJVM();
        //External JVMS
        if (dtl == null) {
            return;
        }
        if (dtl == null) {
            return;
        }

        if (dtl.getExtJvmMode() == 2) {
            this._bExternalJVM = false;
        } else if (dtl.getExtJvmMode() == 3) {
            this._bExternalJVM = true;
        }

    }

    public void setMesosResourceOffered(RawResourceOffered pOffered) {
        this._oMesosRawResourceOffered = pOffered;
    }

    public RawResourceOffered getMesosRawResourceOffered() {
        return this._oMesosRawResourceOffered;
    }

    public void setMesosCurrentStatus(Protos.TaskStatus pStatus) {
        this._oMesosCurrentStatus = pStatus;
    }

    public String getMesosCmdScript() {
        return this._stMesosCmdScript;
    }

    int getMesosExecutorType() {
        return this._iMesosExecutorType;
    }

    /**
     * Builds a comma-separated list. A null list becomes just the new address, and an existing
     * list "A" becomes "A,B".
     */
    private void addManualUserEmailToAlertAddresses(String stManualRunUserEmail) {
        if (this._stAlertAddresses == null) {
            this._stAlertAddresses = stManualRunUserEmail;
            return;
        }
        this._stAlertAddresses += "," + stManualRunUserEmail;
    }

}
