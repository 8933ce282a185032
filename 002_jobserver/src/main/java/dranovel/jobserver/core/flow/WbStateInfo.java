/*
 * Holds the serializable runtime settings of one wb instance: its job name, group, job and run
 * ids, start time, whether it runs in an external JVM, any pending kill request, and where it is
 * placed (agent id, node hostname and Mesos executor type and task id). The class only stores
 * values and does no checks. Each field is read and written through its own getter and setter, and
 * one constructor fills most of them in a single call.
 */
package dranovel.jobserver.core.flow;

import java.io.Serializable;
import java.util.Date;

// An instance of this class holds the key settings a wb instance
// needs for its runtime environment, such as its ids, start time
// and any pending kill request.

public class WbStateInfo implements Serializable {
		
   // --------------------------------------------
   // --- 1. Declarations
   // --------------------------------------------
   
   private String _stJobName = null; 
   /**
    * The group, job and run ids stay at -1 when the no-argument constructor is used and no setter
    * has been called.
    */
   private long _lGrpId = -1; 
   private long _lJobId = -1; 
   private long _lRunId = -1; 
   private Date _dtStart = null;	
   private boolean _bIsExtJVM = false;
   /**
    * The kill flag, the kill username and the kill request time together record a kill request,
    * but each has its own setter, so nothing keeps them consistent with each other.
    */
   private boolean _bKilled = false;
   private String _stKillUsername = null;
   private Date _dtKillRequested = null;
   /**
    * The unset marker here is -9 rather than the -1 used for the other ids, so any test for "not
    * set" must compare with -9.
    */
   private long _lAgentId = -9;   // equivalent to 'not set'
   private String _stNodeHostname = null;      // hostname of the node in which wb is running, ex "node.example"
   private int _iMesosExecutorType = 0;
   private String _stMesosTaskID = null;       // mesos task id if currently running on mesos node, otherwise null
     
   // --------------------------------------------
   // --- 2. Constructors
   // --------------------------------------------
   
   public WbStateInfo() {
   }

   /**
    * Sets the job name, the ids, the start date, the kill fields and the external JVM flag; the
    * agent id, node hostname and both Mesos fields keep their defaults (-9, null, 0, null) until
    * their setters are called.
    */
   public WbStateInfo(String pstJobName,long plGrpId,long plJobId,long plRunId,Date pdtStart,boolean pbKilled,String pstKillUsername,Date pdtKillRequested,boolean pbIsExtJVM) {
      _stJobName = pstJobName;
      _lGrpId = plGrpId;
      _lJobId = plJobId;
      _lRunId = plRunId;
      _dtStart = pdtStart;	
      _bIsExtJVM = pbIsExtJVM;
      _bKilled = pbKilled;
      _stKillUsername = pstKillUsername;
      _dtKillRequested = pdtKillRequested;
   }

   // --------------------------------------------
   // --- 3. Implementation Methods
   // --------------------------------------------

   public long getGrpId() { return _lGrpId; }
   public void setGrpId(long plId) { _lGrpId = plId; } 
   public Date getStartDate() { return _dtStart; }
   public void setStartDate(Date pdt) { _dtStart = pdt; }

	public String getJobName() { return _stJobName; }
	public void setJobName(String pstName) { _stJobName = pstName; }
	public long getJobId() { return _lJobId; }
	public void setJobId(long plId) { _lJobId = plId; }
	public long getRunId() { return _lRunId; }
	public void setRunId(long plId) { _lRunId = plId; }
   
   public boolean isExtJVM() { return _bIsExtJVM; }
   public void setExtJVM(boolean pbIsExtJVM) { _bIsExtJVM = pbIsExtJVM; }

   /**
    * Reports only the kill flag; it does not look at the kill username or the kill time.
    */
   public boolean isMarkedForDeath() { return _bKilled; }
   public void setMarkedForDeath(boolean pbKilled) { _bKilled = pbKilled; }
   public String getKillUsername() { return _stKillUsername; }
   public void setKillUsername(String pstUsername) { _stKillUsername = pstUsername; }
   public Date getKillTime() { return _dtKillRequested; }
   public void setKillTime(Date dtKillRequested) { _dtKillRequested = dtKillRequested; }

   public String getNodeHostname() { return _stNodeHostname; }
   public void setNodeHostname(String pstNodeHostname) { _stNodeHostname = pstNodeHostname; }

   public long getAgentId() { return _lAgentId; }
   public void setAgentId(long plId) { _lAgentId = plId; }

   public int getMesosExecutorType() { return _iMesosExecutorType; }
   /**
    * Unlike the other setters, this one returns the value it stored, so a caller can set it and
    * use it in one expression.
    */
   public int setMesosExecutorType(int piMesosExecutorType) { _iMesosExecutorType = piMesosExecutorType; return piMesosExecutorType; }
   public String getMesosTaskID() { return _stMesosTaskID; }
   public void setMesosTaskID(String pstMesosTaskID) { _stMesosTaskID = pstMesosTaskID; }

}
