/*
 * Routes Mesos callbacks to the WbState of the task they concern, using three maps from slave,
 * executor and task id to WbState; setupForReplyFromMesos fills these maps. Callbacks for ids not
 * in the maps are ignored. For a lost slave, a lost executor or a terminal task state, the
 * mappings are dropped, the change is written to the status tables through the shared writer
 * connection, and the WbManager for the state's resource group is told. A running update is only
 * written, not relayed.
 */
package dranovel.jobserver.mesos;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.apache.mesos.Protos;

import dranovel.common.db.DbWrapper;
import dranovel.jobserver.core.flow.OpStatusTable;
import dranovel.jobserver.core.flow.SharedDbCon;
import dranovel.jobserver.core.flow.StatusTable;
import dranovel.jobserver.core.flow.WbManager;
import dranovel.jobserver.core.flow.WbMaster;
import dranovel.jobserver.core.flow.WbState;
import dranovel.jobserver.core.log.StartupLog;
import dranovel.jobserver.core.log.SysLog;

/**
 * Singleton
 */


public class MesosReplyRouter {
    /**
     * Created lazily by getInstance on its first call.
     */
    private static MesosReplyRouter _oSelf = null;

    // Each Map object must be mutex protected
    private Map<String,WbState> _oSlaveIDMap = new HashMap<>();
    /**
     * The executor and task maps each hold one entry per id; registering the same id again
     * replaces the earlier entry.
     */
    private Map<String,WbState> _oExecutorIDMap = new HashMap<>();
    private Map<String,WbState> _oTaskIDMap = new HashMap<>();
    
    /**
     * Writer connection from SharedDbCon, taken once at construction and used by every status
     * write below.
     */
    private DbWrapper _oDbWrapMesosUpdates = null;



    /**
     * Creates the instance on the first call, and at that point the constructor fetches the writer
     * from SharedDbCon.
     */
    public static MesosReplyRouter getInstance()  {
        if (_oSelf == null)  {
            _oSelf = new MesosReplyRouter();
        }
        return _oSelf;
    }




    public MesosReplyRouter()  {
        _oDbWrapMesosUpdates = SharedDbCon.getInstance().getDbWrapperWriter();
    }
    
    
    
    /*
     * WbStates Maps
     */
    public synchronized void setupForReplyFromMesos(WbState oWbState)  {
        // Holds one WbState per slave id: a later task on the same slave replaces the earlier
        // entry here.
        _oSlaveIDMap.put(oWbState.getMesosRawResourceOffered().getOffer().getSlaveId().getValue(), oWbState);
        _oExecutorIDMap.put(oWbState.getMesosRawResourceOffered().getExecutorID().getValue(), oWbState);
        _oTaskIDMap.put(oWbState.getMesosRawResourceOffered().getTaskID().getValue(), oWbState);
    }
    
    
    
    /**
     * synchronized, because the maps are shared with the other Mesos update callbacks.
     * 
     *  Critical.
     */
    public synchronized void slaveLostUpdateRelayToWbManager(Protos.SlaveID oSlaveID)  {
        // Only the WbState currently mapped to this slave is told of the loss.
        WbState oWbState = _oSlaveIDMap.get(oSlaveID.getValue());
        long runid = -1;
        
        if (oWbState == null)  {
            return;
        }
        runid = oWbState.getRunId();
        // The mappings are dropped before the relay, so later callbacks for these ids are ignored.
        remove(oWbState);
        // A null status together with a reason makes updateWbState record a termination, and the
        // WbManager is then notified if one is found.
        relayToWbManagerInternal(runid, oWbState, null, "Mesos:Slave_Lost");        
    }
    
    
    
    /**
     * synchronized, because the maps are shared with the other Mesos update callbacks.
     * 
     *  Critical.
     */
    public synchronized void executorLostUpdateRelayToWbManager(Protos.ExecutorID oExecutorID)  {
        // Follows the same sequence as a slave loss, keyed by executor id.
        WbState oWbState = _oExecutorIDMap.get(oExecutorID.getValue());
        long runid = -1;
        
        if (oWbState == null)  {
            return;
        }
        runid = oWbState.getRunId();
        remove(oWbState);
        relayToWbManagerInternal(runid, oWbState, null, "Mesos:Executor_Lost");
    }
    
    
    
    /**
     * synchronized, because the maps are shared with the other Mesos update callbacks.
     * 
     *  Critical.
     */
    public synchronized void statusUpdateRelayToWbManager(Protos.TaskID oTaskID, Protos.TaskStatus oTaskStatus)  {
        WbState oWbState = _oTaskIDMap.get(oTaskID.getValue());
        long runid = -1;
        
        if (oWbState == null)  {
            return;
        }
        runid = oWbState.getRunId();
        // Finished, failed, lost and killed updates drop the mappings before the relay.
        if (oTaskStatus.getState() == Protos.TaskState.TASK_FINISHED || 
                oTaskStatus.getState() == Protos.TaskState.TASK_FAILED || 
                oTaskStatus.getState() == Protos.TaskState.TASK_LOST || 
                oTaskStatus.getState() == Protos.TaskState.TASK_KILLED)  {
            // Running and other non-terminal states keep their mappings, so later updates still
            // find this WbState.
            remove(oWbState);
        }
        relayToWbManagerInternal(runid, oWbState, oTaskStatus, null);
    }

    
    
    /**
     * Writes the status first, even when no WbManager exists for the resource group. It then
     * notifies the WbManager only for losses, which have a null status, or for terminal states;
     * for example, TASK_RUNNING is recorded but not relayed.
     */
    private void relayToWbManagerInternal(long runid, WbState oWbState, Protos.TaskStatus oTaskStatus, String sTerminateReason)  {
        WbManager oWbManager = WbMaster.getInstance().getWbManager(oWbState.getResourceGroup());
        updateWbState(runid, oWbState, oTaskStatus, sTerminateReason);
        
        if (oWbManager == null || oWbState == null)  {
            return;
        }
        
        // A null status means the slave or executor was lost
        if (oTaskStatus == null || oTaskStatus.getState() == Protos.TaskState.TASK_FINISHED || oTaskStatus.getState() == Protos.TaskState.TASK_FAILED || 
                oTaskStatus.getState() == Protos.TaskState.TASK_LOST || oTaskStatus.getState() == Protos.TaskState.TASK_KILLED)  {
            oWbManager.remoteMesosReplyUpdate(oWbState);
        }
    }
    
    
    
    private void remove(WbState oWbState)  {
        // The two-argument remove drops the slave entry only while it still points to this
        // WbState, so a newer task on the same slave keeps its mapping; executor and task entries
        // are removed by key alone.
        _oSlaveIDMap.remove(oWbState.getMesosRawResourceOffered().getOffer().getSlaveId().getValue(), oWbState);
        _oExecutorIDMap.remove(oWbState.getMesosRawResourceOffered().getExecutorID().getValue());
        _oTaskIDMap.remove(oWbState.getMesosRawResourceOffered().getTaskID().getValue());
    }
    
    
    
    /**
     * Writes the Mesos task state change to the status tables.
     */
    private void updateWbState(long runid, WbState oWbState, Protos.TaskStatus oTaskStatus, String sTerminateReason)  {
        // A terminate reason takes precedence over the status; otherwise the task state picks the
        // write, so TASK_LOST, for example, records a termination with the reason Mesos:TASK_LOST.
        // An SQLException is logged here and not thrown, so the caller still notifies the
        // WbManager.
        try {
            if (sTerminateReason != null)  {
                mesosTerminate(runid, sTerminateReason);
            }
            else if (oTaskStatus.getState() == Protos.TaskState.TASK_FAILED || oTaskStatus.getState() == Protos.TaskState.TASK_LOST)  {
                if (oWbState != null)  {
                    oWbState.setMesosCurrentStatus(oTaskStatus);
                }
                // The enum name forms the reason, giving for example Mesos:TASK_FAILED.
                String sFailReason = oTaskStatus.getState().name();
                mesosTerminate(runid, "Mesos:" + sFailReason);
            }
            else if (oTaskStatus.getState() == Protos.TaskState.TASK_FINISHED)  {
                if (oWbState != null)  {
                    oWbState.setMesosCurrentStatus(oTaskStatus);
                }
                mesosFinished(runid);
            }
            else if (oTaskStatus.getState() == Protos.TaskState.TASK_KILLED)  {
                if (oWbState != null)  {
                    oWbState.setMesosCurrentStatus(oTaskStatus);
                }
                mesosKillRunning(runid, oWbState.getId());
            }
            else if (oTaskStatus.getState() == Protos.TaskState.TASK_RUNNING)  {
                if (oWbState != null)  {
                    oWbState.setMesosCurrentStatus(oTaskStatus);
                }
                mesosRunning(runid);
            }
            else if (oTaskStatus.getState() == Protos.TaskState.TASK_STAGING || oTaskStatus.getState() == Protos.TaskState.TASK_STARTING)  {
                // Staging and starting states only log a warning, and nothing is written.
                String sWarn =  "Should not get this Mesos TaskState: " + oTaskStatus.getMessage();
                // SysLog is used once it exists and StartupLog otherwise, the same fallback used
                // by every log call here.
                if (SysLog.getInstance() != null)  {
                    SysLog.getInstance().logWarn(sWarn);
                }
                else {
                    StartupLog.getInstance().logWarn(sWarn);
                }
            }
            else  {
                String sWarn = "Unknown Mesos TaskState: " + oTaskStatus.getMessage();
                if (SysLog.getInstance() != null)  {
                    SysLog.getInstance().logWarn(sWarn);
                }
                else {
                    StartupLog.getInstance().logWarn(sWarn);
                }
            }
        }
        catch (SQLException ex)  {
            // The message shows the status message when there is one, and otherwise the terminate
            // reason.
            String sMesg = "Problem processing Mesos event update for job runid: " + oWbState.getRunId() + " TaskState: " + (oTaskStatus != null ? oTaskStatus.getMessage() : sTerminateReason);
            if (SysLog.getInstance() != null)  {
                SysLog.getInstance().logError(sMesg, ex);
            }
            else {
                StartupLog.getInstance().logError(sMesg, ex);
            }
        }
    }
    
    
    
    /**
     * Each helper builds a new StatusTable and writes on the writer's current connection; any
     * SQLException goes back to updateWbState.
     */
    void mesosRunning(long runId) throws SQLException  {
        StatusTable oStatusTable = new StatusTable();
        oStatusTable.mesosRunning(_oDbWrapMesosUpdates.getCurrentCon(), runId);
    }
    
    
    
    void mesosFinished(long runId) throws SQLException  {
        StatusTable oStatusTable = new StatusTable();
        oStatusTable.jpExiting(runId, _oDbWrapMesosUpdates.getCurrentCon(), 
                2, 1, "", null, "");        
    }
    
    
    
    void mesosTerminate(long runId, String sFailInfo) throws SQLException  {
        StatusTable oStatusTable = new StatusTable();
        oStatusTable.jpExiting(runId, _oDbWrapMesosUpdates.getCurrentCon(), 
                3, 4, sFailInfo, null, "");        
    }
    
    
    
    /**
     * Drops every mapping, so callbacks for tasks registered earlier are ignored afterwards.
     */
    void clearAllWbStates() {
        _oSlaveIDMap.clear();
        _oExecutorIDMap.clear();
        _oTaskIDMap.clear();
    }
    
    

    /**
     * Writes the task exit through OpStatusTable first and then the job exit through StatusTable,
     * both on the same connection.
     */
    private void mesosKillRunning(long runid, long wbstateid) throws SQLException {
        OpStatusTable oOpStatusTable = new OpStatusTable();
        oOpStatusTable.exitTaskBlind(runid, wbstateid, _oDbWrapMesosUpdates.getCurrentCon(), 
                4, 6, null);
        
        StatusTable oStatusTable = new StatusTable();
        oStatusTable.jpExiting(runid, _oDbWrapMesosUpdates.getCurrentCon(), 
                4, 5, null, null, "");
    }    

    

}
