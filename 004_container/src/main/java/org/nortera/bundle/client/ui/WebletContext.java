package org.nortera.bundle.client.ui;

import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.Window;

import org.nortera.services.client.rpc.UniversalClient;
import org.nortera.services.client.rpc.UniversalClientFactory;

/**
 * What a weblet or viewer knows of where it runs: the js_* parameters of its host page (the job,
 * tasklet, run and effective date it works on) and the UniversalClient that reaches the web
 * tier's services.
 */
public class WebletContext {

	/** The web tier's UniversalClient entry point, beside the host page. */
	public static final String UNIVERSAL_CLIENT_PATH = "universalClient";

	private UniversalClient _oUniversalClient = null;

	public String getParam(String stName) {
		return Window.Location.getParameter(stName);
	}

	/** The parameter as a number, or lDefault when it is missing or not a number. */
	public long getLongParam(String stName, long lDefault) {
		try {
			return Long.parseLong(getParam(stName));
		} catch (NumberFormatException e) {
			return lDefault;
		}
	}

	public int getIntParam(String stName, int iDefault) {
		return (int) getLongParam(stName, iDefault);
	}

	public String getUsername() {
		return getParam("js_username");
	}

	public String getTaskType() {
		return getParam("js_tasktype");
	}

	public long getJobId() {
		return getLongParam("js_jobid", -1L);
	}

	public long getTaskId() {
		return getLongParam("js_taskid", -1L);
	}

	public long getRunId() {
		return getLongParam("js_runid", -1L);
	}

	/** The effective date (ms) of the input bean version worked on; -1 for the one in effect now. */
	public long getEffDate() {
		return getLongParam("js_effdate", -1L);
	}

	/** 1 for a job's tasklet, 2 for an app's. */
	public int getAppJobType() {
		return getIntParam("js_appjobtype", 1);
	}

	public UniversalClient getUniversalClient() {
		if (_oUniversalClient == null)
			_oUniversalClient = UniversalClientFactory.getInstance().getUniversalClient(
					GWT.getHostPageBaseURL() + UNIVERSAL_CLIENT_PATH);
		return _oUniversalClient;
	}
}
