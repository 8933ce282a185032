/*
 * Builds a greeting from a name and age, and can append a string array and a list, each joined
 * with "::". Implementing IsSerializable lets GWT RPC carry the result back to the client.
 */
package org.melmevio.helloservice.client;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.Iterator;
import java.util.List;

public class SomeReturnData implements IsSerializable
{
	private String	result;

	/**
	 * GWT RPC needs a no-argument constructor to rebuild the object; result stays null until it is
	 * deserialized.
	 */
	public SomeReturnData()
	{
		
	}
	
	public SomeReturnData(String name, int age)
	{
		this.result = "Hey there ..... your name is " + name + " and your age is " + age;
	}
	
	public SomeReturnData(String name, int age, String[] someStringArray, List someArrayList)
	{
		this.result = "Hey there ..... your name is " + name + " and your age is " + age;
		
		String stringArrayAsHex = "";
		for (int li=0; li < someStringArray.length; li++)
		{
			stringArrayAsHex += someStringArray[li];
			// The separator goes only between elements, so {"a","b","c"} gives "a::b::c", and an
			// empty array gives "".
			if (li != (someStringArray.length -1))
			{
				stringArrayAsHex += "::";	
			}

		}
		
		this.result += " and you sent me an Array String = " + stringArrayAsHex;
		
		String arrayListAsString = "";
		Iterator iterator = someArrayList.iterator();
		while (iterator.hasNext()) 
		{
			// Uses each element's toString, and adds "::" only when another element follows, so
			// the list is joined the same way as the array.
			arrayListAsString += iterator.next().toString(); 
			if (iterator.hasNext())
			{
				arrayListAsString += "::";
			}
		}
		
		this.result += " and you sent me an ArrayList = " + arrayListAsString;
	}	
	
	public String getResult()
	{
		return this.result;
	}
}
