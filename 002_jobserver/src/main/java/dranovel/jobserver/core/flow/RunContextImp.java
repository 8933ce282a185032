/*
 * Holds the shared state of one job run for all its tasklets, built around a WbState that supplies
 * the ids, names and dates and is written out on each checkpoint. Attributes start from the job
 * properties, then the uploaded-file properties, and tasklets may add to them. A custom status
 * change is stored through the ThreadCounter as soon as it is set. Finished tasklets are recorded
 * with addTaskletOutputSummary and read back as copies. The ThreadCounter and JobJumpStarter are
 * transient, so they are not serialized with the context.
 */
package dranovel.jobserver.core.flow;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.mule.api.MuleException;
import org.mule.module.client.MuleClient;
import org.nortera.bundle.workflow.JobContext;
import org.nortera.bundle.workflow.JobDependencyRule;
import org.nortera.bundle.workflow.TaskletFailureException;
import org.nortera.bundle.workflow.TaskletOutputSummary;
import org.nortera.bundle.workflow.WorkflowContainer;

import dranovel.jobserver.core.flow.dba.BlobUtil;
import dranovel.jobserver.util.ResourceFactory;

/**
 * The job context of one local job run, shared by all its tasklets: the run's ids, dates and
 * paths, its attributes (the run's properties and uploaded files, then what tasklets set), its
 * custom status, its error and warning flags and the results of the tasklets that ran before.
 */
public class RunContextImp implements JobContext, Serializable {

    private static final long serialVersionUID = 1L;

    private WbState _oWbState = null;
    private transient ThreadCounter _oThreadCounter = null;
    private transient JobJumpStarter _oJumpStarter = null;
    /**
     * A synchronized LinkedHashMap keeps names in insertion order: job properties first, then
     * uploads, then whatever tasklets set.
     */
    private Map<String, Object> _oAttributes = Collections.synchronizedMap(new LinkedHashMap<String, Object>());
    private Integer _oCustomStatusCode = null;
    private String _stCustomStatusMsg = null;
    /**
     * Once set by markError or markWarning, these flags are never cleared by this class.
     */
    private boolean _bError = false;
    private boolean _bWarning = false;
    /**
     * Guards init so the directories are created at most once per context.
     */
    private boolean _bInitialized = false;
    /**
     * Holds results in the order addTaskletOutputSummary received them.
     */
    private List<TaskletOutputSummary> _arSummaries = Collections.synchronizedList(new ArrayList<TaskletOutputSummary>());

    /**
     * Uploads are added after the properties, so an upload with the same name as a property
     * replaces its value. A null map is skipped.
     */
    RunContextImp(WbState oWbState, ThreadCounter oThreadCounter, JobJumpStarter oJumpStarter) {
        _oWbState = oWbState;
        _oThreadCounter = oThreadCounter;
        _oJumpStarter = oJumpStarter;
        if (oWbState.getJobProperties() != null)
            _oAttributes.putAll(oWbState.getJobProperties());
        if (oWbState.getJobFileUploadProperites() != null)
            _oAttributes.putAll(oWbState.getJobFileUploadProperites());
    }

    /**
     * Creates the run's directories (runtime, persistent, tasklet logs) once; a tasklet may write
     * to them from then on.
     */
    public synchronized void init() {
        // This method is synchronized, so tasklets that call init at the same time still create
        // the directories only once.
        if (_bInitialized)
            return;
        new File(getRuntimePath()).mkdirs();
        new File(getPersistentPath()).mkdirs();
        // Only the parent of the log path for tasklet 0 of this run is created. mkdirs returns
        // false without failing when the directory already exists.
        new File(ResourceFactory.getInstance().getTaskLogFilePath(getID(), getRunID(), 0)).getParentFile().mkdirs();
        _bInitialized = true;
    }

    ThreadCountUpdateManager getThreadCounter() {
        return _oThreadCounter;
    }

    /** Marks the run as having logged an error; true when it had not before. */
    synchronized boolean markError() {
        // The first call returns true and every later call returns false, so a caller can act only
        // on the run's first error.
        boolean bNew = !_bError;
        _bError = true;
        return bNew;
    }

    /** Marks the run as having logged a warning; true when it had not before. */
    synchronized boolean markWarning() {
        boolean bNew = !_bWarning;
        _bWarning = true;
        return bNew;
    }

    /** Adds the result of a tasklet that has finished in this run. */
    void addTaskletOutputSummary(long lId, String stName, Date dtStart, Date dtFinish, boolean bFailure,
            boolean bError, boolean bWarning, Integer oCode, String stMsg) {
        // Entries are appended, never replaced. If the same tasklet id is added twice,
        // getTaskletOutputSummary returns the earlier entry.
        _arSummaries.add(new TaskletSummary(lId, stName, dtStart, dtFinish, bFailure, bError, bWarning, oCode, stMsg));
    }

    public Object getAttribute(String stName) {
        // Returns null both for an unknown name and for a name mapped to null.
        return _oAttributes.get(stName);
    }

    public Set<String> getAttributeNames() {
        // Iterating a synchronized map's key set requires holding the map's lock. The copy lets
        // callers iterate while tasklets keep setting attributes.
        synchronized (_oAttributes) {
            return new LinkedHashSet<String>(_oAttributes.keySet());
        }
    }

    public void setAttribute(String stName, Object oVal) {
        // Replacing an existing name keeps its original position, because re-insertion does not
        // change LinkedHashMap order.
        _oAttributes.put(stName, oVal);
    }

    @Deprecated
    public void setUserExitStatus(int iStatus) {
        setCustomStatusCode(iStatus);
    }

    @Deprecated
    public Integer getUserExitStatus() {
        return getCustomStatusCode();
    }

    @Deprecated
    public void setUserExitMsg(String stMsg) {
        setCustomStatusMessage(stMsg);
    }

    @Deprecated
    public String getUserExitMsg() {
        return getCustomStatusMessage();
    }

    /** The run's custom status code, written to its log row at once. */
    public synchronized void setCustomStatusCode(int iCode) {
        _oCustomStatusCode = Integer.valueOf(iCode);
        // The code and message are always stored as a pair. Setting only the code also writes the
        // current message, which may be null.
        storeCustomStatus();
    }

    public synchronized Integer getCustomStatusCode() {
        return _oCustomStatusCode;
    }

    public synchronized void setCustomStatusMessage(String stMsg) {
        _stCustomStatusMsg = stMsg;
        storeCustomStatus();
    }

    /**
     * Sets both values under one lock and stores them with a single update.
     */
    public synchronized void setCustomStatus(int iCode, String stMsg) {
        _oCustomStatusCode = Integer.valueOf(iCode);
        _stCustomStatusMsg = stMsg;
        storeCustomStatus();
    }

    public synchronized String getCustomStatusMessage() {
        return _stCustomStatusMsg;
    }

    /**
     * Every caller holds this object's lock, so the stored code and message always form the pair
     * set last. The checked failure becomes a TaskletFailureException, which ends the calling
     * tasklet.
     */
    private void storeCustomStatus() {
        try {
            _oThreadCounter.updateJobCustomExitValueMsg(getRunID(), _oCustomStatusCode, _stCustomStatusMsg);
        } catch (InternalJobFailureException e) {
            throw new TaskletFailureException("Error updating job custom status", e);
        }
    }

    public long getID() {
        return _oWbState.getId();
    }

    public long getRunID() {
        return _oWbState.getRunId();
    }

    public String getName() {
        return _oWbState.getName();
    }

    public String getDescription() {
        return _oWbState.getDescription();
    }

    public Date getRunDate() {
        return _oWbState.getRunDate();
    }

    public Date getSchedDate() {
        return _oWbState.getSchedTime();
    }

    public Date getStartDateRange() {
        return _oWbState.getStartDateRange();
    }

    public Date getEndDateRange() {
        return _oWbState.getEndDateRange();
    }

    public String getUserName() {
        return _oWbState.getUserName();
    }

    public String getUserEmail() {
        return _oWbState.getManualRunUserEmail();
    }

    /** A scratch directory of this run, removed when the run ends. */
    public String getRuntimePath() {
        ResourceFactory rf = ResourceFactory.getInstance();
        // The path is keyed by run id, so each run gets its own directory. For run id 42 it ends
        // in TMP_DIR, the separator, then 42.
        return rf.getRootPath() + ResourceFactory.FILESEP + ResourceFactory.EJS_LOG_DIR_ROOT + ResourceFactory.FILESEP
            + ResourceFactory.EJ_DATA_DIR + ResourceFactory.FILESEP + ResourceFactory.TMP_DIR + ResourceFactory.FILESEP
            + getRunID();
    }

    /** The job's directory that is kept between runs (it also holds the runs' tasklet logs). */
    public String getPersistentPath() {
        ResourceFactory rf = ResourceFactory.getInstance();
        // The path is keyed by job id rather than run id, so every run of the same job resolves to
        // the same directory.
        return rf.getRootPath() + ResourceFactory.FILESEP + ResourceFactory.EJS_LOG_DIR_ROOT + ResourceFactory.FILESEP
            + ResourceFactory.EJ_DATA_DIR + ResourceFactory.FILESEP + ResourceFactory.PERM_DIR + ResourceFactory.FILESEP
            + getID();
    }

    public synchronized boolean isError() {
        return _bError;
    }

    public synchronized boolean isWarning() {
        return _bWarning;
    }

    public WorkflowContainer getWorkflowContainer() {
        // Each call returns a new wrapper over the same WbState.
        return new WorkflowContainerImpl(_oWbState);
    }

    /**
     * Ends the tasklet at once (TaskletFailureException) when the run has been killed; otherwise
     * stores the run's state, so that a retry can start from here.
     */
    public void checkpoint() {
        // The kill check comes first, so a killed run never writes its state again.
        if (_oJumpStarter.isMarkedForDeath())
            throw new TaskletFailureException("Job run " + getRunID() + " was killed by " + _oJumpStarter.getKillUsername());
        try {
            // Any failure while writing, checked or not, is wrapped so it ends the tasklet like a
            // kill does.
            BlobUtil.writeJobRunWbState(_oWbState);
        } catch (Exception e) {
            throw new TaskletFailureException("Checkpoint of job run " + getRunID() + " failed", e);
        }
    }

    public boolean isRetry() {
        return _oWbState.isRetryJobRun();
    }

    public List<TaskletOutputSummary> getTaskletOutputSummaryList() {
        synchronized (_arSummaries) {
            // The copy is taken under the list's lock, so it is never half-updated by a concurrent
            // add.
            return new ArrayList<TaskletOutputSummary>(_arSummaries);
        }
    }

    public TaskletOutputSummary getTaskletOutputSummary(long lTaskletId) {
        synchronized (_arSummaries) {
            // A linear search returns the first match. It returns null when no tasklet with that
            // id has finished yet.
            for (TaskletOutputSummary oSummary : _arSummaries) {
                if (oSummary.getID() == lTaskletId)
                    return oSummary;
            }
        }
        return null;
    }

    public JobDependencyRule getDependencyRule(String stName) {
        // A null name is rejected here, before the rule finder is asked.
        if (stName == null)
            throw new IllegalArgumentException("Dependency rule name is null");
        return DependRuleFinder.getInstance().getDependencyRule(stName);
    }

    @Deprecated
    public MuleClient getMuleClient() throws MuleException {
        return ResourceFactory.getInstance().getMuleClient();
    }

    /** The result of one finished tasklet of the run. */
    static class TaskletSummary implements TaskletOutputSummary, Serializable {

        private static final long serialVersionUID = 1L;

        private long _lId;
        private String _stName;
        private Date _dtStart;
        private Date _dtFinish;
        private boolean _bFailure;
        private boolean _bError;
        private boolean _bWarning;
        private Integer _oCode;
        private String _stMsg;

        /**
         * Every field is set only here and only read afterwards. The Date objects are kept as
         * given.
         */
        TaskletSummary(long lId, String stName, Date dtStart, Date dtFinish, boolean bFailure,
                boolean bError, boolean bWarning, Integer oCode, String stMsg) {
            _lId = lId;
            _stName = stName;
            _dtStart = dtStart;
            _dtFinish = dtFinish;
            _bFailure = bFailure;
            _bError = bError;
            _bWarning = bWarning;
            _oCode = oCode;
            _stMsg = stMsg;
        }

        public long getID() { return _lId; }
        public String getName() { return _stName; }
        public Date getStartTime() { return _dtStart; }
        public Date getFinishTime() { return _dtFinish; }
        public boolean isFailure() { return _bFailure; }
        public boolean isError() { return _bError; }
        public boolean isWarning() { return _bWarning; }
        public Integer getCustomStatusCode() { return _oCode; }
        public String getCustomStatusMessage() { return _stMsg; }
    }
}
