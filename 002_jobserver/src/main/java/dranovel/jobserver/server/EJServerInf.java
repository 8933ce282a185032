package dranovel.jobserver.server;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import dranovel.jobserver.access.DomainProcAccess;
import dranovel.jobserver.access.ServerStateException;
import dranovel.jobserver.access.ServerTxException;
import dranovel.jobserver.core.flow.AgentInfo;
import dranovel.jobserver.core.flow.DependencyRuleChangeException;
import dranovel.jobserver.core.flow.MesosServerInfo;
import dranovel.jobserver.core.flow.SchedulerInfo;
import dranovel.jobserver.core.flow.WbMgrDetail;
import dranovel.jobserver.core.flow.WbMgrInfo;
import dranovel.jobserver.core.flow.WbState;
import dranovel.jobserver.core.flow.dba.DepRuleModel;
import dranovel.jobserver.core.flow.dba.JobModelRO;
import dranovel.jobserver.core.flow.dba.JobModelRaw;
import dranovel.jobserver.core.log.SysLog;
import dranovel.jobserver.util.FileBufferWrapper;

/**
 * Remote interface, so every call goes over RMI. Each method declares RemoteException, and its
 * arguments and results must be Serializable or remote.
 */
public interface EJServerInf extends Remote
{

  public int startServer(int retryCnt) throws RemoteException;

  public void init() throws RemoteException;

  /**
   * this is a quiet ping to the container. What we want to do here is to simply return an int and return right away.
   * @return - an integer status of the container
   * @throws RemoteException
   */
  public int ping() throws RemoteException;

  /**
     * Retrieve the current mode of the server
     * @return A mode int
     * @throws java.rmi.RemoteException
     */
    public int getServerMode ()
        throws RemoteException;

	public int getServerStatusAndWait()
		throws RemoteException;
  /**
     * Shut the server down, letting all running jobs complete first
     * @throws ServerStateException
     * @throws java.rmi.RemoteException
     */
    public void shutdownServerGracefully ()
            throws RemoteException, ServerStateException;

    /**
     * Shut the server down, not allowing running jobs to complete first
     * @throws ServerStateException
     * @throws java.rmi.RemoteException
     */
    public void shutdownServerNow ()
            throws RemoteException, ServerStateException;


    public int shutdownContainer() throws RemoteException;

    /**
     * Interface methods are public even without the modifier. The Throwable is serialized with the
     * call, so its class must be loadable on the receiving side.
     */
    void syslogProxy(SysLog.EXT_JVM_LOG_MODE logMode, boolean isWarn, String msg, Throwable ex) throws RemoteException;

    /**
     * Retrieve the engine hostname
     * @return String The engine Host
     * @throws java.rmi.RemoteException
     */
    public String getEngineHostname ()
            throws RemoteException;

    /**
     * Retrieve the Debug Compiled status
     * @return boolean - True if debug compiled, False otherwise
     * @throws java.rmi.RemoteException
     */
    public boolean getDebugCompiled ()
            throws RemoteException;

    /**
     * Retrieve the Debug status
     * @return boolean - True if debug, False otherwise
     * @throws java.rmi.RemoteException
     */
    public boolean getDebug ()
            throws RemoteException;

    /**
     * Set the debug status
     * @param debug boolean - The new Debug status
     * @throws java.rmi.RemoteException
     */
    public void setDebug (boolean debug)
            throws RemoteException;

    /**
     * Get the current debug level
     * @return The Debug Level
     * @throws java.rmi.RemoteException
     */
    public int getLevel()
            throws RemoteException;

    /**
     * Set the debug level
     * @param level The Debug Level
     * @throws java.rmi.RemoteException
     */
    public void setLevel(int level)
            throws RemoteException;

    /**
     * Get the Debug Classes
     * @return String - List of the classes to debug
     * @throws java.rmi.RemoteException
     */
    public String getDebugClasses()
            throws RemoteException;

    /**
     * Set the Debug Classes
     * @param classes - String List of Debug Classes
     * @throws java.rmi.RemoteException
     */
    public void setDebugClasses (String classes)
            throws RemoteException;

    /**
     * This will enable a given scheduler to check out a few jobs this is usefull if ALL
     * are disabled but we want to enable one.
     * @param schedID the scheduler to enable.
     */
    public void enableSched(long schedID)throws RemoteException, ServerTxException, ServerStateException;
    
    /**
     * This will disable a given scheduler from checking out any more jobs.
     * @param schedID the scheduler to disable.
     */
    public void disableSched(long schedID)throws RemoteException, ServerTxException, ServerStateException;
    
    /**
     * This will disable all schedulers from checking out any more jobs.
     */
    public void disableSched()throws RemoteException, ServerTxException, ServerStateException;
    
    /**
     * This will enable all schedulers to check out jobs.
     */
    public void enableAll()throws RemoteException, ServerTxException, ServerStateException;
    
    /**
     * This will disable all schedulers to check out any jobs.
     */
    public void disableAll()throws RemoteException, ServerStateException;
    
    /**
     * This will reload all jobs.
     */
    public void reloadAllJobs()throws RemoteException, ServerTxException, ServerStateException;
    
    /**
     * dynamically changes the Thread Size of a given scheduler
     * @param schedID
     * @param newsize
     */
    public boolean setSchedulerThreadSize(long schedID, int newsize) throws RemoteException;
    
    /**
     * This sets the scheduler state - turn it off or turn it on.
     * @param schedID ID of the scheduler the change
     * @param turnColdOff true=turnItoff
     */
    public void setSchedulerState(long schedID, boolean turnColdOff) throws RemoteException;

    /**
     * determine weather the super-scheduler is enabled or not.
     * @return true if its enabled
     */
    public boolean isSuperSchedulerEnabled() throws RemoteException, ServerStateException;

    /**
     * sets the superScheduler state
     * @param enabled true=superScheduler is enabled
     */
    public  void setSuperSchedulerState(boolean enabled)  throws RemoteException, ServerStateException ;

    /**
     * this sets the default size of all the sub-schedulers
     * @param size the new default size for all sub-schedulers - this only applies the next time one is being spawned.
     * and to remote sub-schedulers only.
     */
    public  void setDefaultSchedulerThreadSize(int size)throws RemoteException;

    /**
     * creates a new job
     * @param jobModel
     * @return
     * @throws RemoteException
     */
    public boolean createJob(JobModelRaw jobModel) throws RemoteException;
    
    
    /**
     * partitionJobInfoID is an int while the other IDs here are long.
     */
    public int updateJob(JobModelRaw jobModel, int partitionJobInfoID) throws RemoteException;
    
    public int updateJobPreCommit(long jobID) throws RemoteException;
    
    public int deleteJob(long jobID) throws RemoteException;

    public int reloadTask(long jobID, long taskID) throws RemoteException;

    public int reloadAllTasks(long jobID) throws RemoteException;

    public int activateJobFromPaused(long jobID) throws RemoteException;

    public int pauseJob(long jobId) throws RemoteException;

    public int stopJob(long jobId) throws RemoteException;

    public int stopAndRetireJob(long jobId) throws RemoteException;

    public int unretireJob(long jobID) throws RemoteException;
    

    /**
     * Shorter form with no partition, override variables or files.
     */
    public long runJob(long jobId, Date schedTime, Date jobStopTime, String altAlertGroup, String jobRemarks)
       throws RemoteException, ServerTxException, ServerStateException;

    /**
     * Both maps are serialized with the call, so every Object in ovVars and every
     * FileBufferWrapper must be serializable.
     */
    public long runJob(long jobId, Date schedTime, Date jobStopTime, String altAlertGroup, String jobRemarks,
       int partitionId, Map<String, Object> ovVars, Map<String, FileBufferWrapper> fileList) throws RemoteException, ServerTxException, ServerStateException;
    
    
	public void killRunningJob(long jobType, long jobID, String reason) 
			throws RemoteException;
    /**
     * retrieve the total number of running jobs in this partition.
     * @return an Int representing the number of running jobs
     * @throws RemoteException
     */
    public int getRunningWbs() 
            throws RemoteException;

    /**
     * Same count, limited to one partition.
     */
    public int getRunningWbs(long partitionId)
            throws RemoteException;

    public int getMaxPoolSize(long swtType)
            throws RemoteException;

    public int setMaxPoolSize(long swtType, int operation, int listenPort)
			throws RemoteException;

    /**
     * Raw ArrayList, so the element type is not fixed by the signature and callers must cast.
     */
    public ArrayList getRunningWbList()
            throws RemoteException;

    public ArrayList getRunningWbList(long partitionId)
            throws RemoteException;

    public ArrayList getWbStateInfoList()
            throws RemoteException;

    /**
     * This overload returns List, while the no-argument form returns ArrayList.
     */
    public List getWbStateInfoList(long partitionId)
			throws RemoteException;
	
    public int addWbResourceGrp(long partitionId, String rscGrp, int coreNum, int maxMem, boolean runLocal)
            throws RemoteException;

    /**
     * The no-argument form returns a raw list and may throw ServerStateException. The
     * per-partition form returns a single WbMgrInfo.
     */
    public ArrayList getWbMgrInfo()
            throws RemoteException, ServerStateException;

    public WbMgrInfo getWbMgrInfo(long partitionId)
            throws RemoteException;

    /**
     * The freeze and thaw calls take a job-partition relation ID, not a job ID.
     */
    public int freezeJp(long jobPartitionRelId)
            throws RemoteException;

    public int thawJp(long jobPartitionRelId)
            throws RemoteException;

    public int freezeLocalJp(long jobPartitionRelId)
            throws RemoteException;

    public int thawLocalJp(long jobPartitionRelId)
            throws RemoteException;
    /**
    *update the job-specific email address
    */
   public void updateJobGroupAlertAddresses(long jobID, String alertAddresses) throws RemoteException;    

   public void updateSystemAlertAddressInfo(String alertModuleServer, String sender, String recipients, String template, 
   		int retryInterval, int maxRetries, ArrayList altIds, ArrayList alType) throws RemoteException;

   public void updatePartitionAttributes(WbMgrDetail wbMgrInfo)throws RemoteException;

    /**
     * Public like every interface method, despite the missing modifier.
     */
    void createPartitionAttributes(WbMgrDetail wbMgrInfo)throws RemoteException;

    public JobModelRO getSchedJobModel(long palt) throws RemoteException, ServerStateException;

    public ArrayList getSchedJobModelList(long schedId, long partitionID)
            throws RemoteException, ServerStateException	;

    public ArrayList getSchedJobModelList()
            throws RemoteException, ServerStateException;

    /**
    * Retrieves the scheduler sleep time info.
    * @return array of sleep time info
    * @throws RemoteException
    */
    public Object[] getSchedSleepTimeInfo() throws RemoteException, ServerStateException;
    
    /**
     * This gives a every parameter of the scheduler allowing the client to determine the state of the
     * schedulers variables
     * @return
     * @throws RemoteException
     * @throws ServerStateException
     */
    public SchedulerInfo getSchedulerInfo() throws RemoteException, ServerStateException;
    public void setSchedulerInfo(SchedulerInfo schedInfo) throws RemoteException, ServerStateException;

	/**
	 * These queue calls take a partition ID and a run ID.
	 */
	public int editQueuedJobPriority(long pid, long rid, int newPriority) throws RemoteException, ServerStateException;
	/**
	 * toFront true moves the job to the front of the queue, false moves it to the back.
	 */
	public int editQueuedJobOrder(long pid, long rid, boolean toFront) throws RemoteException, ServerStateException;
	public int deleteQueuedJob(long pid, long rid) throws RemoteException, ServerStateException;
	
	public ArrayList getQueuedJobs(long pid) throws RemoteException, ServerStateException;
	
	public void setMasterQueueState(boolean isEn) throws RemoteException, ServerStateException;
	public boolean isMasterQueueEnabled() throws RemoteException, ServerStateException;

    public void addRule(DepRuleModel drule) throws RemoteException, DependencyRuleChangeException;
	public void changeDependRule(DepRuleModel drule) throws RemoteException, DependencyRuleChangeException;
	
	/**
	 * runIDArr carries several run IDs for the one job in a single call.
	 */
	public void relayNodeJobCompleted(String serverName, long pid, long jobID, long[] runIDArr) throws RemoteException;
	/**
	 * A run of a one-at-a-time job ended on an agent: the job leaves the one-at-a-time cache and
	 * its next waiting run is posted.
	 */
	public void relayNodeOneAtTime(String serverName, long jobID, long pid) throws RemoteException;
	public void changeNodeMaxSize(long pid, String serverName, int size) throws RemoteException;	
	public void checkNodeServerStatus(long pid, String serverName) throws RemoteException;
	/**
	 * Array form applies the same server name to several partitions in one call.
	 */
	public void checkNodeServerStatus(long []pidAr, String serverName) throws RemoteException;

	public void addNodePartitionRel(String serverName, String serverEngineName, int serverSize,
									boolean schedTimer, boolean TCPIPPrivateKeyAuth, long pid) throws RemoteException;
	public void deleteNodePartitionRel(String serverName, long pid) throws RemoteException;
    public List<AgentInfo> getNodeAgentInfo(long pid) throws RemoteException, ServerStateException;

	public void syncNodeServerSize(long pid, String serverName, long jpID, int maxSize) throws RemoteException;
	public void syncNodePartitionServerState(long pid, String server, boolean r) throws RemoteException;
    /**
     * Array form of the state sync for several partitions at once.
     */
    public void syncNodeServerState(long[] pidAr, String server, boolean r) throws RemoteException;
    public boolean retryJob(WbState state, long jobID) throws RemoteException;
    /**
     * final on an interface parameter does not bind implementations or callers.
     */
    public int updateClusterTypeJp(long jobPartitionRelId, final DomainProcAccess.ClusterType clusterType, int clusterTypeInstanceID) throws RemoteException;
    /**
     * Public like every interface method.
     */
    Date getLastMesosOfferReceived() throws RemoteException;

	public MesosServerInfo getMesosServerInfo() throws RemoteException ;


	public void updateMesosAcceptDecline(boolean b) throws RemoteException;

	public boolean updateMesosConfig(String mesosMasterAddress, String mesosFrameworkPrinciple, String mesosFrameworkRoll) throws RemoteException;

	public void mesosConnect() throws RemoteException;

	public void mesosDisconnect() throws RemoteException;

	public int getMesosServerStatusAndWait() throws  RemoteException;

	/**
	 * Public like every interface method.
	 */
	boolean killMesosRunningJob(long jobID, long runID, String reason, String host) throws RemoteException;
}
