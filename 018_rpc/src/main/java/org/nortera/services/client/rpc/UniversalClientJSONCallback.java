package org.nortera.services.client.rpc;

import com.google.gwt.json.client.JSONParser;
import com.google.gwt.json.client.JSONValue;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;

/**
 * Abstract class that can be used to handle the return from Universal Client calls 
 * and where its expected the call will return JSON object
 * 
 */
public abstract class UniversalClientJSONCallback implements AsyncCallback
{

    public abstract void onUniversalClientSuccess(JSONValue oPayload);

    /**
     * Final, so subclasses only ever see the parsed value through onUniversalClientSuccess.
     */
    public final void onSuccess(Object oResult)
    {
        JSONValue oVal = null;
        // A null result passes null on to the subclass.
        if (oResult!=null)
        {
            try
            {
                // A result that is not a GenericDataWrapper throws ClassCastException here and is
                // reported by the catch below.
                GenericDataWrapper oData = (GenericDataWrapper)oResult;
                /* Results without a JSON string are not passed on */
                if (oData._Json==null)
                {
                    return;
                }
                oVal = JSONParser.parse(oData._Json);
            }
            catch (Throwable e)
            {
                // On any failure the user gets an alert and the subclass callback is skipped.
                Window.alert("Problem parsing JSON string: " + e.getMessage());
                return;
            }
        }
        onUniversalClientSuccess(oVal);
    }
}
