package org.melmevio.helloservice.client;

import com.google.gwt.json.client.JSONNumber;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONString;

/**
 * Builds and reads the JSON form of MoreInputData, with the name and age
 * stored under the full Java class name as key.
 *
 */
public class MoreInputDataJSONWrapper {
	private JSONObject _oJSON = null;
	/**
	 * Must equal the server class name. Data sits nested under it, e.g.
	 * {"org.melmevio.helloservice.services.MoreInputData":{"name":"","age":0}}.
	 */
	private static final String CLASS_NAME = "org.melmevio.helloservice.services.MoreInputData";
	
	public MoreInputDataJSONWrapper(){
		_oJSON = new JSONObject();
		
		JSONObject oObj = new JSONObject();
		oObj.put("name", new JSONString(""));
		oObj.put("age", new JSONNumber(0));
		
		_oJSON.put(CLASS_NAME, oObj);
	}
	
	/**
	 * Takes the object as given. Getters and setters throw unless it maps CLASS_NAME to an object.
	 */
	public MoreInputDataJSONWrapper(final JSONObject oJSONObj){
		_oJSON = oJSONObj;
	}
	
	
	public JSONObject getJSONObject(){
		return _oJSON;
	}
	
	
	public void setName(final String zName){
		_oJSON.get(CLASS_NAME).isObject().put("name", new JSONString(zName));
	}

	public String getName(){
		return _oJSON.get(CLASS_NAME).isObject().get("name").isString().stringValue();
	}
	
	public void setAge(final int iAge){
		_oJSON.get(CLASS_NAME).isObject().put("age", new JSONNumber(iAge));
	}

	public int getAge(){
		// Age is read as a double, and the cast truncates toward zero.
		return (int)_oJSON.get(CLASS_NAME).isObject().get("age").isNumber().doubleValue();
	}

}
