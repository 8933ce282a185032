/*
 * Shares one test environment across the JVM. home lazily builds an EJS_HOME in a temporary
 * directory from the shipped ejs-home files, starts an HSQLDB server loaded with the shipped
 * schema, and records the js.* settings both in SETTINGS and as system properties. Every other
 * helper calls home first, so any of them can be the first call made. Containers and the web tier
 * run as separate JVMs with this JVM's java and class path and these settings as -D options, while
 * the database helpers open a fresh connection per call and close it.
 */
package dranovel.jobserver;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.hsqldb.cmdline.SqlFile;
import org.hsqldb.server.Server;

import dranovel.common.util.DirectoryUtil;
import dranovel.jobserver.access.RemoteAppResourceProxy;
import dranovel.jobserver.access.ServerAccess;
import dranovel.jobserver.core.flow.StatusTable;
import dranovel.jobserver.core.flow.dba.BlobUtil;
import dranovel.jobserver.core.log.CompressLogHandler;
import dranovel.jobserver.util.ResourceFactory;

/**
 * One HSQLDB server loaded from the shipped schema and one EJS_HOME for the whole test run, and
 * JobServer containers started on them as the start script does (a JVM running JSStarterClient with
 * the js.* settings as -D options). This JVM reaches them as a TOOL process through ServerAccess.
 */
public final class TestContainer
{
    private static Server _oDb;
    private static File _oHome;
    /**
     * Insertion order is kept, so every launched container gets its -D options in the same order.
     */
    private static final Map<String, String> SETTINGS = new LinkedHashMap<String, String>();

    private TestContainer()
    {
    }

    public static synchronized File home() throws Exception
    {
        // Later calls return the home that the first call built, and the method is synchronized so
        // two threads cannot each build one.
        if (_oHome != null)
            return _oHome;
        _oHome = Files.createTempDirectory("ejs-home").toFile();
        new File(_oHome, "conf").mkdirs();
        for (String stConf : new String[] {"log4j.properties", "product-config.properties"})
            Files.copy(new File("ejs-home/conf", stConf).toPath(), new File(_oHome, "conf/" + stConf).toPath());
        // Each entry of the shipped bundle directory gets a directory of the same name that holds
        // only its tasklet.properties.
        for (File oBundle : new File("ejs-home/nortera").listFiles())
        {
            File oTo = new File(_oHome, "nortera/" + oBundle.getName());
            oTo.mkdirs();
            Files.copy(new File(oBundle, "tasklet.properties").toPath(), new File(oTo, "tasklet.properties").toPath());
        }
        // This port is also stored as js.dbPort below, so the containers reach this same server.
        int iDbPort = freePort();
        _oDb = new Server();
        _oDb.setLogWriter(null);
        _oDb.setSilent(true);
        _oDb.setAddress("127.0.0.1");
        _oDb.setPort(iDbPort);
        _oDb.setDatabaseName(0, "");
        _oDb.setDatabasePath(0, "file:" + new File(_oHome, "db/jstest").getAbsolutePath());
        _oDb.start();
        // The SA account, with its empty password, creates the jobserver user before the schema
        // runs, so later connections can log in with the js.dbUsername and js.dbPassword settings.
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
        // As system properties the settings are visible to code in this JVM, and to installScript
        // and launchWebTier, which read System.getProperties.
        for (Map.Entry<String, String> oE : SETTINGS.entrySet())
            System.setProperty(oE.getKey(), oE.getValue());
        // The hook stops the database server and deletes the whole home when this JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread()
        {
            public void run()
            {
                _oDb.shutdown();
                DirectoryUtil.deleteDirList(_oHome);
            }
        });
        return _oHome;
    }

    private static int freePort() throws Exception
    {
        // Port 0 asks the operating system for an unused port, and the socket is closed again so
        // the caller can bind that port.
        ServerSocket oSocket = new ServerSocket(0);
        int iPort = oSocket.getLocalPort();
        oSocket.close();
        return iPort;
    }

    public static Connection db() throws Exception
    {
        home();
        return DriverManager.getConnection("jdbc:hsqldb:hsql://127.0.0.1:" + SETTINGS.get("js.dbPort"), "jobserver", "jobserver");
    }

    /** The first column of the first row of the query, or -1 when it finds no row. */
    public static long queryLong(String stSql, Object... oArgs) throws Exception
    {
        // Arguments are bound to the placeholders in order, starting at index 1. A query that
        // finds no row gives -1, which awaitRunEnd reads as no status yet; a stored value of -1
        // gives the same result.
        Connection oCon = db();
        try
        {
            PreparedStatement oStmt = oCon.prepareStatement(stSql);
            for (int i = 0; i < oArgs.length; i++)
                oStmt.setObject(i + 1, oArgs[i]);
            ResultSet oRs = oStmt.executeQuery();
            return oRs.next() ? oRs.getLong(1) : -1;
        }
        finally
        {
            oCon.close();
        }
    }

    public static void update(String stSql, Object... oArgs) throws Exception
    {
        Connection oCon = db();
        try
        {
            PreparedStatement oStmt = oCon.prepareStatement(stSql);
            for (int i = 0; i < oArgs.length; i++)
                oStmt.setObject(i + 1, oArgs[i]);
            oStmt.executeUpdate();
        }
        finally
        {
            oCon.close();
        }
    }

    /** Starts a container JVM with these extra options; its output goes to a file in the home. */
    public static Process launch(String... stExtra) throws Exception
    {
        home();
        // Removing the old startup log keeps awaitReady from matching the idle line of an earlier
        // container.
        new File(_oHome, "EJS-DATA/startup-log/localhost/startup-log.txt").delete();
        List<String> oCmd = new ArrayList<String>();
        oCmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        oCmd.add("-cp");
        oCmd.add(System.getProperty("java.class.path"));
        // The settings come first, then the extra options, then the main class.
        for (Map.Entry<String, String> oE : SETTINGS.entrySet())
            oCmd.add("-D" + oE.getKey() + "=" + oE.getValue());
        for (String st : stExtra)
            oCmd.add(st);
        oCmd.add("dranovel.jobserver.client.JSStarterClient");
        // Output goes to a new container*.out file in the home, so each launch keeps its own
        // output.
        return new ProcessBuilder(oCmd).redirectErrorStream(true)
                .redirectOutput(File.createTempFile("container", ".out", _oHome)).start();
    }

    /**
     * Copies a shipped script of ejs-home into the test EJS_HOME, with a bin/setenv.sh that gives it
     * this build's class path and the js.* settings this JVM has now.
     */
    public static File installScript(String stPath) throws Exception
    {
        File oScript = new File(home(), stPath);
        oScript.getParentFile().mkdirs();
        Files.copy(new File("ejs-home", stPath).toPath(), oScript.toPath(), StandardCopyOption.REPLACE_EXISTING);
        oScript.setExecutable(true);
        // setenv.sh sets EJS_HOME, CP and a JS_OPTS array, and each value is quoted for the shell.
        StringBuilder oEnv = new StringBuilder("EJS_HOME=" + quote(_oHome.getAbsolutePath()) + "\n");
        oEnv.append("CP=").append(quote(System.getProperty("java.class.path"))).append("\n");
        oEnv.append("JS_OPTS=(").append(quote("-DEJS_HOME=" + _oHome.getAbsolutePath()));
        // System.getProperties is read at the moment of the call, so js.* properties that a test
        // set after home are passed on as well.
        for (Map.Entry<Object, Object> oE : System.getProperties().entrySet())
            if (oE.getKey().toString().startsWith("js."))
                oEnv.append(" ").append(quote("-D" + oE.getKey() + "=" + oE.getValue()));
        oEnv.append(")\n");
        Files.write(new File(_oHome, "bin/setenv.sh").toPath(), oEnv.toString().getBytes(StandardCharsets.UTF_8));
        return oScript;
    }

    private static String quote(String st)
    {
        // Wraps a value in single quotes for the shell. Each embedded quote closes the quoted
        // part, adds an escaped quote and reopens it, so it's becomes 'it'\''s'.
        return "'" + st.replace("'", "'\\''") + "'";
    }

    /**
     * Starts the web tier as startweb.sh does (StartWebTier in its own JVM, with the shipped
     * web.xml and compiled GWT modules, and this JVM's js.* settings), its output going to oOut,
     * and waits until its example has opened the rights screen.
     */
    public static Process launchWebTier(File oOut) throws Exception
    {
        Path oApp = new File("ejs-home/sys/app/webapps/jobserver").toPath();
        // Each part is copied only if it exists, one file at a time with its path under the app
        // directory kept: WEB-INF/web.xml lands at sys/app/webapps/jobserver/WEB-INF/web.xml under
        // the home.
        for (String stPart : new String[] {"WEB-INF/web.xml", "www-gwt"})
            if (Files.exists(oApp.resolve(stPart)))
                for (Path o : Files.walk(oApp.resolve(stPart)).toArray(Path[]::new))
                    if (Files.isRegularFile(o))
                    {
                        Path oTo = home().toPath().resolve("sys/app/webapps/jobserver").resolve(oApp.relativize(o));
                        Files.createDirectories(oTo.getParent());
                        Files.copy(o, oTo, StandardCopyOption.REPLACE_EXISTING);
                    }
        List<String> oCmd = new ArrayList<String>();
        oCmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        oCmd.add("--add-opens=java.base/java.lang=ALL-UNNAMED");
        oCmd.add("-cp");
        oCmd.add(System.getProperty("java.class.path"));
        // Only the js.* properties, EJS_HOME and TOOL_DEBUG_MODE are passed; all other properties
        // of this JVM stay here.
        for (Map.Entry<Object, Object> oE : System.getProperties().entrySet())
        {
            String stKey = oE.getKey().toString();
            if (stKey.startsWith("js.") || stKey.equals("EJS_HOME") || stKey.equals("TOOL_DEBUG_MODE"))
                oCmd.add("-D" + stKey + "=" + oE.getValue());
        }
        oCmd.add("dranovel.jobserver.webapp.sys.StartWebTier");
        Process oWeb = new ProcessBuilder(oCmd).redirectErrorStream(true).redirectOutput(oOut).start();
        // Polls the output every 250 ms for up to 60 s and also stops if the process dies. The
        // process is returned in every case, so the caller has to check it.
        long lEnd = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < lEnd && oWeb.isAlive()
                && !new String(Files.readAllBytes(oOut.toPath()), StandardCharsets.UTF_8).contains("AppStatusLabel"))
            Thread.sleep(250);
        return oWeb;
    }

    public static String startupLog() throws Exception
    {
        File oLog = new File(home(), "EJS-DATA/startup-log/localhost/startup-log.txt");
        // Gives an empty string when the container has written no log yet.
        return oLog.exists() ? new String(Files.readAllBytes(oLog.toPath()), StandardCharsets.UTF_8) : "";
    }

    /** Waits for the container's pre-configuration to end idling, or for the engine to answer as running. */
    public static void awaitReady(Process oContainer, boolean bRunning) throws Exception
    {
        long lEnd = System.currentTimeMillis() + 60000;
        // Stops early if the container exits, which falls through to the failure that shows the
        // startup log.
        while (System.currentTimeMillis() < lEnd && oContainer.isAlive())
        {
            // With bRunning false, the idle line in the startup log marks the container as ready;
            // with it true, the ping answer must be 1.
            if ((!bRunning && startupLog().contains("Initialized on localhost - Idling")) || (bRunning && ping() == 1))
            {
                // a stub kept from an earlier container would point at a dead one
                access();
                RemoteAppResourceProxy.getInstance().flagEJServerInfReset();
                return;
            }
            Thread.sleep(250);
        }
        throw new AssertionError("container not ready; startup log:\n" + startupLog());
    }

    /** Waits (60 s at most) until the run has left the queue and processing; returns its exit status. */
    public static long awaitRunEnd(long lRunId) throws Exception
    {
        long lEnd = System.currentTimeMillis() + 60000;
        long lStatus = -1;
        // Polls every 200 ms; -1 means queryLong found no status row yet, so the loop keeps
        // waiting.
        while (System.currentTimeMillis() < lEnd)
        {
            lStatus = queryLong("SELECT iexitstatus FROM js_wbstatus WHERE idrun=?", lRunId);
            if (lStatus != -1 && lStatus != StatusTable.QUEUED && lStatus != StatusTable.PROCESSING)
                return lStatus;
            Thread.sleep(200);
        }
        throw new AssertionError("run " + lRunId + " still at " + lStatus);
    }

    /** The log a tasklet of a run wrote; empty when it wrote none. */
    public static String taskletLog(long lJobId, long lRunId, long lTaskId) throws Exception
    {
        return CompressLogHandler.read(new File(home(), "EJS-DATA/ej-run/perm-data/" + lJobId + "/run-log/" + lRunId + "/tb-" + lTaskId + ".txt").getPath());
    }

    /** The output bean a tasklet of a run left in js_runwbdata. */
    public static Object outputBean(long lRunId, long lTaskId) throws Exception
    {
        Connection oCon = db();
        try
        {
            PreparedStatement oStmt = oCon.prepareStatement("SELECT cloutputbean FROM js_runwbdata WHERE idrun=? AND idtask=?");
            oStmt.setLong(1, lRunId);
            oStmt.setLong(2, lTaskId);
            ResultSet oRs = oStmt.executeQuery();
            // The row is expected to exist. Its text column is decoded with this class's loader,
            // so bean classes on the test class path resolve.
            oRs.next();
            return BlobUtil.decodeJavaBean(oRs.getString(1).toCharArray(), TestContainer.class.getClassLoader());
        }
        finally
        {
            oCon.close();
        }
    }

    public static ServerAccess access() throws Exception
    {
        // ResourceFactory is set up anew on each call as a TOOL process on the test home, and a
        // new ServerAccess is built on top of it.
        ResourceFactory.initInstance(home().getAbsolutePath(), ResourceFactory.RFactoryType.TOOL);
        ResourceFactory.getInstance().loadResources(false);
        ResourceFactory.getInstance().toolConfig(true);
        return new ServerAccess();
    }

    /** The container's ping answer (1 running, 2 idle), or -1 when none answers. */
    public static int ping()
    {
        try
        {
            // Any failure, such as no container listening yet, gives -1, so callers that poll
            // simply try again.
            return access().ping();
        }
        catch (Exception e)
        {
            return -1;
        }
    }

    /** Ends the container over RMI and returns its exit status. */
    public static int end(Process oContainer) throws Exception
    {
        access().shutdownContainer();
        // Waits 30 s for the JVM to exit after the remote shutdown, and fails the test if it has
        // not.
        if (!oContainer.waitFor(30, TimeUnit.SECONDS))
            throw new AssertionError("container did not end");
        return oContainer.exitValue();
    }

    public static void kill(Process oContainer) throws Exception
    {
        // Does nothing for null or an already ended process, so it can run in cleanup even after a
        // launch failed.
        if (oContainer != null && oContainer.isAlive())
        {
            oContainer.destroyForcibly();
            oContainer.waitFor(30, TimeUnit.SECONDS);
        }
    }
}
