/*
 * Synchronous GWT service contract for a single server endpoint. GWT pairs it with
 * UniversalClientRPCAsync, which must keep the same methods and parameters plus a trailing
 * AsyncCallback. The send methods return a GenericDataWrapper and differ only in whether the reply
 * is read as a POJO or as JSON. The Empty forms omit the payload, and the dispatch methods return
 * nothing.
 */
package org.nortera.services.client.rpc;

import com.google.gwt.user.client.rpc.RemoteService;

import java.io.Serializable;
import java.util.Map;

/**
 * Interface to implement a single remote server endpoint which delivers 
 * objects to any back end Java service - regardless of method signature.
 * 
 */
public interface UniversalClientRPC extends RemoteService
{
    
    
    /**
     * The declared exception implements IsSerializable, so GWT can carry a server-side failure
     * back to the client callback's onFailure.
     */
    GenericDataWrapper sendAnyReturnPOJO(String sUCEndpoint, GenericDataWrapper oWrapPayload, 
                                          Map<String, Serializable> mUCParams)
                                         throws UniversalClientRemoteException;
    
    
    GenericDataWrapper sendEmptyReturnPOJO(String sUCEndpoint, Map<String, Serializable> mUCParams)
                                            throws UniversalClientRemoteException;
    
    
    GenericDataWrapper sendAnyReturnJSON(String sUCEndpoint, GenericDataWrapper oWrapPayload, 
                                         Map<String, Serializable> mUCParams)
                                         throws UniversalClientRemoteException;
    
    
    GenericDataWrapper sendEmptyReturnJSON(String sUCEndpoint, Map<String, Serializable> mUCParams)
                                            throws UniversalClientRemoteException;
    
 
    void dispatchAny(String sUCEndpoint, GenericDataWrapper oWrapPayload, 
                                         Map<String, Serializable> moUCParams)
                                         throws UniversalClientRemoteException;
    
    
    void dispatchEmpty(String sUCEndpoint, Map<String, Serializable> moUCParams)
                                            throws UniversalClientRemoteException;
     
  
}
