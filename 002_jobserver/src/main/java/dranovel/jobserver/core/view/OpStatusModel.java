package dranovel.jobserver.core.view;

import java.io.Serializable;
import java.util.Date;

/**
 * One row of the tasklet-run log: one tasklet of one job run. The tasklet-level twin of
 * WbStatusModel, with its own status and reason codes (as OpStatusTable writes them and the
 * tracker shows them).
 */
public class OpStatusModel implements Serializable
{
	private static final long serialVersionUID = 1L;

	public long lIdRun = -1;
	/**
	 * The tasklet (task bean) id.
	 */
	public long lIdOp = -1;
	public long lIdJob = -1;
	/**
	 * The tasklet type (its class version) as registered.
	 */
	public String stVersion = null;
	public String stTaskName = null;
	public Date dtEnter = null;
	/**
	 * Null while the tasklet runs.
	 */
	public Date dtExit = null;
	public int iExitStatus = STATE_RUNNING;
	public int iExitReason = REASON_NA;
	public String stFailMsg = null;
	public boolean bError = false;
	public boolean bWarn = false;
	/**
	 * Input/output saving of the tasklet: 2 output saved, 3 input saved, 4 both.
	 */
	public int iIOSave = 1;
	/**
	 * Null when the tasklet set no user exit value.
	 */
	public Integer iUserExitStatus = null;
	public String stUserExitMsg = null;
	/**
	 * One of RETRY_STATE_*.
	 */
	public int tRetryState = RETRY_STATE_NONE;

	public static final int STATE_RUNNING					= 0;
	public static final int STATE_COMPLETED					= 1;
	public static final int STATE_FAILURE					= 2;
	public static final int STATE_DISABLED					= 3;
	public static final int STATE_TERMINATED				= 4;
	public static final int STATE_APPROVAL					= 5;
	public static final int STATE_TERMINATED_NOT_RETRY		= 6;
	public static final int STATE_TERMINATED_RETRY			= 7;

	public static final int REASON_NA						= 0;
	public static final int REASON_NORMAL					= 1;
	public static final int REASON_EXIT_JOB					= 2;
	public static final int REASON_CONTINUE_ON_FAILURE		= 3;
	public static final int REASON_EXIT_ON_FAILURE			= 4;
	public static final int REASON_INTERNAL_ERROR			= 5;
	public static final int REASON_KILL_JOB					= 6;
	public static final int REASON_SYSTEM_SHUTDOWN			= 7;

	/**
	 * A first run of the tasklet.
	 */
	public static final int RETRY_STATE_NONE				= 0;
	/**
	 * The tasklet ran in an earlier attempt of the job and runs again in this retry.
	 */
	public static final int RETRY_STATE_RETRIED				= 1;
	/**
	 * The row is copied from the earlier attempt's completed tasklet; it did not run in this retry.
	 */
	public static final int RETRY_STATE_COPIED				= 2;

	public OpStatusModel()
	{
	}

	/**
	 * A tasklet that did not complete must run again when its job is resumed from the last stop.
	 */
	public boolean isIncompleteTasklet()
	{
		return iExitStatus != STATE_COMPLETED;
	}

	public boolean isCopiedFromParentForReporting()
	{
		return tRetryState == RETRY_STATE_COPIED;
	}

	public boolean isPreviouslyRunBeforeAndToBeTriedAgain()
	{
		return tRetryState == RETRY_STATE_RETRIED;
	}
}
