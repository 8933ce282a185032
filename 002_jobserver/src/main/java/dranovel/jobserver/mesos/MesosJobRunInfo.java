/*
 * Holds what identifies one job run placed on a Mesos agent: run and partition ids, task id, agent
 * host name, executor type and command script. The public constructor sets these once and the
 * getters only read them, so an instance does not change after it is created.
 */
package dranovel.jobserver.mesos;

import java.util.Date;

public class MesosJobRunInfo
{
    private long _lJobId = -1;
    private long runID = -1;
    private String slaveHostname = null;
    private String taskID = null;
    private long partitionID = -1;
    private Date _dtStart = null;
    private int executorType = 0;
    private String cmdScript = null;
	private boolean _bIsExtJVM = false;
	private boolean _bKilled = false;
	private String _stKillUsername = null;
	private Date _dtKillRequested = null;

    
    /**
    * Prevent use
    */
    @SuppressWarnings("unused")
    private MesosJobRunInfo()
    {
        // do nothing
    }
    
    /**
     * Fields not passed in keep their initial values: -1 for the job id, null for the dates and
     * kill user, and false for both flags.
     */
    public MesosJobRunInfo(long runID, long partitionID, String taskID, String slaveHostname
            , int executorType, String cmdScript)
    {
        super();
        this.runID = runID;
        this.partitionID = partitionID;
        this.taskID = taskID;
        this.slaveHostname = slaveHostname;
        this.executorType = executorType;
        this.cmdScript = cmdScript;
    }
    
    public long getPartitionID() {return (partitionID); }
    public long getRunID() { return(runID); }
    public String getSlaveHostname() { return(slaveHostname); }
    public String getTaskID() { return(taskID); }
    public int getMesosExecutorType() { return(executorType); }
    public String getMesosCmdExecutorScript() { return(cmdScript); }
	
}
