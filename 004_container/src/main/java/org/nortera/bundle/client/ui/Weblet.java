package org.nortera.bundle.client.ui;

import com.google.gwt.core.client.EntryPoint;

/**
 * A tasklet's browser UI (input customizer or applet), one GWT module each. The page that hosts it
 * tells it in which mode it runs.
 */
public abstract class Weblet implements EntryPoint {

	/** DESIGN: opened from the job editor on the stored input; EDIT: opened to change an input outside the editor; DEMO: shown without a job. */
	public enum Mode { DESIGN, EDIT, DEMO }
}
