package org.nortera.bundle.client.rpc.impl;

import org.nortera.bundle.client.ui.BaseIOViewer;
import org.nortera.bundle.client.ui.Weblet;

/**
 * Carries a viewer's or weblet's mode in a URL parameter (js_mode) as a number, and back.
 */
public class MapWebletViewerEnums {

	public static int getViewerInt(BaseIOViewer.Mode mode) {
		return mode.ordinal();
	}

	public static int getWebletInt(Weblet.Mode mode) {
		return mode.ordinal();
	}

	/** The viewer mode of a js_mode number; DEMO for an unknown number. */
	public static BaseIOViewer.Mode getViewerMode(int iMode) {
		BaseIOViewer.Mode[] arModes = BaseIOViewer.Mode.values();
		return (iMode >= 0 && iMode < arModes.length) ? arModes[iMode] : BaseIOViewer.Mode.DEMO;
	}

	/** The weblet mode of a js_mode number; DEMO for an unknown number. */
	public static Weblet.Mode getWebletMode(int iMode) {
		Weblet.Mode[] arModes = Weblet.Mode.values();
		return (iMode >= 0 && iMode < arModes.length) ? arModes[iMode] : Weblet.Mode.DEMO;
	}
}
