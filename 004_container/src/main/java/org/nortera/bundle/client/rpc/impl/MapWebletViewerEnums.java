package org.nortera.bundle.client.rpc.impl;

import org.nortera.bundle.client.ui.BaseIOViewer;

/**
 * Carries a viewer's mode in a URL parameter (js_mode) as a number.
 */
public class MapWebletViewerEnums {

	public static int getViewerInt(BaseIOViewer.Mode mode) {
		return mode.ordinal();
	}
}
