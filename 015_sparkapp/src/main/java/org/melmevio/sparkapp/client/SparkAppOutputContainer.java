/*
 * Builds a read-only view of a SparkAppOutput: an exit status row, then a 20-line text area for
 * standard out and another for standard error. All of these are stacked in one panel added to this
 * one. Everything is done once in the constructor; nothing refreshes later.
 */
package org.melmevio.sparkapp.client;

import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Grid;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.TextArea;

public class SparkAppOutputContainer extends FlowPanel {
	
	private SparkAppOutput		_oMyOutputBean		= null;
	private FlowPanel			mainPanel			= null;	
	
	public SparkAppOutputContainer(Object oOutputBean) {
		
		// With no output object the view shows only a message and an alert, then returns before
		// mainPanel is created, so that field stays null.
		if (oOutputBean == null) {
			add(new Label("Not able to find an Output JavaBean associated with this Tasklet. Tasklet may not have saved the output JavaBean or may still be still be processing, try again later."));
			Window.alert("Not able to find an Output JavaBean associated with this Tasklet. Tasklet may not have saved the output JavaBean or may still be still be processing, try again later.");
			return;
		}

		// Any non-null object other than a SparkAppOutput makes this cast throw
		// ClassCastException.
		_oMyOutputBean =  (SparkAppOutput) oOutputBean;
		mainPanel = new FlowPanel();
		add(mainPanel);
		
		// exit status
		Grid gridStatus = new Grid(1, 2);
		gridStatus.addStyleName("myjs-exitStatusGrid");
		Label lblExitStatus = new Label("Exit Status:");
		lblExitStatus.addStyleName("myjs-exitStatusLabel");
		gridStatus.setWidget(0, 0, lblExitStatus);
		// Shows -1 when the status was never set on the output.
		gridStatus.setWidget(0, 1, new Label(String.valueOf(_oMyOutputBean.getExitStatus())));
		mainPanel.add(gridStatus);

		// std out section
		FlowPanel stdOutPanel = new FlowPanel();
		stdOutPanel.addStyleName("myjs-stdOutPanel");
		mainPanel.add(stdOutPanel);
		stdOutPanel.add(new Label("Standard Out:"));
		TextArea taStdOut = new TextArea();
		taStdOut.setWidth("90%");
		taStdOut.setVisibleLines(20);
		// Read-only so the captured text can be scrolled and copied but not changed.
		taStdOut.setReadOnly(true);
		taStdOut.setText(_oMyOutputBean.getStdout());
		stdOutPanel.add(taStdOut);

		// std error section
		FlowPanel stdErrorPanel = new FlowPanel();
		mainPanel.add(stdErrorPanel);
		stdErrorPanel.add(new Label("Standard Error:"));
		TextArea taStdError = new TextArea();
		taStdError.setWidth("90%");
		taStdError.setVisibleLines(20);
		taStdError.setReadOnly(true);
		taStdError.setText(_oMyOutputBean.getStderr());
		stdErrorPanel.add(taStdError);		
	}	

}
