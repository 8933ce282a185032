package dranovel.jobserver.util;

import java.io.File;

import dranovel.jobserver.access.RemoteAppResourceProxy;
import dranovel.jobserver.access.ServerAccess;
import dranovel.wgf.base.WebLog;

/**
 * Follows the JobServer failover pair from a web server on the scheduler hosts (singleton): every
 * iMinutes it drops the kept container stub and reaches the container afresh, which tries the
 * current scheduler server and, when that one does not answer, the other server of the pair and
 * makes it current. A move to the other server is logged and sent as a system alert. When neither
 * server of a configured pair answers, the web server launches the container of its own host
 * (bin/startjs.sh auto): the container's peer check lets only one of the pair run, and as an
 * automatic launch it resumes the previous state after a clean stop (a primary only with
 * PrimeFailoverRestartEnabled), so the surviving host takes over scheduling.
 */
public class JSMonitorFailoverThread extends ScanThread
{
    private static JSMonitorFailoverThread _oSelf = null;

    /** The container this thread launched last, kept so that it is not launched again while it starts. */
    private Process _oLaunched = null;

    private JSMonitorFailoverThread(int iMinutes)
    {
        super("JSMonitorFailoverThread", iMinutes * 60000L);
    }

    public static synchronized void initInstance(int iMinutes)
    {
        _oSelf = new JSMonitorFailoverThread(iMinutes);
    }

    public static JSMonitorFailoverThread getInstance()
    {
        return _oSelf;
    }

    protected void scanOnce()
    {
        scan();
    }

    /**
     * One round: reaches the pair afresh, reports a move of the current server, and launches this
     * host's container when none of the pair answers. Returns true when it launched one.
     */
    public boolean scan()
    {
        ResourceFactory oRF = ResourceFactory.getInstance();
        String stBefore = oRF.getCurrentSchedServer();
        RemoteAppResourceProxy.getInstance().flagEJServerInfReset();
        try
        {
            new ServerAccess().getServerMode();
        }
        catch (Exception e)
        {
            WebLog.getInstance().logWarn("No JobServer of the failover pair answers", e);
            return oRF.getPrimaryServer() != null && oRF.getSecondaryServer() != null && launchContainer();
        }
        String stNow = oRF.getCurrentSchedServer();
        if (stNow != null && !stNow.equals(stBefore))
        {
            String stMsg = "JobServer failover: the current scheduler server moved from " + stBefore + " to " + stNow;
            WebLog.getInstance().logWarn(stMsg);
            MailAlertHelper.sendSystemEmailAlert(stMsg, null, true);
        }
        return false;
    }

    private boolean launchContainer()
    {
        if (_oLaunched != null && _oLaunched.isAlive())
            return false;
        String stScript = ResourceFactory.getInstance().getRootPath() + ResourceFactory.FILESEP + "bin" + ResourceFactory.FILESEP + "startjs.sh";
        try
        {
            _oLaunched = new ProcessBuilder(stScript, "auto").directory(new File(ResourceFactory.getInstance().getRootPath())).inheritIO().start();
            WebLog.getInstance().logWarn("JobServer failover: launched the container of " + ResourceFactory.getInstance().getHostName());
            return true;
        }
        catch (Exception e)
        {
            WebLog.getInstance().logError("JobServer failover: could not launch " + stScript, e);
            return false;
        }
    }
}
