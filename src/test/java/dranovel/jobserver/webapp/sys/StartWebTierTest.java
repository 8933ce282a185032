package dranovel.jobserver.webapp.sys;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import dranovel.jobserver.TestContainer;

/**
 * The web tier as its start script runs it (StartWebTier in its own JVM, on the test database and
 * EJS_HOME): the servlet container starts SysConfigServlet first, the example then opens the rights
 * application as admin over HTTP; a refused login answers 401 with the code's message.
 */
public class StartWebTierTest
{
    private static Process _oWeb;
    private static File _oOut;
    private static String _stBase;

    @BeforeClass
    public static void startWebTier() throws Exception
    {
        File oHome = TestContainer.home();
        File oWebXml = new File(oHome, "sys/app/webapps/jobserver/WEB-INF/web.xml");
        oWebXml.getParentFile().mkdirs();
        Files.copy(new File("ejs-home/sys/app/webapps/jobserver/WEB-INF/web.xml").toPath(), oWebXml.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        List<String> oCmd = new ArrayList<String>();
        oCmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        oCmd.add("-cp");
        oCmd.add(System.getProperty("java.class.path"));
        for (Map.Entry<Object, Object> oE : System.getProperties().entrySet())
        {
            String stKey = oE.getKey().toString();
            if (stKey.startsWith("js.") || stKey.equals("EJS_HOME") || stKey.equals("TOOL_DEBUG_MODE"))
                oCmd.add("-D" + stKey + "=" + oE.getValue());
        }
        oCmd.add(StartWebTier.class.getName());
        _oOut = File.createTempFile("web", ".out", oHome);
        _oWeb = new ProcessBuilder(oCmd).redirectErrorStream(true).redirectOutput(_oOut).start();
        _stBase = "http://127.0.0.1:" + System.getProperty("js.webServerHttpPort") + "/jobserver";
        long lEnd = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < lEnd && _oWeb.isAlive() && !output().contains("AppStatusLabel"))
            Thread.sleep(250);
    }

    @AfterClass
    public static void stopWebTier() throws Exception
    {
        if (_oWeb != null && _oWeb.isAlive())
        {
            _oWeb.destroyForcibly();
            _oWeb.waitFor(30, TimeUnit.SECONDS);
        }
    }

    private static String output() throws Exception
    {
        return new String(Files.readAllBytes(_oOut.toPath()), StandardCharsets.UTF_8);
    }

    /** A GET of a new session; returns the status and the body. */
    private static String get(String stPath) throws Exception
    {
        HttpURLConnection oCon = (HttpURLConnection) new URL(_stBase + stPath).openConnection();
        int iStatus = oCon.getResponseCode();
        InputStream oIn = iStatus < 400 ? oCon.getInputStream() : oCon.getErrorStream();
        ByteArrayOutputStream oBody = new ByteArrayOutputStream();
        oIn.transferTo(oBody);
        oIn.close();
        return iStatus + "\n" + oBody.toString("UTF-8");
    }

    @Test
    public void webTierStartsAndAdminOpensTheRightsScreen() throws Exception
    {
        String stOut = output();
        assertTrue(stOut, _oWeb.isAlive());
        assertTrue(stOut, stOut.contains("JobServer Web Applications Initialized."));
        assertTrue(stOut, stOut.contains("GET /jobserver/rights as admin: HTTP 200\nJobServer User Rights\n"));
        assertTrue(stOut, stOut.contains("nextapp.echo.Label \"User: admin\""));
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception
    {
        String stAnswer = get("/rights?username=admin&password=wrong");
        assertTrue(stAnswer, stAnswer.startsWith("401\n"));
        assertTrue(stAnswer, stAnswer.contains("Invalid username/password"));
    }
}
