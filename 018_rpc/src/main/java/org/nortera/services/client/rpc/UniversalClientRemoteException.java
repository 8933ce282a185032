package org.nortera.services.client.rpc;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * Serializable runtime exception used to report Universal Client errors.
 * 
 */

public class UniversalClientRemoteException extends RuntimeException implements IsSerializable
{
    /**
     * The no-arg form is needed for GWT to deserialize it. Being unchecked, it can be thrown
     * without being declared.
     */
    public UniversalClientRemoteException()
    {
        super();
    }
    
    public UniversalClientRemoteException(String sMessage)
    {
        super(sMessage);
    }
}
