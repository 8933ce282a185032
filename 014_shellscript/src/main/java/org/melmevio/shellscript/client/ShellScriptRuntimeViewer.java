package org.melmevio.shellscript.client;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.TabPanel;

import org.nortera.bundle.client.rpc.TaskletStatus;
import org.nortera.bundle.client.ui.SimplePOJORuntimeViewer;

public class ShellScriptRuntimeViewer extends SimplePOJORuntimeViewer {
	private TabPanel _oTabPanel = new TabPanel();
	/**
	 * Implement in subclass to create the runtime viewer UI
	 */
	@Override
	protected void buildUI( IsSerializable inputPOJO, IsSerializable outputPOJO, TaskletStatus taskletStatus) {
		ScriptInputContainer scriptInputContainer;
		try {
			// A RuntimeException at any step leaves the tab panel off the main panel, so an
			// error message is shown instead.
			scriptInputContainer = new ScriptInputContainer( inputPOJO, outputPOJO);
			// The input tab is view-only in the runtime viewer.
			scriptInputContainer.disableEditing();
			_oTabPanel.add( scriptInputContainer, "Input Script");
			_oTabPanel.add( new ScriptOutputContainer( outputPOJO ), "Runtime/Output Status" );
			// Index 1 is the output tab, the second one added, so it opens first.
			_oTabPanel.selectTab( 1 );
			_oTabPanel.setWidth("100%");
			this.getMainPanel().add( _oTabPanel );
		}
		catch ( RuntimeException e ) {
			// UI build failures are reported in the main panel
			this.getMainPanel().add( new Label( "Unable to display runtime data: " + e ) );
		}
	}

}
