/*
 * Starts the web tier's Mule context inside the test JVM and calls the sample components through
 * MuleClientProxyImpl. Setup copies the shipped configuration into the test home, sets
 * mule.working.dir and routes WebLog output into a shared buffer. It then builds the Mule class
 * loader and runs MuleWebServerConfig, joining it and failing if it reports an error. Tests read
 * that buffer to confirm startup and check the hello and sign-on replies; teardown disposes the
 * context, closes WebLog and clears the property.
 */
package dranovel.jobserver.muleutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.servlet.http.HttpServlet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.melmevio.muleservices.SignonInputData;
import org.melmevio.muleservices.SignonResultData;
import org.mule.MuleServer;

import dranovel.jobserver.TestContainer;
import dranovel.jobserver.util.MuleLoaderUtil;
import dranovel.jobserver.util.MuleWebServerConfig;
import dranovel.wgf.base.WebLog;

/**
 * The web tier's Mule context, started as SysConfigServlet starts it (MuleLoaderUtil's loader,
 * MuleWebServerConfig running MuleWebServerClassLoadSetup over the shipped sys/webapp-mule-conf),
 * and the sample components reached through MuleClientProxyImpl, as the web tier calls them for
 * its clients.
 */
public class MuleWebServerTest
{
    /**
     * Collects every WebLog message so failing assertions can print what was logged; static
     * because the servlet and the tests share it.
     */
    private static final StringBuilder LOG = new StringBuilder();

    @BeforeClass
    public static void startMule() throws Exception
    {
        File oHome = TestContainer.home();
        File oConf = new File(oHome, "sys/webapp-mule-conf/sample-services.xml");
        oConf.getParentFile().mkdirs();
        // Files.copy creates no parent directories, hence mkdirs; without REPLACE_EXISTING it
        // throws if the target file is already there.
        Files.copy(new File("ejs-home/sys/webapp-mule-conf/sample-services.xml").toPath(), oConf.toPath());
        TestContainer.access();
        // Set as a system property of this JVM before Mule starts, and cleared again in stopMule.
        System.setProperty("mule.working.dir", new File(oHome, "EJS-DATA/webmule").getAbsolutePath());
        // GenericServlet's log needs a servlet config, which this unregistered servlet never gets,
        // so both overloads write to LOG instead.
        WebLog.initInstance(new HttpServlet()
        {
            public void log(String stMsg)
            {
                LOG.append(stMsg).append('\n');
            }

            public void log(String stMsg, Throwable t)
            {
                // The throwable is appended through its toString, so only its class and message
                // reach LOG, not its stack trace.
                LOG.append(stMsg).append(' ').append(t).append('\n');
            }
        });
        ClassLoader oLoader = MuleLoaderUtil.loadJSWebServerMuleJARs(Thread.currentThread().getContextClassLoader(), true, false);
        MuleWebServerConfig oConfig = new MuleWebServerConfig();
        oConfig.execute(oLoader);
        // join blocks until the configuration work ends, so isError and LOG are complete before
        // the check.
        oConfig.join();
        // The collected log is the failure message, so a failed startup shows what Mule reported.
        assertTrue(LOG.toString(), !oConfig.isError());
    }

    @AfterClass
    public static void stopMule()
    {
        // The null check lets cleanup run even when no Mule context exists.
        if (MuleServer.getMuleContext() != null)
            MuleServer.getMuleContext().dispose();
        WebLog.closeInstance();
        // Cleared so later classes in this JVM do not inherit the working directory.
        System.clearProperty("mule.working.dir");
    }

    @Test
    public void helloWorldGreetsByNameAndAsksForAnEmptyOne() throws Exception
    {
        // Startup is confirmed through the logged text.
        assertTrue(LOG.toString(), LOG.toString().contains("Mule Started"));
        MuleClientProxyImpl oProxy = new MuleClientProxyImpl();
        assertEquals("Hello there Ada!", oProxy.callSendMuleClient("vm://helloworld", "Ada", null));
        assertEquals("What is your name?", oProxy.callSendMuleClient("vm://helloworld", "", null));
    }

    @Test
    public void signonGivesATokenToGuestOnly() throws Exception
    {
        MuleClientProxyImpl oProxy = new MuleClientProxyImpl();
        SignonResultData oSignedOn = signon(oProxy, "guest", "guest");
        assertEquals("Successful Sign On", oSignedOn.getMessage());
        // "-1" is the refusal token, as the failed sign-ons below show, so a successful sign-on
        // must get something else.
        assertFalse("-1".equals(oSignedOn.getSecurityToken()));
        // Two sign-ons of the same user must receive different tokens.
        assertNotEquals("each sign-on gets its own token", oSignedOn.getSecurityToken(), signon(oProxy, "guest", "guest").getSecurityToken());
        SignonResultData oRefused = signon(oProxy, "admin", "guest");
        assertEquals("-1", oRefused.getSecurityToken());
        assertEquals("Invalid username/password", oRefused.getMessage());
        // The right user with a wrong password is refused the same way as a wrong user.
        assertEquals("-1", signon(oProxy, "guest", "wrong").getSecurityToken());
    }

    private static SignonResultData signon(MuleClientProxyImpl oProxy, String stUser, String stPassword) throws Exception
    {
        SignonInputData oInput = new SignonInputData();
        oInput.setUsername(stUser);
        oInput.setPassword(stPassword);
        // The reply is cast to SignonResultData; any other reply type fails with
        // ClassCastException.
        return (SignonResultData) oProxy.callSendMuleClient("vm://signon", oInput, null);
    }
}
