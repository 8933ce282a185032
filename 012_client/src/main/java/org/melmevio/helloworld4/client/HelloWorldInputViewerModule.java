package org.melmevio.helloworld4.client;

import com.google.gwt.user.client.rpc.IsSerializable;

import org.nortera.bundle.client.rpc.TaskletStatus;
import org.nortera.bundle.client.ui.SimplePOJORuntimeViewer;

/**
 * The HelloWorldInputViewer module: shows the input bean a run of the tasklet stored.
 */
public class HelloWorldInputViewerModule extends SimplePOJORuntimeViewer {

	@Override
	protected void buildUI(IsSerializable inputPOJO, IsSerializable outputPOJO, TaskletStatus taskletStatus) {
		if (inputPOJO != null) {
			this.getMainPanel().add(new HelloWorldInputViewer(inputPOJO));
		}
	}
}
