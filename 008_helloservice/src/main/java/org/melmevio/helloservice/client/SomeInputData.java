package org.melmevio.helloservice.client;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * A name and an age, sent as a POJO from the HelloService applet to the service.
 */
public class SomeInputData implements IsSerializable {
	private String name = null;
	private int age = 0;

	public String getName() {
		return name;
	}

	public void setName(String aName) {
		name = aName;
	}

	public int getAge() {
		return age;
	}

	public void setAge(int aAge) {
		age = aAge;
	}
}
