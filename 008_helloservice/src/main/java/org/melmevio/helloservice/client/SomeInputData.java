package org.melmevio.helloservice.client;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * Input of hello3Endpoint and hello4Endpoint, sent as a POJO.
 */
public class SomeInputData implements IsSerializable
{
	private String	name;
	private int		age;

	public String getName()
	{
		return this.name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public int getAge()
	{
		return this.age;
	}

	public void setAge(int age)
	{
		this.age = age;
	}
}
