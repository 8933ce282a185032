/*
 * Implements the Mesos Scheduler callbacks for the job server. Offer batches go to the framework
 * manager's offer holder, while status updates, slave losses and executor losses go to
 * MesosReplyRouter; rescinded offers and framework messages are ignored. Registration,
 * reregistration, disconnection and errors update two connection flags, which are read through
 * isConnected and isConnectionFailure. Messages are logged to SysLog once it exists and to
 * StartupLog before that.
 */
package dranovel.jobserver.mesos;

import java.util.List;

import org.apache.mesos.Protos;
import org.apache.mesos.Scheduler;
import org.apache.mesos.SchedulerDriver;

import dranovel.jobserver.core.log.StartupLog;
import dranovel.jobserver.core.log.SysLog;

public class PartitionScheduler implements Scheduler {
    

    /**
     * Set by registered and reregistered, cleared by disconnected.
     */
    private boolean _bConnected = false;
    /**
     * Set only by an error that arrives while not connected; registered clears it, but
     * reregistered does not.
     */
    private boolean _bConnectFailure = false;
    
    public boolean isConnected() {
        return _bConnected;
    }
    
    public boolean isConnectionFailure() {
        return _bConnectFailure;
    }
    
    @Override
    public void registered(SchedulerDriver oSchedulerDriver, Protos.FrameworkID vrFrameworkID, Protos.MasterInfo vrMasterInfo) {
        // A fresh registration clears any earlier connection failure.
        _bConnected = true;
        _bConnectFailure = false;
        if (SysLog.getInstance() == null)  {
            StartupLog.getInstance().logMsg("Mesos Driver registered URL: " + vrMasterInfo.getIp());
        }
        else {
            SysLog.getInstance().logMsg("Mesos Driver registered URL: " + vrMasterInfo.getIp());
        }
    }
    

    @Override
    public void reregistered(SchedulerDriver oSchedulerDriver, Protos.MasterInfo vrMasterInfo) {
        _bConnected = true;
    }
    

    @Override
    public void resourceOffers(SchedulerDriver oSchedulerDriver, List<Protos.Offer> oOfferList) {
        // Only hands the list to the holder and returns, so matching runs on the offer processing
        // thread rather than on the driver's callback thread.
        JSMesosFrameworkManager.getInstance().getMesosOfferHolder().triggerProcessResourceOffers(oOfferList);
    }
    
    
    @Override
    public void offerRescinded(SchedulerDriver oSchedulerDriver, Protos.OfferID vrMesosOfferId) {
    }
    

    @Override
    public void statusUpdate(SchedulerDriver oSchedulerDriver, Protos.TaskStatus vrTaskStatus) {
        // The task id is taken from the status itself and used to find the owning WbState.
        MesosReplyRouter.getInstance().statusUpdateRelayToWbManager(vrTaskStatus.getTaskId(), vrTaskStatus);
    }
    

    @Override
    public void frameworkMessage(SchedulerDriver oSchedulerDriver, Protos.ExecutorID vrExecutorID, 
            Protos.SlaveID vrSlaveID, byte[] oBytes) {
    }
    
    
    @Override
    public void disconnected(SchedulerDriver oSchedulerDriver) {
        _bConnected = false;
        if (SysLog.getInstance() == null)  {
            StartupLog.getInstance().logMsg("MESOS: Driver Disconnected");
        }
        else {
            SysLog.getInstance().logMsg("MESOS: Driver Disconnected");
        }
    }
    
    
    @Override
    public void slaveLost(SchedulerDriver oSchedulerDriver, Protos.SlaveID vrSlaveID) {
        MesosReplyRouter.getInstance().slaveLostUpdateRelayToWbManager(vrSlaveID);
    }
    
    
    @Override
    public void executorLost(SchedulerDriver oSchedulerDriver, Protos.ExecutorID vrExecutorID, 
            Protos.SlaveID vrSlaveID, int nStatus) {
        // The router looks up only the executor id; the slave id and the status number are not
        // passed on.
        MesosReplyRouter.getInstance().executorLostUpdateRelayToWbManager(vrExecutorID);
    }
    
    
    @Override
    public void error(SchedulerDriver oSchedulerDriver, String sMessage) {
        if (!_bConnected)  {  // an error before registration means the connection failed
            _bConnectFailure = true;
        }
        if (SysLog.getInstance() == null)  {
            StartupLog.getInstance().logMsg("MESOS: Driver error: " + sMessage);
        }
        else {
            SysLog.getInstance().logMsg("MESOS: Driver error: " + sMessage);
        }
    }
    

}
