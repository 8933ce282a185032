/*
 * Client-side contract for calling a remote endpoint by name. The send overloads are told apart by
 * callback type, which chooses a POJO or a JSON reply, while dispatch takes a plain AsyncCallback.
 * Each group accepts a payload with parameters, a payload only, or no payload.
 */
package org.nortera.services.client.rpc;

import com.google.gwt.user.client.rpc.AsyncCallback;

import java.io.Serializable;
import java.util.Map;

public interface UniversalClient
{

    
    void send(String sUCEndpoint, Object oPayload, Map<String, Serializable> mUCParams, UniversalClientPOJOCallback oCallback);
    
    void send(String sUCEndpoint, Object oPayload, UniversalClientPOJOCallback oCallback);

    
    void send(String sUCEndpoint, UniversalClientPOJOCallback oCallback);
    
    
    void send(String sUCEndpoint, Object oPayload, Map<String, Serializable> mUCParams, UniversalClientJSONCallback oCallback);
    
    void send(String sUCEndpoint, Object oPayload, UniversalClientJSONCallback oCallback);

   
    void send(String sUCEndpoint, UniversalClientJSONCallback oCallback);
    
    
    void dispatch(String sUCEndpoint, Object oPayload, Map<String, Serializable> moUCParams, AsyncCallback oCallback);
    
    void dispatch(String sUCEndpoint, Object oPayload, AsyncCallback oCallback);

    
    void dispatch(String sUCEndpoint, AsyncCallback oCallback);

}
