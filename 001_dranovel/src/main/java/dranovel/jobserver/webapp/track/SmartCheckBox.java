package dranovel.jobserver.webapp.track;

import nextapp.echo.CheckBox;

/***************************************************************************************************************
 * Title: SmartCheckBox
 * Description: extends the classic checkbox with additional variables that contain information about queued
 * 				or running status, and the RunIDs.
 * 
 */
public class SmartCheckBox extends CheckBox 
{	
	
	// A status variable entailing the most important information about a run state.
	
	public enum RunStatus { RUNNING, QUEUED, OTHER };
	
	// Private constructor to prevent blank initialization of checkbox.
	
	private SmartCheckBox(){}
	
	// Class Members
	
	private long 		_lRunId = -1;
	/**
	 * -1 marks an ID that was not supplied; the two-argument constructor leaves partition and
	 * agent at this value.
	 */
	private long 		_lJobId = -1;
	private long 		_lPartitionId = -1;
	private long 		_lAgentId = -1;
	/**
	 * Stays null unless the six-argument constructor supplies it, so getMesosTaskID() may return
	 * null.
	 */
	private String		_stMesosTaskID = null;
	private RunStatus	_enumRunStatus = RunStatus.OTHER;
	
	/*********************************************************************
	 * Constructor performs initialization
	 * @param runID
	 * @param jobID
	 * @param partitionId
	 * @param agentId
	 * @param runStatus
	 * @param mesosTaskID
	 */
	
	SmartCheckBox(long runID, long jobID, long partitionId, long agentId, RunStatus runStatus, String mesosTaskID )
	{
		// Callers pass partitionId before agentId; both are long, so swapping them compiles and
		// crosses the two IDs.
		_lRunId = runID;
		_lJobId = jobID;
		_lAgentId = agentId;
		_lPartitionId = partitionId;
		_enumRunStatus = runStatus;
		_stMesosTaskID = mesosTaskID;
	}
	
	/*********************************************************************
	 * Constructor performs simple initialization of run number and
	 * job number
	 * @param runId
	 * @param jobId
	 */
	
	SmartCheckBox( long runId, long jobId )
	{
		// Partition and agent stay -1, the task ID stays null and the status stays OTHER, so
		// isRunning() and isQueued() both return false.
		_lRunId = runId;
		_lJobId = jobId;
	}
	
	/*************************************************************************
	 * 
	 * @return Agent ID
	 */
	
	public long getAgentId() { return _lAgentId; }
	
	/*************************************************************************
	 * 
	 * @return Run ID
	 */
	
	public long getRunId() { return _lRunId; }
	
	/*************************************************************************
	 * 
	 * @return Job ID
	 */
	
	public long getJobId()
	{
		return _lJobId;
	}
	
	/*************************************************************************
	 * 
	 * @return Partition ID
	 */
	
	public long getPartitionId() { return _lPartitionId; }
	
	/*************************************************************************
	 * 
	 * @return Mesos Task ID
	 */
	
	public String getMesosTaskID() { return _stMesosTaskID; }

	
	/*************************************************************************
	 * 
	 * @return True if Run is running.
	 */
	
	public boolean isRunning()
	{
		// OTHER, or a null status passed to the six-argument constructor, makes both this and
		// isQueued() return false.
		if ( _enumRunStatus == RunStatus.RUNNING ) return true;
		return false;
	}
	
	/*************************************************************************
	 * 
	 * @return True if Run is queued.
	 */
	
	public boolean isQueued()
	{
		if ( _enumRunStatus == RunStatus.QUEUED ) return true;
		return false;
	}
}
