package org.melmevio.helloworld4.client;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * Input of the helloworld4 tasklet: the name for its message, an e-mail address, how long to
 * sleep, and what to end with (actionType 0 nothing, 1 failure, 2 exit, 3 error, 4 warning).
 */
public class HelloWorldInput implements IsSerializable {
	private String personName = null;
	private String emailAddress = null;
	private int sleep = 0;
	private int actionType = 0;

	public String getPersonName() {
		return personName;
	}

	public void setPersonName(String aPersonName) {
		personName = aPersonName;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public void setEmailAddress(String aEmailAddress) {
		emailAddress = aEmailAddress;
	}

	public int getSleep() {
		return sleep;
	}

	public void setSleep(int aSleep) {
		sleep = aSleep;
	}

	public int getActionType() {
		return actionType;
	}

	public void setActionType(int aActionType) {
		actionType = aActionType;
	}
}
