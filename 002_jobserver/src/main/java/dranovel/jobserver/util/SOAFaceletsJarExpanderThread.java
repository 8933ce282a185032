/*
 * run scans first and then sleeps, so the first expansion happens as soon as the thread starts.
 * Each round locks, walks every bundle's lib jars, expands each one through expand, and releases
 * the lock. A hidden marker file per jar in the target folder holds the time of its last
 * expansion, and expand compares it with the jar's modification time. A failing jar is logged and
 * skipped, and the other jars still run.
 */
package dranovel.jobserver.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import dranovel.common.db.DbConnection;
import dranovel.jobserver.access.RemoteAppResourceProxy;
import dranovel.jobserver.access.ServerAccess;
import dranovel.wgf.base.WebLog;

/**
 * Publishes the web pages of the bundles: every iMinutes it scans each bundle folder of the
 * tasklet repository (nortera/<type>/lib/*.jar) and expands the jar entries under
 * META-INF/resources/ into the web application's folder <real path>/<type>/, for a jar newer than
 * its last expansion. A scan holds the bundle-expand database lock, so web servers never expand at
 * the same time.
 */
public class SOAFaceletsJarExpanderThread extends Thread
{
    /**
     * This prefix is cut from each entry name to give the path under the target folder.
     */
    private static final String RESOURCES = "META-INF/resources/";

    private final long _lScanMillis;
    private volatile boolean _bShutdown = false;

    public SOAFaceletsJarExpanderThread(int iMinutes)
    {
        super("SOAFaceletsJarExpanderThread");
        _lScanMillis = iMinutes * 60000L;
        // As a daemon, the thread does not keep the JVM alive at shutdown.
        setDaemon(true);
    }

    public void run()
    {
        while (!_bShutdown)
        {
            DbConnection oCon = null;
            ServerAccess oAccess = new ServerAccess();
            try
            {
                // The connection returned here is the one that holds the lock, and it is the one
                // to release and close.
                oCon = oAccess.setDatabaseLock(RemoteAppResourceProxy.getInstance().getDbConnection(), ServerAccess.DB_LOCK_NORTERA_SFB_EXPAND);
                File[] oBundles = ResourceFactory.getInstance().getTaskBeanRepositoryDir().listFiles();
                // listFiles returns null when the repository folder is missing, and the null check
                // then skips the round's work.
                for (int i = 0; oBundles != null && i < oBundles.length; i++)
                {
                    // A bundle without a lib folder, or a plain file in the repository, gives null
                    // and is skipped.
                    File[] oJars = new File(oBundles[i], "lib").listFiles();
                    for (int j = 0; oJars != null && j < oJars.length; j++)
                    {
                        if (oJars[j].getName().endsWith(".jar"))
                        {
                            try
                            {
                                // The target folder is named after the bundle folder and sits
                                // under the web application's real path.
                                expand(oJars[j], new File(ResourceFactory.getInstance().getServletRealPath(), oBundles[i].getName()));
                            }
                            catch (Exception e)
                            {
                                // This catch is per jar, so one unreadable jar does not stop the
                                // rest of the round.
                                WebLog.getInstance().logError("Problem expanding the web pages of " + oJars[j].getPath(), e);
                            }
                        }
                    }
                }
                // The lock is released only on the success path; when an exception occurs, the
                // finally block below still runs.
                oAccess.releaseDatabaseLock(oCon);
            }
            catch (Exception e)
            {
                WebLog.getInstance().logError("Problem expanding the bundle web pages", e);
            }
            finally
            {
                if (oCon != null)
                {
                    try
                    {
                        // Under JDBC, turning auto-commit back on commits any transaction still
                        // open on the connection, before the connection is closed.
                        oCon.getJdbcConnection().setAutoCommit(true);
                    }
                    catch (Exception e)
                    {
                        WebLog.getInstance().logError("Problem releasing the bundle-expand lock", e);
                    }
                    oCon.close();
                }
            }
            try
            {
                // shutdownThread's interrupt cuts this sleep short, and the loop then sees the
                // shutdown flag and ends.
                Thread.sleep(_lScanMillis);
            }
            catch (InterruptedException e)
            {
                // shutdownThread
            }
        }
    }

    /** Expands the jar's web pages into oToDir when the jar changed since its marker was written. */
    private void expand(File oJar, File oToDir) throws Exception
    {
        File oMarker = new File(oToDir, "." + oJar.getName() + ".expanded");
        // Example: a jar last modified at time 100 and a marker written at 150 mean the jar is
        // skipped; replacing the jar at 200 makes it newer than the marker, so it is expanded
        // again.
        if (oMarker.exists() && oMarker.lastModified() >= oJar.lastModified())
            return;
        JarFile oJarFile = new JarFile(oJar);
        try
        {
            Enumeration<JarEntry> oEntries = oJarFile.entries();
            while (oEntries.hasMoreElements())
            {
                JarEntry oEntry = oEntries.nextElement();
                if (oEntry.isDirectory() || !oEntry.getName().startsWith(RESOURCES))
                    continue;
                // Example: the entry META-INF/resources/pages/a.xhtml is written to
                // <toDir>/pages/a.xhtml.
                File oTo = new File(oToDir, oEntry.getName().substring(RESOURCES.length()));
                oTo.getParentFile().mkdirs();
                InputStream oIn = oJarFile.getInputStream(oEntry);
                // FileOutputStream overwrites a file left by an earlier expansion.
                OutputStream oOut = new FileOutputStream(oTo);
                try
                {
                    oIn.transferTo(oOut);
                }
                finally
                {
                    oOut.close();
                    oIn.close();
                }
            }
        }
        finally
        {
            oJarFile.close();
        }
        // This creates the target folder even when the jar has no resource entries, so the marker
        // can still be written and such a jar is not opened again until it changes.
        oToDir.mkdirs();
        new FileOutputStream(oMarker).close();
        // The marker time is set after all entries are written, so only a jar modified later than
        // this expansion triggers the next one.
        oMarker.setLastModified(System.currentTimeMillis());
        WebLog.getInstance().logMsg("Expanded the web pages of " + oJar.getPath() + " into " + oToDir.getPath());
    }

    public void shutdownThread()
    {
        _bShutdown = true;
        interrupt();
    }
}
