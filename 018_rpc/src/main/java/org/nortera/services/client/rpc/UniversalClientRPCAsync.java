/*
 * Asynchronous twin of UniversalClientRPC, obtained through GWT.create. Each method takes the same
 * arguments plus an AsyncCallback, returns at once, and later hands the server's result or
 * exception to that callback. UniversalClientProxy passes POJO or JSON callbacks here, and their
 * onSuccess casts the result to GenericDataWrapper.
 */
package org.nortera.services.client.rpc;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.rpc.RemoteService;

import java.io.Serializable;
import java.util.Map;

public interface UniversalClientRPCAsync extends RemoteService
{

    
    void sendAnyReturnPOJO(String sUCEndpoint, GenericDataWrapper oWrapPayload, 
                                         Map<String, Serializable> moUCParams, AsyncCallback oCallback);
  
    void sendEmptyReturnPOJO(String sUCEndpoint, Map<String, Serializable> moUCParams, AsyncCallback oCallback);
    

    void sendAnyReturnJSON(String sUCEndpoint, GenericDataWrapper oWrapPayload, 
                                         Map<String, Serializable> moUCParams, AsyncCallback oCallback);
  
    void sendEmptyReturnJSON(String sUCEndpoint, Map<String, Serializable> moUCParams, AsyncCallback oCallback);
    
   
   void dispatchAny(String sUCEndpoint, GenericDataWrapper oWrapPayload, 
                                                Map<String, Serializable> moUCParams, AsyncCallback oCallback);
  
    void dispatchEmpty(String sUCEndpoint, Map<String, Serializable> moUCParams, AsyncCallback oCallback);
}
