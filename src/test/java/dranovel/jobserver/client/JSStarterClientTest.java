package dranovel.jobserver.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.hsqldb.cmdline.SqlFile;
import org.hsqldb.server.Server;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import dranovel.common.util.DirectoryUtil;
import dranovel.jobserver.access.ServerAccess;
import dranovel.jobserver.util.ResourceFactory;

/**
 * Starts the JobServer container as its start script does (a JVM running JSStarterClient with the
 * js.* settings as -D options) against an HSQLDB server, and drives it over RMI through ServerAccess.
 */
public class JSStarterClientTest
{
    @Rule
    public TemporaryFolder _oTmp = new TemporaryFolder();

    private static Server _oDb;
    private static File _oHome;
    private static final Map<String, String> SETTINGS = new LinkedHashMap<String, String>();
    private Process _oContainer;

    @BeforeClass
    public static void startDatabase() throws Exception
    {
        _oHome = Files.createTempDirectory("ejs-home").toFile();
        new File(_oHome, "conf").mkdirs();
        Files.copy(new File("ejs-home/conf/log4j.properties").toPath(), new File(_oHome, "conf/log4j.properties").toPath());
        // without a failover pair this host is the primary, which resumes by itself only with this set
        Files.write(new File(_oHome, "conf/product-config.properties").toPath(),
                "PrimeFailoverRestartEnabled=true\n".getBytes(StandardCharsets.UTF_8));
        int iDbPort = freePort();
        _oDb = new Server();
        _oDb.setAddress("127.0.0.1");
        _oDb.setPort(iDbPort);
        _oDb.setDatabaseName(0, "");
        _oDb.setDatabasePath(0, "mem:jsstarter");
        _oDb.setSilent(true);
        _oDb.setLogWriter(null);
        _oDb.start();
        Connection oCon = DriverManager.getConnection("jdbc:hsqldb:hsql://127.0.0.1:" + iDbPort, "SA", "");
        oCon.createStatement().execute("CREATE USER \"jobserver\" PASSWORD 'jobserver' ADMIN");
        SqlFile oSchema = new SqlFile(new File("ejs-home/jobserver-schema.sql"));
        oSchema.setConnection(oCon);
        oSchema.execute();
        oCon.close();

        SETTINGS.put("EJS_HOME", _oHome.getAbsolutePath());
        SETTINGS.put("js.serverHostname", "localhost");
        SETTINGS.put("js.jsInstanceVersion", "1.0");
        SETTINGS.put("js.containerRemotePort", String.valueOf(freePort()));
        SETTINGS.put("js.webServerHttpPort", String.valueOf(freePort()));
        SETTINGS.put("js.webServerShutdownPort", String.valueOf(freePort()));
        SETTINGS.put("js.dbHost", "127.0.0.1");
        SETTINGS.put("js.dbPort", String.valueOf(iDbPort));
        SETTINGS.put("js.dbUsername", "jobserver");
        SETTINGS.put("js.dbPassword", "jobserver");
        SETTINGS.put("js.maxPoolSize", "4");
        SETTINGS.put("js.servletMaxPoolSize", "4");
        SETTINGS.put("TOOL_DEBUG_MODE", "off");
        for (Map.Entry<String, String> oE : SETTINGS.entrySet())
            System.setProperty(oE.getKey(), oE.getValue());
    }

    @AfterClass
    public static void stopDatabase()
    {
        _oDb.shutdown();
        DirectoryUtil.deleteDirList(_oHome);
    }

    @After
    public void endContainer() throws Exception
    {
        if (_oContainer != null && _oContainer.isAlive())
        {
            _oContainer.destroyForcibly();
            _oContainer.waitFor(30, TimeUnit.SECONDS);
        }
    }

    private static int freePort() throws Exception
    {
        ServerSocket oSocket = new ServerSocket(0);
        int iPort = oSocket.getLocalPort();
        oSocket.close();
        return iPort;
    }

    private Process launch(String... stExtra) throws Exception
    {
        new File(_oHome, "EJS-DATA/startup-log/localhost/startup-log.txt").delete();
        List<String> oCmd = new ArrayList<String>();
        oCmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        oCmd.add("-cp");
        oCmd.add(System.getProperty("java.class.path"));
        for (Map.Entry<String, String> oE : SETTINGS.entrySet())
            oCmd.add("-D" + oE.getKey() + "=" + oE.getValue());
        for (String st : stExtra)
            oCmd.add(st);
        oCmd.add(JSStarterClient.class.getName());
        return new ProcessBuilder(oCmd).redirectErrorStream(true).redirectOutput(_oTmp.newFile()).start();
    }

    private static String startupLog() throws Exception
    {
        File oLog = new File(_oHome, "EJS-DATA/startup-log/localhost/startup-log.txt");
        return oLog.exists() ? new String(Files.readAllBytes(oLog.toPath()), StandardCharsets.UTF_8) : "";
    }

    /** Waits for the container's pre-configuration to end idling, or for the engine to answer as running. */
    private void awaitReady(boolean bRunning) throws Exception
    {
        long lEnd = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < lEnd && _oContainer.isAlive())
        {
            if (!bRunning && startupLog().contains("Initialized on localhost - Idling"))
                return;
            if (bRunning && ping() == 1)
                return;
            Thread.sleep(250);
        }
        throw new AssertionError("container not ready; startup log:\n" + startupLog());
    }

    private static ServerAccess access() throws Exception
    {
        ResourceFactory.initInstance(_oHome.getAbsolutePath(), ResourceFactory.RFactoryType.TOOL);
        ResourceFactory.getInstance().loadResources(false);
        ResourceFactory.getInstance().toolConfig(true);
        return new ServerAccess();
    }

    private static int ping()
    {
        try
        {
            return access().ping();
        }
        catch (Exception e)
        {
            return -1;
        }
    }

    private static void awaitPing(int iExpected) throws Exception
    {
        long lEnd = System.currentTimeMillis() + 30000;
        while (ping() != iExpected && System.currentTimeMillis() < lEnd)
            Thread.sleep(250);
        assertEquals(iExpected, ping());
    }

    private static void setPriorEngineRun(int iExitStatus) throws Exception
    {
        Connection oCon = DriverManager.getConnection("jdbc:hsqldb:hsql://127.0.0.1:" + SETTINGS.get("js.dbPort"),
                "jobserver", "jobserver");
        Statement oStmt = oCon.createStatement();
        oStmt.executeUpdate("DELETE FROM js_engstatus");
        oStmt.executeUpdate("INSERT INTO js_engstatus (idrun, dtstart, sthostname, imanualstart, ijprocstate, ijschedstate, iexitstatus)"
                + " VALUES (900, CURRENT_TIMESTAMP, 'localhost', 0, 1, 1, " + iExitStatus + ")");
        oCon.close();
    }

    private void endOverRmi() throws Exception
    {
        access().shutdownContainer();
        assertTrue("container ends", _oContainer.waitFor(30, TimeUnit.SECONDS));
        assertEquals(0, _oContainer.exitValue());
    }

    @Test
    public void manualLaunchIdlesThenIsStartedStoppedAndEndedOverRmi() throws Exception
    {
        _oContainer = launch();
        awaitReady(false);
        assertEquals(2, ping());

        Process oSecond = launch();
        assertTrue(oSecond.waitFor(60, TimeUnit.SECONDS));
        assertEquals("a second container on the same port refuses to start", 1, oSecond.exitValue());

        ServerAccess oAccess = access();
        oAccess.start(ServerAccess.NORMAL);
        awaitPing(1);
        assertEquals("running with scheduling and processing on", 2, oAccess.getServerMode());
        oAccess.shutdownGracefully();
        awaitPing(2);
        oAccess.start(ServerAccess.NORMAL);
        awaitPing(1);
        oAccess.shutdownNow();
        awaitPing(2);
        endOverRmi();
    }

    @Test
    public void manualLaunchInNstartModeStartsTheEngine() throws Exception
    {
        _oContainer = launch("-Djs.containerStartupMode=nstart");
        awaitReady(true);
        endOverRmi();
    }

    @Test
    public void automaticLaunchResumesWhenThePriorEngineWasStillRunning() throws Exception
    {
        setPriorEngineRun(0);
        _oContainer = launch("-Djs.webappLaunch=YES");
        awaitReady(true);
        endOverRmi();
    }

    @Test
    public void automaticLaunchIdlesAfterAnAdministratorStoppedTheEngine() throws Exception
    {
        setPriorEngineRun(1);
        _oContainer = launch("-Djs.webappLaunch=YES");
        awaitReady(false);
        assertEquals(2, ping());
        endOverRmi();
    }
}
