package dranovel.jobserver.wsi;

import java.io.Serializable;
import java.util.Date;

/**
 * The report of one job run handed out by the open web service (getJobRunReport and
 * searchJobRunReport): which job ran, for whom, where and when, how it ended, and, when the search
 * asks for them, the run's log, output, error and detail texts. Hessian carries it field by field.
 */
public class JobRunReport implements Serializable {

	private static final long serialVersionUID = 1L;

	private String _stJobGroup = null;
	private String _stJobName = null;
	private long _lJobId = -1;
	private long _lRunId = -1;
	private String _stUser = null;
	private String _stStatus = null;
	private String _stHost = null;
	private Date _dtScheduled = null;
	private Date _dtStarted = null;
	private Date _dtEnded = null;
	private int _iExitStatus = 0;
	private String _stFailMsg = null;
	private Integer _iUserExitValue = null;
	private String _stUserExitMsg = null;
	private boolean _bError = false;
	private boolean _bWarn = false;
	private String _stLog = null;
	private String _stOutput = null;
	private String _stErrors = null;
	private String _stDetails = null;

	public JobRunReport() {
	}

	public String getJobGroup() {
		return _stJobGroup;
	}

	public void setJobGroup(String stJobGroup) {
		_stJobGroup = stJobGroup;
	}

	public String getJobName() {
		return _stJobName;
	}

	public void setJobName(String stJobName) {
		_stJobName = stJobName;
	}

	public long getJobId() {
		return _lJobId;
	}

	public void setJobId(long lJobId) {
		_lJobId = lJobId;
	}

	public long getRunId() {
		return _lRunId;
	}

	public void setRunId(long lRunId) {
		_lRunId = lRunId;
	}

	public String getUser() {
		return _stUser;
	}

	public void setUser(String stUser) {
		_stUser = stUser;
	}

	public String getStatus() {
		return _stStatus;
	}

	public void setStatus(String stStatus) {
		_stStatus = stStatus;
	}

	public String getHost() {
		return _stHost;
	}

	public void setHost(String stHost) {
		_stHost = stHost;
	}

	public Date getScheduled() {
		return _dtScheduled;
	}

	public void setScheduled(Date dtScheduled) {
		_dtScheduled = dtScheduled;
	}

	public Date getStarted() {
		return _dtStarted;
	}

	public void setStarted(Date dtStarted) {
		_dtStarted = dtStarted;
	}

	public Date getEnded() {
		return _dtEnded;
	}

	public void setEnded(Date dtEnded) {
		_dtEnded = dtEnded;
	}

	public int getExitStatus() {
		return _iExitStatus;
	}

	public void setExitStatus(int iExitStatus) {
		_iExitStatus = iExitStatus;
	}

	public String getFailMsg() {
		return _stFailMsg;
	}

	public void setFailMsg(String stFailMsg) {
		_stFailMsg = stFailMsg;
	}

	/** The value the job's tasklets set as user exit value; null when none was set. */
	public Integer getUserExitValue() {
		return _iUserExitValue;
	}

	public void setUserExitValue(Integer iUserExitValue) {
		_iUserExitValue = iUserExitValue;
	}

	public String getUserExitMsg() {
		return _stUserExitMsg;
	}

	public void setUserExitMsg(String stUserExitMsg) {
		_stUserExitMsg = stUserExitMsg;
	}

	public boolean isError() {
		return _bError;
	}

	public void setError(boolean bError) {
		_bError = bError;
	}

	public boolean isWarn() {
		return _bWarn;
	}

	public void setWarn(boolean bWarn) {
		_bWarn = bWarn;
	}

	/** The run's log text; null unless the search asked to include it. */
	public String getLog() {
		return _stLog;
	}

	public void setLog(String stLog) {
		_stLog = stLog;
	}

	/** The run's output; null unless the search asked to include it. */
	public String getOutput() {
		return _stOutput;
	}

	public void setOutput(String stOutput) {
		_stOutput = stOutput;
	}

	/** The run's error messages; null unless the search asked to include them. */
	public String getErrors() {
		return _stErrors;
	}

	public void setErrors(String stErrors) {
		_stErrors = stErrors;
	}

	/** The run's tasklet details; null unless the search asked to include them. */
	public String getDetails() {
		return _stDetails;
	}

	public void setDetails(String stDetails) {
		_stDetails = stDetails;
	}
}
