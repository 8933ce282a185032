package org.nortera.bundle.client.rpc;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.google.gwt.user.client.rpc.RemoteService;

import org.nortera.services.client.rpc.UniversalClientRemoteException;

/**
 * The web tier's service of tasklet beans for the weblets and viewers (served at
 * TaskletBeanRPC.PATH beside the host page). A failure comes back as a
 * UniversalClientRemoteException with the reason.
 */
public interface TaskletBeanRPC extends RemoteService {

	String PATH = "taskletBeanRPC";

	/**
	 * The input bean of tasklet lTaskId of job lJobId (bundle stTaskType) in effect at lEffDate (ms;
	 * -1: now); a new default bean when none is stored.
	 */
	IsSerializable loadInputBean(String stTaskType, long lJobId, long lTaskId, long lEffDate)
			throws UniversalClientRemoteException;

	/**
	 * Stores oBean as the tasklet's input bean, effective at lEffDate (ms; -1: now); bApp: the
	 * tasklet is an app's, so the scheduler is not told to reload it.
	 */
	void saveInputBean(String stTaskType, long lJobId, long lTaskId, long lEffDate, boolean bApp, IsSerializable oBean)
			throws UniversalClientRemoteException;

	/**
	 * The input bean, the output bean (each null when the run did not store it) and the
	 * TaskletStatus of tasklet lTaskId in run lRunId, in that order.
	 */
	IsSerializable[] loadRuntimeBeans(String stTaskType, long lRunId, long lTaskId)
			throws UniversalClientRemoteException;
}
