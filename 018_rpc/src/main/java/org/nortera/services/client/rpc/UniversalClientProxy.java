/*
 * Implements UniversalClient over the GWT RPC async service. The constructor binds the service to
 * a URL, and each method wraps the payload with GenericDataUtil before forwarding to the matching
 * remote call. The caller's callback is passed through unchanged and unwraps the reply itself.
 * Overloads without parameters send a null map, and endpoint-only overloads use the Empty
 * variants.
 */
package org.nortera.services.client.rpc;

import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.rpc.ServiceDefTarget;

import java.io.Serializable;
import java.util.Map;

 class UniversalClientProxy implements UniversalClient
{
    private UniversalClientRPCAsync _oUniversalClientService = null;
    
    private UniversalClientProxy()
    {
    }
    
    /**
     * GWT.create builds the async proxy for UniversalClientRPC, and setting the entry point once
     * here directs every later call from this instance to sModuleBaseURL.
     */
    UniversalClientProxy(String sModuleBaseURL)
    {
        /* Create the async version of the Service Definition and hone in on the entry point */
        _oUniversalClientService = (UniversalClientRPCAsync)GWT.create(UniversalClientRPC.class);
        ((ServiceDefTarget)_oUniversalClientService).setServiceEntryPoint(sModuleBaseURL);
    }

    public void send(String sUCEndpoint, Object oPayload, Map<String, Serializable> mUCParams, UniversalClientPOJOCallback oCallback)
    {
        // Wrapping happens before the request, so an unsupported payload type throws
        // UniversalClientRemoteException to the caller and nothing is sent. A null payload is
        // forwarded as a null wrapper.
        GenericDataWrapper oWrapPayload = GenericDataUtil.createGenericDataWrapper(oPayload);
        _oUniversalClientService.sendAnyReturnPOJO(sUCEndpoint, oWrapPayload, mUCParams, oCallback);
    }
  
    public void send(String sUCEndpoint, Object oPayload, UniversalClientPOJOCallback oCallback)
    {
        GenericDataWrapper oWrapPayload = GenericDataUtil.createGenericDataWrapper(oPayload);
        _oUniversalClientService.sendAnyReturnPOJO(sUCEndpoint, oWrapPayload, null, oCallback);
    }
    
    
    public void send(String sUCEndpoint, UniversalClientPOJOCallback oCallback)
    {
        // No wrapper is built, so the Empty variant carries only the endpoint name and a null
        // parameter map.
        _oUniversalClientService.sendEmptyReturnPOJO(sUCEndpoint, null, oCallback);
    }
    
  

    public void send(String sUCEndpoint, Object oPayload, Map<String, Serializable> mUCParams, UniversalClientJSONCallback oCallback)
    {
        GenericDataWrapper oWrapPayload = GenericDataUtil.createGenericDataWrapper(oPayload);
        _oUniversalClientService.sendAnyReturnJSON(sUCEndpoint, oWrapPayload, mUCParams, oCallback);
    }
  
    public void send(String sUCEndpoint, Object oPayload, UniversalClientJSONCallback oCallback)
    {
        GenericDataWrapper oWrapPayload = GenericDataUtil.createGenericDataWrapper(oPayload);
        _oUniversalClientService.sendAnyReturnJSON(sUCEndpoint, oWrapPayload , null, oCallback);
    }
    
    
    public void send(String sUCEndpoint, UniversalClientJSONCallback oCallback)
    {
        _oUniversalClientService.sendEmptyReturnJSON(sUCEndpoint, null, oCallback);
    }
    
    
    
    public void dispatch(String sUCEndpoint, Object oPayload, Map<String, Serializable> moUCParams, AsyncCallback oCallback)
    {
        GenericDataWrapper oWrapPayload = GenericDataUtil.createGenericDataWrapper(oPayload);
        // Unlike the send methods, the remote dispatch methods return void, so no
        // GenericDataWrapper comes back for the callback to unwrap.
        _oUniversalClientService.dispatchAny(sUCEndpoint, oWrapPayload, moUCParams, oCallback);
    }
  
    public void dispatch(String sUCEndpoint, Object oPayload, AsyncCallback oCallback)
    {
        GenericDataWrapper oWrapPayload = GenericDataUtil.createGenericDataWrapper(oPayload);
        _oUniversalClientService.dispatchAny(sUCEndpoint, oWrapPayload, null, oCallback);
    }

    
    public void dispatch(String sUCEndpoint, AsyncCallback oCallback)
    {
        _oUniversalClientService.dispatchEmpty(sUCEndpoint, null, oCallback);
    }

}
