package dranovel.jobserver.util;

import java.io.File;

import dranovel.common.db.DbManager;
import dranovel.common.db.DbPoolMgr;
import dranovel.jobserver.access.DomainProcAccess;
import dranovel.jobserver.access.ServerTxException;

/**
 * The web tier's handle on the JobServer resources of its ResourceFactory (singleton): the
 * database driver and the servlet connection pool that webServletConfig made.
 */
public class EJobServerProxy
{
    private static EJobServerProxy _oSelf = null;

    private final ResourceFactory _oResourceFactory;

    private EJobServerProxy(ResourceFactory oResourceFactory)
    {
        _oResourceFactory = oResourceFactory;
    }

    public static synchronized void initInstance(ResourceFactory oResourceFactory)
    {
        _oSelf = new EJobServerProxy(oResourceFactory);
    }

    /**
     * Null before initInstance.
     */
    public static EJobServerProxy getInstance()
    {
        return _oSelf;
    }

    /**
     * Null when the database driver could not be made.
     */
    public DbManager getDbDriver()
    {
        return _oResourceFactory.getDriver();
    }

    /**
     * Null when no connection pool was made.
     */
    public DbPoolMgr getDbPool()
    {
        return _oResourceFactory.getPool();
    }

    /**
     * Whether each partition has its own scheduler, as stored in the system properties (so a
     * change made in the advanced partition options is seen at once).
     */
    public boolean isSchedulerPerParition() throws ServerTxException
    {
        return new DomainProcAccess().getPartitionAdvancedOptionsRO().isSchedulerPerPartition();
    }

    /**
     * The job's persistent directory, which its tasklets keep between runs
     * (EJS-DATA/ej-run/perm-data/&lt;job id&gt;, as RunContextImp.getPersistentPath names it).
     */
    public File getTaskBeanPersistentDir(long lJobId)
    {
        String stFs = ResourceFactory.FILESEP;
        return new File(_oResourceFactory.getRootPath() + stFs + ResourceFactory.EJS_LOG_DIR_ROOT + stFs
            + ResourceFactory.EJ_DATA_DIR + stFs + ResourceFactory.PERM_DIR + stFs + lJobId);
    }
}
