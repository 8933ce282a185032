package org.nortera.bundle.client.rpc;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * The state of a tasklet in a run, as the runtime viewer gets it with the run's input and output:
 * the exit status (as js_opstatus keeps it; -1 while not known), the tasklet's own exit code and
 * message (null when it set none), and the start and end times (ms, -1 when not yet).
 */
public class TaskletStatus implements IsSerializable {

	private int exitStatus = -1;
	private Integer userExitStatus = null;
	private String userExitMsg = null;
	private long startTime = -1L;
	private long endTime = -1L;

	public int getExitStatus() {
		return exitStatus;
	}

	public void setExitStatus(int aExitStatus) {
		exitStatus = aExitStatus;
	}

	public Integer getUserExitStatus() {
		return userExitStatus;
	}

	public void setUserExitStatus(Integer aUserExitStatus) {
		userExitStatus = aUserExitStatus;
	}

	public String getUserExitMsg() {
		return userExitMsg;
	}

	public void setUserExitMsg(String aUserExitMsg) {
		userExitMsg = aUserExitMsg;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long aStartTime) {
		startTime = aStartTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long aEndTime) {
		endTime = aEndTime;
	}
}
