package org.nortera.bundle.client.ui;

import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.rpc.IsSerializable;

import org.nortera.bundle.client.rpc.TaskletStatus;

/**
 * A viewer of a tasklet's run: buildUI() fetches the input and output beans the run stored and the
 * tasklet's status, and hands them to buildUI(input, output, status). In DEMO mode, or when the
 * run stored no bean, the bean given is null.
 */
public abstract class SimplePOJORuntimeViewer extends BaseIOViewer {

	protected abstract void buildUI(IsSerializable input, IsSerializable output, TaskletStatus status);

	protected final void buildUI() {
		if (getMode() == Mode.DEMO) {
			buildUI(null, null, new TaskletStatus());
			return;
		}
		SimplePOJOWeblet.createService().loadRuntimeBeans(getContext().getTaskType(), getContext().getRunId(),
				getContext().getTaskId(), new AsyncCallback<IsSerializable[]>() {
					public void onFailure(Throwable caught) {
						Window.alert("Not able to load the tasklet's run: " + caught.getMessage());
					}

					public void onSuccess(IsSerializable[] arBeans) {
						buildUI(arBeans[0], arBeans[1], (TaskletStatus) arBeans[2]);
					}
				});
	}
}
