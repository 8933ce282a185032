/*
 * Lazily created singleton whose getUniversalClient builds a new UniversalClientProxy, bound to
 * the given URL, on every call.
 */
package org.nortera.services.client.rpc;

public class UniversalClientFactory
{
    private static UniversalClientFactory _oSelf = null;
    
    private UniversalClientFactory()
    {
        
    }
    
    public static UniversalClientFactory getInstance()
    {
        if (_oSelf==null)
        {
            _oSelf = new UniversalClientFactory();
        }
        return _oSelf;
    }
    
    public UniversalClient getUniversalClient(String sModuleBaseURL)
    {
        return new UniversalClientProxy(sModuleBaseURL);
    }

}
