/*
 * Builds a greeting string from a name and age and exposes it through getResult.
 */
package org.melmevio.helloservice.services;

public class MoreReturnData
{
	private String	result;

	public MoreReturnData (String name, int age)
	{
		this.result = "Hey there ..... your name is " + name + " and your age is " + age;			
	}

	public String getResult()
	{
		return this.result;
	}
}
