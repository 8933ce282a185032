package org.melmevio.helloservice.services;

/**
 * Input of hello3Endpoint and hello5Endpoint, sent as JSON
 * ({"org.melmevio.helloservice.services.MoreInputData":{"name":...,"age":...}}).
 */
public class MoreInputData
{
	private String	name;
	private int		age;

	public String getName()
	{
		return this.name;
	}

	public int getAge()
	{
		return this.age;
	}
}
