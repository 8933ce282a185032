package dranovel.jobserver.util;

import dranovel.common.db.DbConnection;
import dranovel.jobserver.access.RemoteAppResourceProxy;
import dranovel.jobserver.core.flow.GroupPartitionEmailCache;
import dranovel.jobserver.core.flow.SystemEmailCache;
import dranovel.wgf.base.WebLog;

/**
 * Keeps the web server's copies of the system settings current: every iMinutes it reloads the
 * job group and partition alert cache and the system cache (mail server, alert lists, time zone,
 * Mesos master) from the database, which the JobServer and other web servers change, and brings
 * the JVM's time zone in line with the saved one.
 */
public class WebServerCacheRefreshThread extends ScanThread
{

    public WebServerCacheRefreshThread(int iMinutes)
    {
        super("WebServerCacheRefreshThread", iMinutes * 60000L);
    }

    protected void scanOnce()
    {
        DbConnection oCon = null;
        try
        {
            oCon = RemoteAppResourceProxy.getInstance().getDbConnection();
            GroupPartitionEmailCache.getInstance().loadFromDb(oCon);
            SystemEmailCache.getInstance().loadFromDb(oCon);
            oCon.close();
            oCon = null;
            ResourceFactory.getInstance().syncTimeZone();
        }
        catch (Exception e)
        {
            WebLog.getInstance().logError("Problem refreshing the web server system cache", e);
        }
        finally
        {
            if (oCon != null)
                oCon.close();
        }
    }
}
