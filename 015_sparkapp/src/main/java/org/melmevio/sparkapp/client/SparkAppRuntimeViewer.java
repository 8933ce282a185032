/*
 * Shows a task's input and output as two tabs in the base viewer's main panel, with the output tab
 * opened first.
 */
package org.melmevio.sparkapp.client;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.TabPanel;

import org.nortera.bundle.client.rpc.TaskletStatus;
import org.nortera.bundle.client.ui.SimplePOJORuntimeViewer;

public class SparkAppRuntimeViewer extends SimplePOJORuntimeViewer {

	private TabPanel _oTabPanel = new TabPanel();
	
	
	protected void buildUI(IsSerializable oInput, IsSerializable oOutput, TaskletStatus taskletStatus) {
		
		SparkAppInputContainer oInputContainer = null;
		
		try {
			oInputContainer = new SparkAppInputContainer(oInput, oOutput);
			// Locked so the input can only be viewed here.
			oInputContainer.disableEditing();
			// Tab order matters: input is index 0 and output index 1, which is the tab that
			// selectTab(1) below opens.
			_oTabPanel.add(oInputContainer, "Input Script");
			_oTabPanel.add(new SparkAppOutputContainer(oOutput), "Runtime/Output Status");
			_oTabPanel.selectTab(1);
			_oTabPanel.setWidth("100%");
			getMainPanel().add(_oTabPanel);
		} catch (RuntimeException e) {
			// The tab panel is attached last, so any failure above shows an error message instead.
			getMainPanel().add(new Label("Unable to display runtime data: " + e));
		}

		
	}	
	
	


}
