package dranovel.jobserver.util;

import dranovel.jobserver.access.ServerAccess;
import dranovel.wgf.base.WebLog;

/**
 * Watches the JobServer container from a web server on the scheduler hosts: every iMinutes it
 * pings the container, and when the container stops answering it sends one system alert e-mail for
 * that outage; the next answer ends the outage (and is logged).
 */
public class SystemAlertThread extends Thread
{
    private final long _lScanMillis;
    private volatile boolean _bShutdown = false;
    private boolean _bDown = false;

    public SystemAlertThread(int iMinutes)
    {
        super("SystemAlertThread");
        _lScanMillis = iMinutes * 60000L;
        setDaemon(true);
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
            try
            {
                new ServerAccess().ping();
                if (_bDown)
                {
                    _bDown = false;
                    WebLog.getInstance().logMsg("JobServer container on " + ResourceFactory.getInstance().getCurrentSchedServer() + " answers again");
                }
            }
            catch (Exception e)
            {
                if (!_bDown)
                {
                    _bDown = true;
                    MailAlertHelper.sendSystemEmailAlert("JobServer container on " + ResourceFactory.getInstance().getCurrentSchedServer() + " does not answer", e, true);
                    WebLog.getInstance().logWarn("JobServer container on " + ResourceFactory.getInstance().getCurrentSchedServer() + " does not answer", e);
                }
            }
        }
    }

    public void shutdownThread()
    {
        _bShutdown = true;
        interrupt();
    }
}
