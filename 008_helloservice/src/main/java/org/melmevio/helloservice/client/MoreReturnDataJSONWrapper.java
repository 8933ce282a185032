/*
 * Wraps a GWT JSONObject and reads the result string nested under the services-side MoreReturnData
 * class name key.
 */
package org.melmevio.helloservice.client;

import com.google.gwt.json.client.JSONObject;

public class MoreReturnDataJSONWrapper
{
	private JSONObject			_oJSON	= null;
	private static final String	CLASS_NAME		= "org.melmevio.helloservice.services.MoreReturnData";

	public MoreReturnDataJSONWrapper()
	{

	}

	public MoreReturnDataJSONWrapper(JSONObject oJSON)
	{
		_oJSON = oJSON;
	}

	public JSONObject getJSONObject()
	{
		return _oJSON;
	}

	public String getResult()
	{
		// The key must map to an object whose result member is a string; otherwise a lookup
		// returns null and the next call throws a NullPointerException.
		String sResult = _oJSON.get(CLASS_NAME).isObject().get("result").isString().stringValue();
		return sResult;
	}

}
