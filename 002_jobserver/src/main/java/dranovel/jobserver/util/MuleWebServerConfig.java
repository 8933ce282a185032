package dranovel.jobserver.util;

import dranovel.wgf.base.WebLog;

/**
 * Starts the web server's own Mule context (MuleWebServerClassLoadSetup, from sys/webapp-mule-conf
 * and mule/my-webmule-conf) in a thread whose context class loader is the Mule loader, loading the
 * setup class through that loader. isError tells, after join, whether the start failed.
 */
public class MuleWebServerConfig extends Thread
{
    private ClassLoader _oMuleClassLoader = null;
    private volatile boolean _bError = false;

    public MuleWebServerConfig()
    {
        super("MuleWebServerConfig");
    }

    public void execute(ClassLoader oMuleClassLoader)
    {
        _oMuleClassLoader = oMuleClassLoader;
        setContextClassLoader(oMuleClassLoader);
        start();
    }

    public void run()
    {
        try
        {
            Class.forName("dranovel.jobserver.muleutil.MuleWebServerClassLoadSetup", true, _oMuleClassLoader)
                    .getDeclaredConstructor().newInstance();
        }
        catch (Throwable t)
        {
            _bError = true;
            WebLog.getInstance().logError("Problem starting the web server's Mule context", t);
        }
    }

    public boolean isError()
    {
        return _bError;
    }
}
