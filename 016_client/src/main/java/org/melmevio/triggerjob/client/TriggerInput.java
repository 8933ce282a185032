package org.melmevio.triggerjob.client;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * Input of the trigger tasklet: the id of the job it runs (0 or less: not set).
 */
public class TriggerInput implements IsSerializable {
	private long jobid = 0;

	public long getJobid() {
		return jobid;
	}

	public void setJobid(long aJobid) {
		jobid = aJobid;
	}
}
