package dranovel.jobserver.util;

import dranovel.jobserver.access.ServerAccess;
import dranovel.wgf.base.WebLog;

/**
 * Watches the JobServer container from a web server on the scheduler hosts: every iMinutes it
 * pings the container, and when the container stops answering it sends one system alert e-mail for
 * that outage; the next answer ends the outage (and is logged).
 */
public class SystemAlertThread extends ScanThread
{
    private boolean _bDown = false;

    public SystemAlertThread(int iMinutes)
    {
        super("SystemAlertThread", iMinutes * 60000L);
    }

    protected void scanOnce()
    {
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
