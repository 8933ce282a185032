package dranovel.jobserver.util;

import dranovel.jobserver.access.RemoteAppResourceProxy;
import dranovel.jobserver.access.ServerAccess;
import dranovel.wgf.base.WebLog;

/**
 * Follows the JobServer failover pair from a web server on the scheduler hosts (singleton): every
 * iMinutes it drops the kept container stub and reaches the container afresh, which tries the
 * current scheduler server and, when that one does not answer, the other server of the pair and
 * makes it current. A move to the other server is logged and sent as a system alert.
 */
public class JSMonitorFailoverThread extends Thread
{
    private static JSMonitorFailoverThread _oSelf = null;

    private final long _lScanMillis;
    private volatile boolean _bShutdown = false;

    private JSMonitorFailoverThread(int iMinutes)
    {
        super("JSMonitorFailoverThread");
        _lScanMillis = iMinutes * 60000L;
        setDaemon(true);
    }

    public static synchronized void initInstance(int iMinutes)
    {
        _oSelf = new JSMonitorFailoverThread(iMinutes);
    }

    public static JSMonitorFailoverThread getInstance()
    {
        return _oSelf;
    }

    public void run()
    {
        while (!_bShutdown)
        {
            try
            {
                Thread.sleep(_lScanMillis);
            }
            catch (InterruptedException e)
            {
                continue;
            }
            String stBefore = ResourceFactory.getInstance().getCurrentSchedServer();
            RemoteAppResourceProxy.getInstance().flagEJServerInfReset();
            try
            {
                new ServerAccess().getServerMode();
            }
            catch (Exception e)
            {
                WebLog.getInstance().logWarn("No JobServer of the failover pair answers", e);
            }
            String stNow = ResourceFactory.getInstance().getCurrentSchedServer();
            if (stNow != null && !stNow.equals(stBefore))
            {
                String stMsg = "JobServer failover: the current scheduler server moved from " + stBefore + " to " + stNow;
                WebLog.getInstance().logWarn(stMsg);
                MailAlertHelper.sendSystemEmailAlert(stMsg, null, true);
            }
        }
    }

    public void shutdownThread()
    {
        _bShutdown = true;
        interrupt();
    }
}
