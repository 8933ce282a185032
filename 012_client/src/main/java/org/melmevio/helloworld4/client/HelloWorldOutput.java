package org.melmevio.helloworld4.client;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * Output of the helloworld4 tasklet: the hello world sentence it logged.
 */
public class HelloWorldOutput implements IsSerializable {

	private String message = null;

	public String getMessage() {
		return message;
	}

	public void setMessage(String aMessage) {
		message = aMessage;
	}
}
