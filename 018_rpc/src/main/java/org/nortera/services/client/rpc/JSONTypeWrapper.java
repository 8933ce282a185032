package org.nortera.services.client.rpc;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * Wrapper class necessary to identify that an element in an Object array
 * is meant to be JSON
 * 
 */
public final class JSONTypeWrapper implements IsSerializable
{
    private String value = null;
    
    /**
     * GWT RPC can use this private no-arg constructor when deserializing.
     */
    private JSONTypeWrapper() {}
    
    /**
     * Package-private, so only this package builds one, from a JSONObject's string form.
     */
    JSONTypeWrapper(String sValue)
    {
        value = sValue;
    }
    
    public String getValue()
    {
        return value;
    }
}
