/*
 * A read-only view of a finished shell-script run. It shows the exit status in a small grid,
 * followed by separate non-editable areas for standard output and standard error. A null output
 * bean, such as one not yet saved, produces only a message label and an alert.
 */
package org.melmevio.shellscript.client;

import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Grid;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.TextArea;

public class ScriptOutputContainer extends FlowPanel {

	private ShellScriptOutput _oMyOutputBean = null;
	private FlowPanel mainPanel = null;

	public ScriptOutputContainer( Object p_oMyOutputBean ) {

		String lv_noBeanMsg = "Not able to find an Output JavaBean associated with this Tasklet. Tasklet may not have saved the output JavaBean or may still be still be processing, try again later.";
		if (p_oMyOutputBean == null) {
			this.add( new Label(lv_noBeanMsg));
			Window.alert(lv_noBeanMsg);
			return;
		}
		_oMyOutputBean = (ShellScriptOutput) p_oMyOutputBean;
		mainPanel = new FlowPanel();
		this.add( this.mainPanel );
		Grid lv_grid = new Grid(1,2);
		lv_grid.addStyleName("myjs-exitStatusGrid");
		Label lab = new Label("Exit Status:");
		lab.addStyleName("myjs-exitStatusLabel");
		lv_grid.setWidget(0, 0, lab);
		// "NA" covers runs with no recorded exit status. Otherwise the status's toString is shown,
		// e.g. 0 or 1.
		String mnbr =  "NA";
		if (_oMyOutputBean.getExitStatus() != null) {
			mnbr = _oMyOutputBean.getExitStatus().toString();
		}
		lab = new Label(mnbr);
		lv_grid.setWidget(0,1, lab);
		this.mainPanel.add(lv_grid);

		FlowPanel stdOutPanl = new FlowPanel();
		stdOutPanl.addStyleName("myjs-stdOutPanel");
		this.mainPanel.add( stdOutPanl);
		stdOutPanl.add( new Label("Standard Out:"));

		TextArea stdoutText = new TextArea();
		stdoutText.setWidth("90%");
		stdoutText.setVisibleLines(20);
		// The text areas are read-only so the captured output can be selected and copied but not
		// altered.
		stdoutText.setReadOnly(true);
		stdoutText.setText(_oMyOutputBean.getStdout());
		stdOutPanl.add( stdoutText );

		FlowPanel errPanl = new FlowPanel();
		this.mainPanel.add( errPanl);
		errPanl.add( new Label("Standard Error:"));

		TextArea stdErrText = new TextArea();
		stdErrText.setWidth("90%");
		stdErrText.setVisibleLines(20);
		stdErrText.setReadOnly(true);
		stdErrText.setText(_oMyOutputBean.getStderr());
		errPanl.add( stdErrText );
	}
}
