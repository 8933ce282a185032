/*
 * Mirrors TaskletBeanRPC for the browser: each call takes the same arguments plus an
 * AsyncCallback, which receives the result, or the UniversalClientRemoteException as a failure.
 */
package org.nortera.bundle.client.rpc;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.rpc.IsSerializable;

/** The asynchronous form of TaskletBeanRPC, as GWT.create makes it. */
public interface TaskletBeanRPCAsync {

	void loadInputBean(String stTaskType, long lJobId, long lTaskId, long lEffDate, AsyncCallback<IsSerializable> oCallback);

	void saveInputBean(String stTaskType, long lJobId, long lTaskId, long lEffDate, boolean bApp, IsSerializable oBean,
			AsyncCallback<Void> oCallback);

	void loadRuntimeBeans(String stTaskType, long lRunId, long lTaskId, AsyncCallback<IsSerializable[]> oCallback);
}
