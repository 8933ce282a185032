package dranovel.jobserver.core.flow;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import dranovel.common.db.DbConnection;
import dranovel.common.db.DbWrapper;
import dranovel.common.util.Debug;
import dranovel.jobserver.core.flow.dba.BlobUtil;
import dranovel.jobserver.core.log.SysLog;
import dranovel.jobserver.mesos.RawResourceOffered;
import dranovel.jobserver.util.ResourceFactory;

/**
* The job Partiton Manager interacts with the Queue to pop out jobs to be
* executed, writes the state of an active job into the database, creates
* a WbThread Object for that job and executes the job.
* <P>
* The WbManager also handles the freezing/thawing of a Partition and freezing
* and thawing of the Queue associated with that Partition.
*/
public class WbManager implements Runnable {
    public static final String MESOS_AGENT_NAME = "JS_MESOS";
    
    protected String _stGrpName = null;
    protected long   _iWbGrpId  = -1;
    
    protected Thread _oThread = null;
    protected RemoteWbManagerThread  _oRemoteMgrThread = null;
    protected RemoteJobSendThread    _oRemoteJobSendThread = null;
    protected Map<String,RemoteWbManagerStatus> _oRemoteWbManagerStatusMap = null;
    
    protected ThreadCounter	 _oCountMonitor = null;
    
    protected DbWrapper _oDbWrapEnter = null;
    protected boolean   _bExit = false;
    protected SimpleQueueInf _oMiniQueue = null;
    
    // this is max size of the partition - ie can be above all possible nodes flowing work to here
    // although in reality if the groups total node sized greater than this that limit is to be used
    // instead of this (ie if max is 100, total node size 300, agents up to 400, the limit is set to 100
    // if the max is 300 and total node size is 100, limit re. node members is 100
    protected int       _iInitMaxPossibleSize = 1;
    // this is max size of the effect partition size calculated based on total of agents and calculation for this node
    protected int    	 _iInitialEffMaxSize = 1;
    private   int        _iInitLocalSize = 1;
    
    protected  boolean   _bFrozen = false; 
    private    boolean   _bFrozenLocal = false;
    
    private boolean _bMesosEnabled = false;
    private boolean _bUseRemoteAgents = false;
    
    private int _iMesosQueueType = 1;
    private int _iMesosDefaultCPUSizeRequest  = 1;
    private int _iMesosDefaultMemSizeRequest  = 96;
    
    // Local "in-housr" local agent (non-remote agents) -- key is run id (long)
    protected Map<Long,WbState> _hmWbState = Collections.synchronizedMap(new HashMap<Long,WbState>());
    protected boolean _bErrorState = false;            // true if we are going round in circles on error
    protected StatusTable  _oStatusTable = new StatusTable();
    
    protected long REPEATING_ERROR_WAIT = 1000L*ResourceFactory.getInstance().getDBErrorRetryTime(); 
    protected int MAX_REPEATING_ERRORS = ResourceFactory.getInstance().getDBErrorRetryCount();
    
    private WbManager() {}
    
    /**
     * @param  grpName the name of the group
     * @param  wbGrpId the ID of the group
     */
    WbManager(String grpName, long wbGrpId,int initMaxPossPoolSize, int initLocalSize, 
        boolean frozen, boolean frozenLocal) {
        _oDbWrapEnter = SharedDbCon.getInstance().getDbWrapperWriter();
        _stGrpName = grpName;
        _iWbGrpId  = wbGrpId;

        // The effective starting size is the smaller of the partition maximum and the local size,
        // so a maximum of 100 with a local size of 20 starts at 20.
        if (initMaxPossPoolSize < initLocalSize)
            _iInitialEffMaxSize =  initMaxPossPoolSize;
        else
            _iInitialEffMaxSize =  initLocalSize;
        _iInitLocalSize = initLocalSize;            
        _iInitMaxPossibleSize =  initMaxPossPoolSize;
        _bFrozen = frozen;
        _bFrozenLocal = frozenLocal;
    }
    
    public boolean isMesosPartition() { return _bMesosEnabled; }
    public void setUseMesos(boolean flag) { _bMesosEnabled = flag; }
    
    public boolean isUseRemoteAgents() { return _bUseRemoteAgents; }
    public void setUseRemoteAgents(boolean flag) { _bUseRemoteAgents = flag; }
    
    public int getMesosQueueType() { return _iMesosQueueType; }
    public void setMesosQueueType(int type) { _iMesosQueueType = type; }
    
    int getMesosDefaultCPUSizeRequest() { return _iMesosDefaultCPUSizeRequest; }
    public void setMesosDefaultCPUSizeRequest(int num) { _iMesosDefaultCPUSizeRequest = num; }
    
    int getMesosDefaultMemSizeRequest() { return _iMesosDefaultMemSizeRequest; }
    public void setMesosDefaultMemSizeRequest(int num) { _iMesosDefaultMemSizeRequest = num; }
    
    RemoteWbManagerThread getRemoteWbManagerThread() { return _oRemoteMgrThread; }
    RemoteJobSendThread getRemoteJobSendThread() { return _oRemoteJobSendThread; }
    Map<String,RemoteWbManagerStatus> getRemoteWbManagerStatusMap() { return _oRemoteWbManagerStatusMap; }
    
    public Thread getThread() { return _oThread; }
    
    /**
     * set to value of local node only
     * @return int
     */
    int getInitLocalSize() { return _iInitLocalSize; }      // this is local maximum pool size - always fixed
    
    /**
     * get the current configured MaxLocalSize for the Partiton
     * @return int
     */
    int getMaxLocalSize() { return _oCountMonitor.getMaxLocalSize(); }  // current local maximum pool size
    public int getMaxLocalSizeNonCalc() { return _oCountMonitor.getMaxLocalSizeNonCalc(); }  // current local maximum pool size
    
    /**
     * kill the running job with the runid
     * 
     * @param jobRunId ID of the job to be killed
     * @param killReason The reason why {@code jobRunId} is being killed 
     */
    public void killRunningJob(long jobRunId, String killReason)
    {
        WbState wbState = null;
        wbState = _hmWbState.get(new Long(jobRunId));
        // A missing entry means the job is no longer in the local map. The kill only sets a flag
        // on the job's thread and does not wait for the job to stop.
        if (wbState == null) {
            // Job probably finished
            return;
        }
        JobJumpStarter jobJumpStarter = wbState.getWbThread();
        jobJumpStarter.setKill(killReason);
    }
    
    /**
     * add the Mesos agent to this partition's list of nodes
     * 
     */
    public synchronized void addMesos() {
        if (_bMesosEnabled == false) return;
        if (_oRemoteMgrThread != null) _oRemoteMgrThread.shutdownThread();
        if (_oRemoteJobSendThread != null) _oRemoteJobSendThread.shutdownThread();
        
        _oRemoteJobSendThread = new MesosRemoteJobSendThread(this,_oCountMonitor);
        _oRemoteJobSendThread.start();
        _oRemoteMgrThread = new MesosRemoteWbManagerThread(this,_oRemoteJobSendThread,_oCountMonitor);
        
        if (_oRemoteWbManagerStatusMap == null)
            _oRemoteWbManagerStatusMap = Collections.synchronizedMap(new HashMap<String,RemoteWbManagerStatus>());
        
        // The Mesos entry is marked responding right away instead of waiting for a status check.
        RemoteWbManagerStatus status = new
            RemoteWbManagerStatus(MESOS_AGENT_NAME,null,10000000,true,true);
        status.setNodeResponding(true);
        _oRemoteWbManagerStatusMap.put(MESOS_AGENT_NAME, status);
        
    }

    
    /**
     * remove the Mesos agent from this partition's list of nodes
     * 
     */
    public synchronized void deleteMesos() {
        if (_bMesosEnabled == false) return;
        if (_oRemoteMgrThread != null) _oRemoteMgrThread.shutdownThread();
        if (_oRemoteJobSendThread != null) _oRemoteJobSendThread.shutdownThread();
        _oRemoteMgrThread = null;
        _oRemoteJobSendThread = null;
        if (_oRemoteWbManagerStatusMap == null || (_oRemoteWbManagerStatusMap.size() == 0)) return;
        _oRemoteWbManagerStatusMap.remove(MESOS_AGENT_NAME);
        recalacMaxEffPoolSize();        
    }

    
    /**
     * add a Node to the partition
     * @param name String Specific name of the node
     * @param hostname String host name of the node
     * @param maxSize int MAX size allowed
     * @param activeAgent boolean active agent
     * @param activeAgentPartitionRel boolean active agent for this partition
     */
    public synchronized void addNode(String name, String hostname, int maxSize, boolean activeAgent, boolean activeAgentPartitionRel) {
        // Plain nodes and the Mesos agent are kept apart. Node methods do nothing while Mesos is
        // enabled, and the Mesos methods do nothing while it is not.
        if (_bMesosEnabled == true) return;
        if (_oRemoteMgrThread == null)
        {
            _oRemoteJobSendThread = new RemoteJobSendThread(this,_oCountMonitor);
            _oRemoteJobSendThread.start();
            _oRemoteMgrThread = new RemoteWbManagerThread(this,_oRemoteJobSendThread,_oCountMonitor);
            _oRemoteMgrThread.start();
        }
        
        if (_oRemoteWbManagerStatusMap == null)
            _oRemoteWbManagerStatusMap = Collections.synchronizedMap(new HashMap<String,RemoteWbManagerStatus>());
        
        RemoteWbManagerStatus status = new
            RemoteWbManagerStatus(name,hostname,maxSize,activeAgent,activeAgentPartitionRel);
        // A node with the same name replaces its previous status. Only this node's host is
        // checked, while addNodes checks all of them.
        _oRemoteWbManagerStatusMap.put(name, status);
        _oRemoteMgrThread.checkStatus(hostname);

    }
    
    public void checkNodeServerStatus() {
        if (_oRemoteMgrThread != null) _oRemoteMgrThread.checkStatus();
    }
    
    /**
     * add Nodes to the partition
     */
    public synchronized void addNodes
    ( String names[] , String hostnames[] ,
      int maxSizes[], boolean activeAgents[], boolean activePartitionRels[]) {
        if (_bMesosEnabled == true) return;
        if (_oRemoteMgrThread == null)
        {
            _oRemoteJobSendThread = new RemoteJobSendThread(this,_oCountMonitor);
            _oRemoteJobSendThread.start();
            _oRemoteMgrThread = new RemoteWbManagerThread(this,_oRemoteJobSendThread,_oCountMonitor);
            _oRemoteMgrThread.start();
        }
        
        if (_oRemoteWbManagerStatusMap == null)
            _oRemoteWbManagerStatusMap = Collections.synchronizedMap(new HashMap<String,RemoteWbManagerStatus>());
        
        RemoteWbManagerStatus status = null;
        // All arrays are indexed in step by position in names, so each must be at least as long as
        // names.
        for (int i = 0; i < names.length; i++ ) {
            status = new
                RemoteWbManagerStatus(names[i],hostnames[i],maxSizes[i],activeAgents[i],activePartitionRels[i]);
            _oRemoteWbManagerStatusMap.put(names[i], status);
        }

        _oRemoteMgrThread.checkStatus();
        
    }
    
    
    /**
     * delete Nodes from the partition
     * @param names Nodes to delete
     */
    public synchronized void deleteNodes ( String names [] ) {
        if (_oRemoteMgrThread == null) return;
        if (_oRemoteWbManagerStatusMap == null || (_oRemoteWbManagerStatusMap.size() == 0)) return;
        
        RemoteWbManagerStatus status = null;
        
        boolean runningDeleted = false;
        // Both branches remove the node. The effective size is only recalculated if a node that
        // counted as available went away, because unavailable nodes add no capacity. Unknown names
        // are skipped.
        for (int i = 0; i < names.length; i++ ) {
            status = _oRemoteWbManagerStatusMap.get(names[i]);  
            if (status != null) {
                if (status.isAvailable() == false) {
                    _oRemoteWbManagerStatusMap.remove(names[i]);
                } else {
                    _oRemoteWbManagerStatusMap.remove(names[i]);
                    runningDeleted = true;
                }                
            }
            
        }
        
        if (runningDeleted == true) recalacMaxEffPoolSize();
        
    }
    
    /**
     * Change the state of a Node - 
     * @param name String Name of node to change state of
     * @param active boolean true to make the node active - false to make it inactive
     * @param agentPartitionRel int 1 to change the agent state, otherwise the partition related state
     */
    public synchronized void changeNodeState ( String name , boolean active, int agentPartitionRel ) {
        if (_oRemoteMgrThread == null) return;
        if (_oRemoteWbManagerStatusMap == null || (_oRemoteWbManagerStatusMap.size() == 0)) return;
        RemoteWbManagerStatus status = _oRemoteWbManagerStatusMap.get(name);
        Debug.print_3("changeNodeState(): nodename="+name,this);
        if (status == null) return;
         
        Debug.print_3("changeNodeState(): prevAvailable="+status.isAvailable(),this);
        Debug.print_3("changeNodeState(): bActive="+active,this);
        // The effective size is recalculated only when the node's availability actually flips.
        // Changing one flag while the other keeps the node unavailable costs nothing.
        boolean prevAvailable = status.isAvailable();
        if (agentPartitionRel == 1) {
            status.setActiveAgent(active);
        } else {
            status.setActiveAgentPartitionRel(active);            
        }
        boolean nowAvailable = status.isAvailable();       

        if (nowAvailable && !prevAvailable) {
            Debug.print_3("changeNodeState(): recacl1",this);
            recalacMaxEffPoolSize();
        } else if (!nowAvailable && prevAvailable) {
            Debug.print_3("changeNodeState(): recacl2",this);
            recalacMaxEffPoolSize();
        } else {
            Debug.print_3("changeNodeState(): no recalc",this);
        }
    }
    
    /**
     * Change the MaxSize of a Node
     * @param name String Name of node to change maxSize for
     * @param maxSize int new max size
     */
    public synchronized void changeNodeMaxSize ( String name , int maxSize ) {
        if (_oRemoteMgrThread == null) return;
        if (_oRemoteWbManagerStatusMap == null || (_oRemoteWbManagerStatusMap.size() == 0)) return;
        RemoteWbManagerStatus status = _oRemoteWbManagerStatusMap.get(name);
        if (status == null) return;
        status.setMaxSize(maxSize);
        // An unavailable node's new maximum is stored but only takes effect when the node becomes
        // available again.
        if (status.isAvailable() == false) {
            // doesn't affect our working pool size
            return;
        }
        recalacMaxEffPoolSize();
    }
    
    public List<AgentInfo> getNodeAgentInfo()
    {
        List<AgentInfo> oList = new ArrayList<AgentInfo>();
        if (_oRemoteMgrThread == null) return oList;
        if (_oRemoteWbManagerStatusMap == null) return oList;
        
        // The values are copied first so that the loop does not iterate the synchronized map while
        // other threads add or remove nodes.
        List<RemoteWbManagerStatus> oLocalList = new ArrayList<RemoteWbManagerStatus>(_oRemoteWbManagerStatusMap.values());
        RemoteWbManagerStatus status = null;
        AgentInfo info = null;
        for (Iterator<RemoteWbManagerStatus> it=oLocalList.iterator(); it.hasNext(); ) {
            status = it.next();
            info = new AgentInfo(-1,getResourceGroup(),status.getMaxSize(),status.getCurrentSize(),!status.isActiveAgentPartitionRel());
            info.setResponding(status.isNodeResponding());
            info.setHostname(status.getNodeHostname());
            info.setActiveAgent(status.isActiveAgent());
            info.setFrozenAgentPartitionRel(!status.isActiveAgentPartitionRel());
            info.setPartitionName(getName());
            oList.add(info);
        }
        // The local agent is reported with id -77 and placed first in the list. Its hostname shows
        // whether this server is the primary or a secondary scheduler.
        info = new AgentInfo(-77,getResourceGroup(),getMaxLocalSizeNonCalc(),_oCountMonitor.getLocalUsed(),false);
        String local = "(primary)";
        if (!ResourceFactory.getInstance().isClientOnPrimarySchedServer()) {
            local = "(secondary)";
        }
        info.setHostname(local);
        info.setPartitionName(_stGrpName);
        info.setResponding(true);
        info.setActiveAgent(!isFrozenLocal());
        info.setFrozenAgentPartitionRel(isFrozenLocal());
        
        oList.add(0,info);
        return oList;
    }
    
 
    /**
     * receive info about how many jobs a Node is currently running
     * @param name String name of Node
     * @param currentSize int number of jobs currently running
     */
    public synchronized void remoteJobCompleted(long wbId, String name, int currentSize, int maxSize, 
        int logicalFrozenFlag,
        long senderTime, long senderSeqNum, int activeAgentFlag) {
        Debug.print_2("remoteJobCompleted(): enter: iRunSize="+currentSize,this);
        if (_oRemoteMgrThread == null) return;
        if (_oRemoteWbManagerStatusMap == null || (_oRemoteWbManagerStatusMap.size() == 0)) return;
        RemoteWbManagerStatus status = _oRemoteWbManagerStatusMap.get(name);
        if (status == null) return;
        
        // Messages older than the last one taken from this node, by sender time and sequence
        // number, are dropped. A late reply therefore cannot overwrite newer counts.
        if (!status.isMostRecentMsg(senderTime,senderSeqNum)) {
            return;
        }
        
        status.setCurrentSize(currentSize);
        status.setMaxSize(maxSize);
        status.updateLatestMsg(senderTime,senderSeqNum);
        status.setNodeResponding(true);
        // Flag value 1 sets the state to true and any other value clears it. The same holds for
        // logicalFrozenFlag below, which drives the active-partition-relation state.
        if (activeAgentFlag == 1) {
            status.setActiveAgent(true);            
        } else {
            status.setActiveAgent(false);            
        }
      
        if (logicalFrozenFlag == 1) {
            status.setActiveAgentPartitionRel(true);            
        } else { 
            status.setActiveAgentPartitionRel(false);            
        }
        Debug.print_2("remoteJobCompleted(): iRunSize="+currentSize,this);
        recalacOverallPoolSize();
    }
    
    /**
    * when a job is sucessfully scheduled it is
    * put into a local hash map. (Mainly used/called by the ThreadCounter)
    * @param state WbState
    */
    void addWb(WbState state){
        Debug.print_2("WbManager.addWb: enter run id: " + state.getRunId(), this);
        state.setPartitionRunningDate(new Date());
        _hmWbState.put(new Long(state.getRunId()), state);
        Debug.print_2("WbManager.addWb: exit run id: " + state.getRunId(), this);
    }
    
    /**
      * when a job is completed it is taken out of the local hashmap.
      * (Mainly used/called by the ThreadCounter)
      * 
      */
    void removeWb(long runId){
        Debug.print_2("WbManager.removeWb: enter rund id: " + runId, this);
        // An unknown run id hands null to the hook. The sender thread is triggered because a slot
        // was freed.
        removeRemoteNodeJobToAgent(_hmWbState.remove(new Long(runId)));
        
        if (_oRemoteJobSendThread != null) _oRemoteJobSendThread.trigger();
        Debug.print_2("WbManager.removeWb: exit run id: " + runId, this);
    }
    
    /**
     * This is a hook with no effect here. A subclass may override it to release the agent slot for
     * a removed job, and it must accept null.
     */
    protected void removeRemoteNodeJobToAgent(WbState state) {
        return;
    }
    
    /**
     * Both getters return copies, so callers can iterate them without holding the map lock.
     */
    public Set<WbState> getWbStateSet(){
        Set<WbState> returnSet = null;
		Collection<WbState> values = null;
		values = _hmWbState.values();
        returnSet = new HashSet<WbState>(values);
        return returnSet;
    }

    public Map<Long,WbState> getWbStateMap(){
        return new HashMap<Long,WbState>(_hmWbState);
     }
    
    /**
     * returns info about all jobs held in the local job map
     * 
     * @return List<WbStateInfo>
     */
    public List<WbStateInfo> getWbStateInfoList(){
        return getWbStateInfoListInternal(new ArrayList<WbState>(_hmWbState.values()));
    }
    
    protected List<WbStateInfo> getWbStateInfoListInternal(Collection<WbState> oCollection){
        List<WbStateInfo> oList = null;
        WbStateInfo info = null;
        WbState state = null;
        oList = new ArrayList<WbStateInfo>(oCollection.size());
        for (Iterator<WbState> it=oCollection.iterator(); it.hasNext(); ) {
            state = it.next();
            info = new WbStateInfo
                (state.getName(),_iWbGrpId,state.getId(),state.getRunId(),state.getPartitionRunningDate(),
                 state.getWbThread().isMarkedForDeath(),state.getWbThread().getKillUsername(),state.getWbThread().getKillTime(),
                 state.getWbThread().isExternalJVMImpl());
            info.setAgentId(state.getNodeID());
            info.setNodeHostname(state.getNodeName());
            oList.add(info);
        }
        return oList;
    }
    
    
    /**
    * method to freeze the local part of the Partition and recalculate
    * the effective pool size.
    * 
    */
   public void freezeLocal() {
       // This freezes only the local agent's share of the capacity. The queue keeps feeding remote
       // nodes, unlike freeze().
       Debug.print_1("freezeLocal(): enter",this);
       _bFrozenLocal  = true;
       recalacMaxEffPoolSize();
   }
    
    /**
   * Restart the local part of this Partition by unfreezing it.
   */
   public void thawLocal() {
       Debug.print_1("thawLocal(): enter",this);
       _bFrozenLocal = false;
       recalacMaxEffPoolSize();
   }
 
   public boolean isFrozenLocal() {
       return _bFrozenLocal;
   }
   
    /**
    * method to freeze the Partition. This freezes the Queue
    * associated with this Partition.
    * 
    */
    public void freeze() {
        // This freezes the queue itself, so no job is taken for any agent.
        _bFrozen  = true;
        _oMiniQueue.freeze();
    }
    
    /**
    * Restart this Partition by unfreezing the Group.
    */
    public void thaw() {
        _bFrozen = false;
        _oMiniQueue.thaw();

    }
    
    /**
    * returns true if Partition is frozen
    * @return boolean true if the Partition is frozen
    */
    public boolean isFrozen() { return _bFrozen; }
    
    public boolean isQueueAllowedToRun() { return _oMiniQueue.isAllowedToRun(); }
    
    public long getResourceGroup() { return _iWbGrpId; }
    public String getName() { return _stGrpName; }
    
    // Wrapper Methods
    public RawRunThread incPoolSize(WbState state,DbConnection con)
        throws NoCapacityException, SQLException { 
        return _oCountMonitor.incPoolSize(state,con);
    }
    public synchronized int getAvailableSize() { return _oCountMonitor.getAvailableSize();}   
    public int getUsedPoolSize() { return _oCountMonitor.getUsedPoolSize(); }
    public int getMaxEffPoolSize() { return _oCountMonitor.getMaxEffPoolSize(); }
    public int getMaxPossiblePoolSize() { return _oCountMonitor.getMaxPossiblePartitionSize(); }
    
    private synchronized void setMaxPossiblePoolSize(int newMaxSize) { 
        // When the limit rises, the effective size is recalculated and may grow. When it falls,
        // the effective size is cut only if it is above the new limit. An equal value changes
        // nothing.
        if (newMaxSize > _oCountMonitor.getMaxPossiblePartitionSize() ) {
            // if there is a raise in size, we may need more threads to service it
            // as we are not making the partition smaller, it may
            // be that the partition size is bigger than the MaxPossibleSize
            // in this case, we dont make the Partition smaller as this can
            // kill running jobs (if partition is at 100 scale up to 105
            // when configured to only go to 100 - do nothing for safelty sake)
            _oCountMonitor.setMaxPossiblePartitionSize(newMaxSize);
            recalacMaxEffPoolSize();     
            return;
        }  
        if (newMaxSize < _oCountMonitor.getMaxPossiblePartitionSize() ) {
            // if the max size of the partition is set smaller than running - bring partition size down
            // to be the new MaxPossibleSize                
            _oCountMonitor.setMaxPossiblePartitionSize(newMaxSize);
            if (newMaxSize < _oCountMonitor.getMaxEffPoolSize() ) {                
                _oCountMonitor.setMaxPoolSize(newMaxSize);
            }
            return;
        }
    }


    
    public synchronized void setMaxLocalPoolSize(int newPartitionSize, int newLocalSize) {
        // NOTE: you must set MaxLocalPoolSize so the setMaxPoolSize(max(totalasize  of all agents, newMaxSize)
        int currMaxEffSize = _oCountMonitor.getMaxEffPoolSize();
        int agentSize = 0;
        // If the local size is unchanged, only the partition total is applied. The equality test
        // compares against the configured value, not the calculated one.
        if (newLocalSize == _oCountMonitor.getMaxLocalSizeNonCalc()) {
            // local not changed at all - only partition total
            
            setMaxPossiblePoolSize(newPartitionSize);                
            
            return;
        } else {
            // local is changing
            _oCountMonitor.setMaxLocalSize(newLocalSize);
        }              
        // The value is re-read because the calculated local size can differ from the one just
        // configured.
        newLocalSize = _oCountMonitor.getMaxLocalSize();
        
        // new local Size
        int newPoolSize = newLocalSize + getRespondingNodeSize();
           
        if ( newPoolSize > newPartitionSize ) {
            newPoolSize = newPartitionSize;
        }

        if (newLocalSize > newPoolSize) {
            // local "in-house" agent handle the full size requested
            newPoolSize = newLocalSize;
        }
        
        // reset main partition size 
        _oCountMonitor.setMaxPossiblePartitionSize(newPartitionSize);
        _oCountMonitor.setMaxPoolSize(newPoolSize);
        // The manager thread is interrupted only when the pool grows, so that it stops waiting and
        // fills the new slots.
        if (newPoolSize > currMaxEffSize) {
            // any extra "slots" added
            // may not have changed but fact is we may be above
            // the queue listeing size - so need to adjust (ie, reduce down to newSize)
            _oThread.interrupt();
        } 
        
        return;
    }
    
    int getRespondingNodeSize()
    {
        int nodeDetails[] = getRespondingNodeDetails();
        return nodeDetails[0];
    }
    
    /*
     * returns size(w3), current(w3)
     */
    int[] getRespondingNodeDetails()
    {
        int nodeDetails[] = new int[2];
        if (_oRemoteMgrThread == null) { 
            nodeDetails[0] = 0;
            nodeDetails[1] = 0;
            return nodeDetails;
        }
        if (_oRemoteWbManagerStatusMap == null || (_oRemoteWbManagerStatusMap.size() == 0)) {
            nodeDetails[0] = 0;
            nodeDetails[1] = 0;
            return nodeDetails;
        }
        int agentSize = 0;
        int currentSize = 0;
    
        
        Collection<RemoteWbManagerStatus> oCollectStatus = getRemoteWbManagerStatusMap().values();
        RemoteWbManagerStatus status = null;
        for (Iterator<RemoteWbManagerStatus> it=oCollectStatus.iterator();it.hasNext(); ) {
            status = it.next();
            
            if (status.isNodeResponding() == false) continue;
            if (status.isActiveMaster())
                agentSize += status.getMaxSize();
            currentSize += status.getCurrentSize();
        }
        nodeDetails[0] = agentSize;
        nodeDetails[1] = currentSize;
        return nodeDetails;
    }
    
    /**
     * Calculate the effective running size threads that are allocated - applies to
     * when max size is changed if "local agent" or a peer partition changes the max 
     * size.
     */
    synchronized void recalacMaxEffPoolSize() {      
        
        // The sender thread and the manager thread are only woken when the ThreadCounter reports
        // that the size actually changed. This avoids spurious interrupts of the queue wait.
        if (_oCountMonitor.recalcMaxEffPoolSize() == true) {
            if (_oRemoteJobSendThread != null) _oRemoteJobSendThread.trigger();
            _oThread.interrupt();
            return;
        }
    }
 
    /**
     * This is the same wake-up rule as recalacMaxEffPoolSize, used after the counts reported by a
     * node change.
     */
    synchronized void recalacOverallPoolSize() {
        
        if (_oCountMonitor.recalcOverallPoolSize() == true) {
            if (_oRemoteJobSendThread != null) _oRemoteJobSendThread.trigger();
            _oThread.interrupt();
            return;
        }
    }
  
    
    /**
    * When an job is available to be run, it is taken out of the Queue for
    * this Partition. An Wb State is created for this job and the thread
    * satrted.
    */
    protected WbState pop(){
        WbState wbState = null;  
    
        int failCount = 0;
        boolean loggedError = false;
        _bErrorState = false;
        
        // Each pass either returns a state (or null when the queue yields none), or counts a
        // failure and loops. failCount goes back to zero only on success, so a run of failures
        // keeps counting.
        while (true) {
            try {
                // This is cleared on every pass so that the error handlers below only release a
                // pool slot for a state taken in this same attempt.
                wbState = null;
                if (failCount > 0) {
                    if (_bExit == true) break;
                    // oh well just go back to the wait and retry
                    if (failCount > MAX_REPEATING_ERRORS) {
                        // we are likely in some infinite loop
                        if (loggedError == false) {
                            SysLog.getInstance().logWarn(
                                "Maximum repeating error threashold hit when Partition "+
                                "trying to get jobs");
                            loggedError = true;
                        }
                        // wait() releases this monitor while paused. _bErrorState stays true for
                        // the whole pause, so pushJobDirectly turns away direct pushes until the
                        // wait ends.
                        synchronized (this) {
                            _bErrorState = true;
                            wait(REPEATING_ERROR_WAIT);
                            _bErrorState = false;
                        }
                    }
                     // Every retry blocks until the writer connection is valid again before it
                     // touches the queue.
                     _oDbWrapEnter.waitTillValidCon();
                    Debug.print_1("pop: OK, got a valid DB connection",this);
                }
                
                wbState = _oMiniQueue.pop(_oDbWrapEnter.getCurrentCon());
                
                if (wbState == null) {
                    Debug.print_1("pop: OK, WB=null taken out of Queue " +
                    "and launched!", this); 
                } else {
                    // The stored job state is moved only after the queue handed back a state. A
                    // failure here lands in the handlers below, which release the slot the pop
                    // took.
                    BlobUtil.moveJobRunWbState(wbState.getRunId());
                    Debug.print_1("pop: OK, WB taken out of Queue and launched!", this);
                }
                
                failCount= 0;
                return wbState;
            } catch (NoCapacityException e) {
                // No capacity ends this call with null. execute() then loops back to its pool size
                // check rather than retrying the queue here.
                break;
            } catch (java.sql.SQLException e) {
                failCount++;
                SysLog.getInstance().logError("Partition Database failure when getting " +
                "Job from Queue - will retry", e);
                try {        
                        
                    // Only a state that already got a thread has a slot to give back. A failure
                    // inside this clean-up is logged and swallowed so the loop keeps going.
                    if (wbState != null && wbState.getWbThread() != null) {
                        JobJumpStarter jj = wbState.getWbThread();                    
                        _oCountMonitor.decPoolSize
                            (jj, wbState, 3, 4,e.toString(), null,"");
                    }
                } catch (InternalJobFailureException e1) {
                    SysLog.getInstance().logError("Shutdown requested " +
                    "but still getting errors - Job must terminate",e1);
                } catch (Throwable e1) {
                    // this makes sure some more work still gets done
                    // as at leat it is not just in infinite loop
                    SysLog.getInstance().logError("Partition error handling failure");
                }
                // we are in trouble here and just catch and go loop again
            } catch (Throwable t) {
                failCount++;
                SysLog.getInstance().logError("Partition failed to get Job from Queue - will retry", t);
                try {        
                    if (wbState != null && wbState.getWbThread() != null) {
                        JobJumpStarter jj = wbState.getWbThread();    
                        _oCountMonitor.decPoolSize
                            (jj, wbState, 3, 4,t.toString());
                    }
                } catch (InternalJobFailureException e1) {
                    SysLog.getInstance().logError("Shutdown requested, but getting error not allowing us to gracefully terminate",e1);
                } catch (Throwable e1) {
                    // this makes sure some more work still gets done
                    // as at leat it is not just in infinite loop
                    SysLog.getInstance().logError("Partition error handling failure",e1);
                }
            }
        }
        return null;
    }
    
    /**
     * This must run before start(), because the ThreadCounter created in init() is used by run(),
     * by the node methods and by the size getters.
     */
    void setup() {
        init(_iInitialEffMaxSize,_iInitLocalSize,_iInitMaxPossibleSize);
    }
    
   /**
   * This is where the job Partition starts of. Once it starts, it will
   * take jobs out of the Queue and run them and will not exit unless
   * explicity told too.
   */
    public void run(){
        execute();
        // Once the loop ends, the pool size is checked for zero before the counter is closed.
        _oCountMonitor.isPoolSizeZero();
        _oCountMonitor.close();
    }

   /**
    *Run this Job Partition to close - if any jobs on the Partition still running, they may not
    * terminate nicely.
    */
    public void close() {
        // The exit flag is set before the interrupt so that the manager thread, once woken, sees
        // it and leaves execute().
        _bExit = true;
        _oMiniQueue.close();
        _oCountMonitor.close();
        if (_oRemoteMgrThread != null) _oRemoteMgrThread.shutdownThread();
        if (_oRemoteJobSendThread != null) _oRemoteJobSendThread.shutdownThread();
        _oThread.interrupt();
    }

   
   /**
   * Waits on the queue (indefinately) for jobs to be "popped" out
   * and run. It will not return until the Partition is explicity closed.
   */
    protected void execute() {
        
        WbState wbState = null;
        
        // The exit flag is checked again after each blocking step, because close() interrupts the
        // thread and sets the flag.
        while (_bExit == false) {
       	
            _oCountMonitor.isMaxPoolSize();
            if (_bExit == true) break;
       	    
            wbState = null;
            wbState = pop();
            
            if (_bExit == true) break;
            
            // A null state means nothing could be taken this round, so the loop goes back to the
            // pool size check.
            if (wbState == null) {
                continue;
            }
            JobJumpStarter wbThread = wbState.getWbThread();
            if (wbThread != null) {
                wbThread.getRawRunThread().go();
            }
        }
    }

   /**
   * This intializes the class and starts running this Job Partition.
   */
    public void start(SimpleQueueInf queue) {
        // The queue must be set before freeze() is called, since freeze() freezes it.
        _oMiniQueue = queue;
        if (_bFrozen) {
            // initially frozen - means not to take in anything
            freeze();
        }
        
        _oThread = new Thread(this,"WbManager_" + _iWbGrpId);
        _oThread.start();
    }
    
   /** 
    *This initialize the max.
   */
    protected void init(int initialEffectiveMaxSize, 
         int mainMaxSize, int possibleMaxSize) {
        _oCountMonitor = new ThreadCounter(this,initialEffectiveMaxSize,
            mainMaxSize,possibleMaxSize,_bFrozenLocal);      
    }

    

    /* attempts to launch a job to this partition thread
     * 
     * will fail if the partition is at its max pool size
     */
    public synchronized boolean pushJobDirectly(DbConnection con,
        WbState wbState , boolean externalCommit) 
        throws java.sql.SQLException, java.io.IOException {
        // The caller must hold no lock that the manager thread needs, because this method takes
        // the manager monitor and then the ThreadCounter monitor. The capacity check and the
        // increment happen under both locks, so no other push or pop can take the slot in between.
        Debug.print_3("pushJobDirectly: enter",this);
        synchronized (_oCountMonitor) {
            // A frozen partition, a full pool or the repeating-error back-off in pop() all refuse
            // the job. The caller then gets false and keeps the job.
            if (getAvailableSize() <= 0 ||
                isFrozen() || isErrorState()) {
                Debug.print_3("pushJobDirectly: exit false",this);
                return false;
            }
            RawRunThread rText = null;
            try {        
                rText = _oCountMonitor.incPoolSize(wbState,null);            
            } catch (NoCapacityException e) {
                // should not happen, we checked availablesize
                return false;
            }

            // The node id is set only when a local run thread was returned. In that case -1 marks
            // the primary scheduler server and -2 marks a secondary one.
            if (rText != null) {
                if (ResourceFactory.getInstance().isClientOnPrimarySchedServer()) {
                    wbState.setNodeID(-1L);
                } else {
                    wbState.setNodeID(-2L);
                }
            }               
            // The status row and the stored state are written before the commit, and the thread is
            // started only after it. This way a job started here already has its committed record,
            // unless the caller does the commit.
            _oStatusTable.scheduledDirectToJP(wbState,con);
            BlobUtil.writeJobRunWbState(wbState);                
            
            if (externalCommit == false)
                con.getJdbcConnection().commit();
            if (rText != null) rText.go();
            // Filling the last slot wakes the manager thread so that it re-evaluates the pool size
            // instead of waiting on the queue.
            if (getAvailableSize() == 0) _oThread.interrupt();            
            Debug.print_3("pushJobDirectly: exit true",this);
            return true;
        } 
    }
    public synchronized boolean isErrorState() { return _bErrorState; }

    public JobJumpStarter createWbThread(WbState wbState) {
        JobJumpStarter jumpStarter = null;
        if (wbState.isExternalJVM()) {
            jumpStarter = new JobVMThread(this,_oCountMonitor);           
        } else {
            jumpStarter = new WbThread(this,_oCountMonitor);
        }
        return jumpStarter;
    }
    
    ThreadGroup createNewThreadGroup() {
        return new JobThreadGroup("JS_Main"); 
    }

    public void presentOfferToQueue(RawResourceOffered offer) {
        _oMiniQueue.presentMesosOffer(offer);
    }

    public void remoteMesosReplyUpdate(WbState wbState) { 
        if (_oRemoteMgrThread == null) return;
        if (_oRemoteWbManagerStatusMap == null || (_oRemoteWbManagerStatusMap.size() == 0)) return;
        RemoteWbManagerStatus status = _oRemoteWbManagerStatusMap.get(MESOS_AGENT_NAME);
        synchronized (this) {
            // A Mesos reply frees one slot, and the count never goes below zero.
            int currentPoolSize = status.getCurrentSize()-1;
            if (currentPoolSize < 0) currentPoolSize = 0;
            status.setCurrentSize(currentPoolSize);
            recalacOverallPoolSize();
        }     
    }
    
    public int getMesosPossibleCapacityAvail()
    {
        return _oCountMonitor.getMesosPossibleCapaciltyAvail();
    }
    
}
