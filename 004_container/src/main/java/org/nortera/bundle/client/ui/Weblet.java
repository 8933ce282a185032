package org.nortera.bundle.client.ui;

import com.google.gwt.core.client.EntryPoint;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.Panel;
import com.google.gwt.user.client.ui.RootPanel;
import com.google.gwt.user.client.ui.VerticalPanel;

import org.nortera.bundle.client.rpc.impl.MapWebletViewerEnums;

/**
 * A tasklet's browser UI (input customizer or applet), one GWT module each. The page that hosts it
 * tells it in which mode it runs.
 * <p>
 * The host page (appRedirect) passes the js_* parameters in its URL: js_mode (the mode as a number,
 * MapWebletViewerEnums), js_username, js_jobid, js_taskid, js_runid, js_effdate, js_tasktype and
 * js_appjobtype. onModuleLoad reads them into the context, shows the main panel and calls buildUI.
 */
public abstract class Weblet implements EntryPoint {

	/** DESIGN: opened from the job editor on the stored input; EDIT: opened to change an input outside the editor; DEMO: shown without a job. */
	public enum Mode { DESIGN, EDIT, DEMO }

	private Panel _oMainPanel = null;
	private WebletContext _oContext = null;
	private Mode _oMode = null;

	public void onModuleLoad() {
		_oContext = new WebletContext();
		_oMode = MapWebletViewerEnums.getWebletMode(_oContext.getIntParam("js_mode", -1));
		RootPanel.get().add(getMainPanel());
		buildUI();
	}

	/** Builds the UI into the main panel. */
	protected abstract void buildUI();

	/** The panel the UI is built into; it fills the page. */
	public Panel getMainPanel() {
		if (_oMainPanel == null)
			_oMainPanel = new VerticalPanel();
		return _oMainPanel;
	}

	public Mode getMode() {
		return _oMode;
	}

	public WebletContext getContext() {
		return _oContext;
	}

	/** Tells the user why an action did not succeed. */
	protected void showMessage(String stMsg) {
		Window.alert(stMsg);
	}
}
