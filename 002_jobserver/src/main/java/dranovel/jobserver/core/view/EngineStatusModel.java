package dranovel.jobserver.core.view;

import java.io.Serializable;
import java.util.Date;

/**
 * One row of the engine status table: one JobServer container run. The state and exit codes are
 * those of EngineStatusTable.
 */
public class EngineStatusModel implements Serializable
{
	private static final long serialVersionUID = 1L;

	public long lIdRun = -1;
	public Date dtStart = null;
	/**
	 * Null while the run has not ended.
	 */
	public Date dtExit = null;
	public String stHostName = null;
	/**
	 * 1 when the container was launched manually, 0 when launched automatically.
	 */
	public int iManualStart = 0;
	/**
	 * 1 when job processing (the queue) was enabled, 0 when it was disabled.
	 */
	public int iJProcState = 1;
	/**
	 * 1 when the scheduler was enabled, 0 when it was disabled.
	 */
	public int iJSchedState = 1;
	public int iExitStatus = -1;

	public EngineStatusModel()
	{
	}
}
