/*
 * Sample service methods, each published under the endpoint name in its ServiceEndpoint
 * annotation. They work on an age, build greeting strings, wrap strings, reverse arrays or return
 * fixed arrays. The methods share no state, and several print trace text to standard output.
 */
package org.melmevio.helloservice.services;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.melmevio.helloservice.client.SomeInputData;
import org.melmevio.helloservice.client.SomeReturnData;
import org.melmevio.helloservice.client.StringWrapper;
import org.nortera.services.annotation.ServiceEndpoint;

public class HelloService
{

	@ServiceEndpoint(name="hello0Endpoint")
	public int hello0(int age)
	{
		// Adds a fixed 20, so 30 returns 50.
		return age + 20;
	}
	
	@ServiceEndpoint(name="hello1Endpoint")
	public void hello1()
	{
		System.out.print("Wow it works");
	}

	@ServiceEndpoint(name="hello2Endpoint")
	public String hello2(int yearsOld)
	{
		return "Your age is " + yearsOld + " dude!";
	}

	@ServiceEndpoint(name="hello3Endpoint")
	public SomeReturnData hello3(MoreInputData nameVal, SomeInputData ageVal, String[] someStrings, String name, List someArrayList)
	{
		// Takes the name from nameVal and the age from ageVal, and passes the array and list on to
		// be joined into the greeting.
		return new SomeReturnData(nameVal.getName(), ageVal.getAge(), someStrings, someArrayList);
	}
	
	@ServiceEndpoint(name="hello4Endpoint")
	public SomeReturnData hello4(SomeInputData inputData)
	{
		return new SomeReturnData(inputData.getName(), inputData.getAge());
	}

	@ServiceEndpoint(name="hello5Endpoint")
	public MoreReturnData hello5(MoreInputData inputData)
	{
		// Returns the services-package MoreReturnData, not the client SomeReturnData.
		return new MoreReturnData(inputData.getName(), inputData.getAge());
	}
	
	@ServiceEndpoint(name="hello6Endpoint")
	public List<StringWrapper> hello6(List<String> str)
	{
		// Wraps each string in input order, so an empty list returns an empty list.
		List<StringWrapper> retList = new ArrayList<StringWrapper>();
		Iterator<String> it = str.iterator();
		
		while(it.hasNext())
		{
			retList.add(new StringWrapper(it.next()));
		}			
		return retList;
	}

	@ServiceEndpoint(name="hello7Endpoint")
	public String[] hello7(String[] str)
	{
		System.out.print("Wow it is hello7Endpoint");
		String[] returnData = new String[str.length];		
		int iViaCnt = 0;
		// Walks the input from the end while iViaCnt counts up from zero, so {"a","b","c"} returns
		// {"c","b","a"}.
		for (int li = str.length - 1; li>= 0; li--)
		{
			returnData[iViaCnt] = str[li];
			System.out.print("Wow it is hello7Endpoint =" + returnData[iViaCnt]);
			iViaCnt++;
		}
			
		return returnData;
	}	

	@ServiceEndpoint(name="hello7bEndpoint")
	public String[][] hello7b(String[][] str)
	{
		System.out.print("Wow it is hello7bEndpoint");
		String[][] returnData = new String[str.length][str.length];		
		int iViaCnt = 0;
		for (int li = str.length - 1; li>= 0; li--)
		{
			// Stores the input's own row arrays in reverse row order, so the rows are shared with
			// the input rather than copied.
			returnData[iViaCnt] = str[li];
			System.out.print("Wow it is hello7bEndpoint =" + returnData[iViaCnt]);
			iViaCnt++;
		}
			
		return returnData;
	}	

	
	@ServiceEndpoint(name="hello8Endpoint")
	public int[] hello8(int[] int1)
	{
		System.out.print("Wow it is hello8Endpoint");
		// Always returns {1, 2}; the input is only printed, from its last element to its first.
		int[] returnData = new int[2];
			
		returnData[0] = 1;
		returnData[1] = 2;
		for (int li = int1.length - 1; li>= 0; li--)
		{
			System.out.print("Wow it is hello8Endpoint =" + int1[li]);
		}
			
		return returnData;
	}

	@ServiceEndpoint(name="hello9Endpoint")
	public int[][] hello9(int[][] int1)
	{
		System.out.print("Wow it is hello9Endpoint");
		// Always returns {{1, 2}, {3, 4}}; the input rows are only printed, last row first.
		int[][] returnData = new int[2][2];
			
		returnData[0][0] = 1;
		returnData[0][1] = 2;
		returnData[1][0] = 3;
		returnData[1][1] = 4;
		for (int li = int1.length - 1; li>= 0; li--)
		{
			System.out.print("Wow it is hello8Endpoint =" + int1[li]);
		}
			
		return returnData;
	}	

}
