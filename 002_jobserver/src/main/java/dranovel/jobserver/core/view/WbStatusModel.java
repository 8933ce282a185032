/*
 * Holds one job run's log row as public fields: names, ids, dates, status and exit codes, user
 * exit data, and the resource and executor values from the mesos run table. The public constructor
 * copies each argument straight into the matching field in argument order. The only exceptions are
 * the two CPU values, which arrive as scaled ints and are stored as doubles. The int constants
 * name the codes kept in the status, exit and retry fields.
 */
package dranovel.jobserver.core.view;

import java.io.Serializable;
import java.util.Date;

public class WbStatusModel implements Serializable {
	
	public String stJobName = null;
	public long lIdRun = -1;
	public long lIdJob = -1;
	public String stUser = null;
	public Date dtRun = null;
	public Date dtSched = null;
	public Date dtEnterq = null;
	public Date dtEnterwp = null;
	public Date dtExitwp = null;
	/**
	 * These defaults (-1 ids, nulls, STATUS_SCHED) only last through the private no-argument
	 * constructor, because the public one overwrites every field.
	 */
	public int iStatus = STATUS_SCHED;
	public long lResGrp = -1;
	public int iExitStatus = 0;
	public int iExitReason = 0;
	public boolean bError = false;
	public boolean bWarn = false;
	public String stFailMsg = null;
	public boolean bIsExtJVM = false;
	public String stKillUser = null;
	public Date dtKillRequest = null;
	/**
	 * Boxed so that null can mean no user exit value was stored; the reader passes null when that
	 * column is SQL NULL rather than letting it read as 0.
	 */
	public Integer iUserExitStatus = null;
	public String stUserExitMsg = null;
	public long lAgentId = -1;
	public int tRetryConfig = 0;
	public long lRunOrig = -1;
	/**
	 * Stored as a double scaled down from the int the constructor receives, so it can hold
	 * fractions the database int cannot.
	 */
	public double fCpuRequest = 0;
	public int iMemRequest = 0;
	public double fCpuUtil = 0;
	public int iMemUtil = 0;
	public String stServerName = null;
	public String stServerID = null;
	public String stExecutorID = null;
	public String stTaskID = null;
	public Date dtHeartBeat = null;
	public int tExecutorType = 0;
	public String stCmdScript = null;
	
	/**
	 * Codes for iStatus; the reader's expired filter tests istatus=4, which is STATUS_EXPIRED.
	 */
	public static final int STATUS_SCHED		= 1;
	public static final int STATUS_FORCED		= 2;
	public static final int STATUS_EXTREME		= 3;
	public static final int STATUS_EXPIRED 		= 4;
	
	/**
	 * These numbers match the jl.iexitstatus values the reader filters on: 0 for queued, 1 and 8
	 * for running, 2 for normal completion, 3 for error, and 4, 6 and 7 for incomplete.
	 */
	public static final int STATE_QUEUED		= 0;
	public static final int STATE_STARTING_MESOS= 8;
	public static final int STATE_RUNNING		= 1;
	public static final int STATE_COMPLETED		= 2;
	public static final int STATE_FAILURE		= 3;
	public static final int STATE_TERMINATED	= 4; 
	public static final int STATE_APPROVAL		= 5;
	public static final int STATE_TERMINATED_NOT_RETRY = 6;
	public static final int STATE_TERMINATED_RETRY = 7;	
	
	public static final int REASON_NA					= 0;
	public static final int REASON_NORMAL				= 1;
	public static final int REASON_EXIT_JOB				= 2;
	public static final int REASON_FAILURE_EXIT_JOB		= 3;
	public static final int REASON_INTERNAL_ERROR		= 4;
	public static final int REASON_KILL_JOB				= 5;
	public static final int REASON_SYSTEM_SHUTDOWN		= 6;
	public static final int REASON_DELETED_QUEUE		= 7;
	public static final int REASON_QUEUE_FAILURE		= 8;
	public static final int REASON_LOST					= 9;

	public static final int RETRY_JOB_NO					= 0;
	public static final int RETRY_JOB_FROM_LAST_INCOMPLETE	= 1;
	public static final int RETRY_JOB_FROM_START			= 2;

 
	public WbStatusModel(String aStName, long aLIdRun, long aLIdJob, String aStUser, Date aDtRun, Date aDtSched, Date aDtEnterq, Date aDtEnterwp, Date aDtExitwp, int aIStatus, long aLResGrp, int aIExitStatus, int aIExitReason, boolean aBError, boolean aBWarn, String aStFailMsg, boolean aBIsExtJVM, String aStKillUser, Date aDtKillRequest,  Integer aIUserExitStatus, String aStUserExitMsg, long aLAgentId, int aTRetryConfig, long aLRunOrig, int iCpuRequest, int iMemRequest, int iCpuUtil, int iMemUtil, String stServerName, String stServerID, String stExecutorID, String  stTaskID, Date dtHeartBeat, int tExecutorType, String stCmdScript){
		this.stJobName = aStName;
		this.lIdRun = aLIdRun;
		this.lIdJob = aLIdJob;
		this.stUser = aStUser;
		this.dtRun = aDtRun;
		this.dtSched = aDtSched;
		this.dtEnterq = aDtEnterq;
		this.dtEnterwp = aDtEnterwp;
		this.dtExitwp = aDtExitwp;
		this.iStatus = aIStatus;
		this.lResGrp = aLResGrp;
		this.iExitStatus = aIExitStatus;
		this.iExitReason = aIExitReason;
		this.bError = aBError;
		this.bWarn = aBWarn;
		this.stFailMsg = aStFailMsg;
		this.bIsExtJVM = aBIsExtJVM;
		this.stKillUser = aStKillUser;
		this.dtKillRequest = aDtKillRequest;
		this.iUserExitStatus = aIUserExitStatus;
		this.stUserExitMsg = aStUserExitMsg;
		this.lAgentId = aLAgentId;
		this.tRetryConfig = aTRetryConfig;
		this.lRunOrig = aLRunOrig;
		// The CPU request is divided by ten, so an int of 25 becomes 2.5.
		this.fCpuRequest = iCpuRequest / 10.0;
		this.iMemRequest = iMemRequest;
		// CPU use is on a different scale from the request: it is divided by ten thousand, so 4500
		// becomes 0.45.
		this.fCpuUtil = iCpuUtil / 10000.0;
		this.iMemUtil = iMemUtil;
		this.stServerName = stServerName;
		this.stServerID = stServerID;
		this.stExecutorID = stExecutorID;
		this.stTaskID = stTaskID;
		this.dtHeartBeat = dtHeartBeat;
		this.tExecutorType = tExecutorType;
		this.stCmdScript = stCmdScript;
	}

	/**
	 * Only code inside this class can build an instance that keeps the field defaults.
	 */
	private WbStatusModel(){
	}
}
