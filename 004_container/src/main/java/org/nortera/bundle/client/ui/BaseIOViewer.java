package org.nortera.bundle.client.ui;

import com.google.gwt.core.client.EntryPoint;
import com.google.gwt.user.client.ui.Panel;
import com.google.gwt.user.client.ui.RootPanel;
import com.google.gwt.user.client.ui.VerticalPanel;

import org.nortera.bundle.client.rpc.impl.MapWebletViewerEnums;

/**
 * A tasklet's browser viewer of a run's input and output, one GWT module each. onModuleLoad reads
 * the host page's js_* parameters (see Weblet) into the context, shows the main panel and calls
 * buildUI.
 */
public abstract class BaseIOViewer implements EntryPoint {

	/** RUNTIME: the beans of a real run; DEMO: shown without a run. */
	public enum Mode { RUNTIME, DEMO }

	private Panel _oMainPanel = null;
	private WebletContext _oContext = null;
	private Mode _oMode = null;

	public void onModuleLoad() {
		_oContext = new WebletContext();
		_oMode = MapWebletViewerEnums.getViewerMode(_oContext.getIntParam("js_mode", -1));
		RootPanel.get().add(getMainPanel());
		buildUI();
	}

	/** Builds the UI into the main panel. */
	protected abstract void buildUI();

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
}
