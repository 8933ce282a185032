package org.melmevio.helloworld3.client;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * Input of the helloworld3 tasklet: the name put into its hello world message.
 */
public class HelloWorldInput implements IsSerializable {
	private String personName = null;

	public String getPersonName() {
		return personName;
	}

	public void setPersonName(String aPersonName) {
		personName = aPersonName;
	}
}
