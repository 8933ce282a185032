package org.nortera.bundle.client.ui;

import com.google.gwt.core.client.EntryPoint;

/**
 * A tasklet's browser viewer of a run's input and output, one GWT module each.
 */
public abstract class BaseIOViewer implements EntryPoint {

	/** RUNTIME: the beans of a real run; DEMO: shown without a run. */
	public enum Mode { RUNTIME, DEMO }
}
