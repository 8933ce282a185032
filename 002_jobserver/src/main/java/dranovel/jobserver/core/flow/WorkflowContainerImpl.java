package dranovel.jobserver.core.flow;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import javax.mail.Session;

import org.nortera.bundle.workflow.NoRightsToActionException;
import org.nortera.bundle.workflow.WorkflowContainer;
import org.nortera.bundle.workflow.WorkflowContainerException;

import dranovel.jobserver.access.RemoteAgentServiceProxy;
import dranovel.jobserver.access.ServerStateException;
import dranovel.jobserver.access.ServerTxException;
import dranovel.jobserver.core.log.SysLog;
import dranovel.jobserver.util.MailAlertHelper;
import dranovel.jobserver.util.ResourceFactory;
import dranovel.jobserver.util.TriggerJobUtil;

/**
 * Container handed to a running wb. It is bound to one wb state, and the current job id is taken
 * from that state.
 */
class WorkflowContainerImpl implements WorkflowContainer {

	private long _lCurrentJobId = -1;
	private WbState _oWbState = null;

	/**
	 * Private, so every instance must be built with a wb state.
	 */
	private WorkflowContainerImpl () {
			
	}

	public WorkflowContainerImpl (WbState poWbState) {
		_oWbState = poWbState;
		// poWbState must not be null, or this line throws.
		_lCurrentJobId = _oWbState.getId();
	}
	
	public long runJob (long plJobId, int piMode, Map<String, Object> psParams) throws NoRightsToActionException,WorkflowContainerException {
		// Passes no schedule window bounds.
		return runJob (plJobId, piMode, psParams, null, null);
	}
	
	   // poStartCal and poEndCal bound the schedule window we're interested in;
	   // either may be null, in which case no bound is passed on

	public long runJob (long plJobId, int piMode, Map<String, Object> psParams, Calendar poStartCal, Calendar poEndCal) throws NoRightsToActionException,WorkflowContainerException {
		// This method is called from within a live wb container.
		// If we're neither a node server nor an external JVM, just call the
		// job run util (TriggerJobUtil) and return the new 
		// run's id.
        // Otherwise it's necessary to go through the agent service
        // to get the job run submitted.    
       TriggerJobUtil ltjUtil = null;
       long llWbId = -1;
		
      // Only a plain server runs the job locally. A node server or external JVM relays the run
      // through the agent service under this host's name and returns the remote id at once, so the
      // exception mapping below never applies to it.
      if (!ResourceFactory.getInstance().isNodeServer() 
          && !ResourceFactory.getInstance().isExternalJVMConfig()) {
			ltjUtil = new TriggerJobUtil();
		} else {
			return RemoteAgentServiceProxy.getInstance().relayNodeRunJob (ResourceFactory.getInstance().getHostName(), plJobId, piMode, psParams, null, poStartCal, poEndCal);
		}
		
		try {
         Date laStart = null, lbEnd = null;
         if (poStartCal != null) laStart = poStartCal.getTime();
         if (poEndCal != null) lbEnd = poEndCal.getTime();
			// The run is submitted under the fixed name "admin-tool".
			llWbId = ltjUtil.runJob (plJobId, laStart, lbEnd, "admin-tool", null, piMode, psParams, null);
			
		} catch (ServerTxException ste) {
			SysLog.getInstance().logError("Internal Error",ste);
			// The cause stays in the system log only; the caller gets a generic message.
			throw new WorkflowContainerException("Internal Error");

		} catch (ServerStateException sse) {
			throw new WorkflowContainerException("Server not in proper state to run job");
		} 
		
		
		return llWbId;
	}
	
	public Session getEmailSession() {
		return SystemEmailCache.getInstance().getSession();
	}

	public void sendEmailJobAlert(String pstMsg) {

		// A null message still sends an alert containing only this prefix.
		String lstMessage = "User defined email alert:\n\n";
		
		if (pstMsg != null) {
			lstMessage += pstMsg;
		}
		
		MailAlertHelper.sendJobEmailAlert(_oWbState, lstMessage, null);
	}
}
