package dranovel.jobserver.util;

/**
 * The web server's Mule client (singleton): the JobServer SOAP client, MuleWebServerMuleClientProxy,
 * loaded and made inside the Mule class loader, so that Mule's classes resolve there.
 */
public class MuleWebServerMuleClientAccess
{
    private static MuleWebServerMuleClientAccess _oSelf = null;

    private final Object _oProxy;

    private MuleWebServerMuleClientAccess(Object oProxy)
    {
        _oProxy = oProxy;
    }

    public static synchronized void initInstance(ClassLoader oMuleClassLoader) throws Exception
    {
        Object oProxy = Class.forName("dranovel.jobserver.muleutil.MuleWebServerMuleClientProxy", true, oMuleClassLoader)
                .getDeclaredConstructor().newInstance();
        _oSelf = new MuleWebServerMuleClientAccess(oProxy);
    }
}
