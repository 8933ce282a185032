/*
 * Launches the container as a separate process in several start modes and checks, through its ping
 * value, whether the engine came up running or idle. In these tests, ping 1 follows a start and
 * ping 2 follows a shutdown or an idle launch. The two automatic-launch tests first seed
 * js_engstatus with one prior engine run, whose exit status decides the outcome. endContainer
 * kills whatever process the test left behind.
 */
package dranovel.jobserver.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.Statement;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

import dranovel.jobserver.TestContainer;
import dranovel.jobserver.access.ServerAccess;

/** The container's start decision and its control over RMI through ServerAccess. */
public class JSStarterClientTest
{
    /**
     * Set by each test and killed after it, so only one container is up at a time.
     */
    private Process _oContainer;

    @After
    public void endContainer() throws Exception
    {
        TestContainer.kill(_oContainer);
    }

    private static void awaitPing(int iExpected) throws Exception
    {
        long lEnd = System.currentTimeMillis() + 30000;
        while (TestContainer.ping() != iExpected && System.currentTimeMillis() < lEnd)
            Thread.sleep(250);
        assertEquals(iExpected, TestContainer.ping());
    }

    /**
     * Replaces every row of js_engstatus with a single prior run whose exit status is iExitStatus.
     * The launch with -Djs.webappLaunch=YES then starts the engine after 0 and stays idle after 1.
     */
    private static void setPriorEngineRun(int iExitStatus) throws Exception
    {
        Connection oCon = TestContainer.db();
        Statement oStmt = oCon.createStatement();
        oStmt.executeUpdate("DELETE FROM js_engstatus");
        oStmt.executeUpdate("INSERT INTO js_engstatus (idrun, dtstart, sthostname, imanualstart, ijprocstate, ijschedstate, iexitstatus)"
                + " VALUES (900, CURRENT_TIMESTAMP, 'localhost', 0, 1, 1, " + iExitStatus + ")");
        oCon.close();
    }

    @Test
    public void manualLaunchIdlesThenIsStartedStoppedAndEndedOverRmi() throws Exception
    {
        _oContainer = TestContainer.launch();
        TestContainer.awaitReady(_oContainer, false);
        assertEquals(2, TestContainer.ping());

        Process oSecond = TestContainer.launch();
        // The second launch must end on its own within 60 s instead of running on.
        assertTrue(oSecond.waitFor(60, TimeUnit.SECONDS));
        assertEquals("a second container on the same port refuses to start", 1, oSecond.exitValue());

        ServerAccess oAccess = TestContainer.access();
        oAccess.start(ServerAccess.NORMAL);
        awaitPing(1);
        assertEquals("running with scheduling and processing on", 2, oAccess.getServerMode());
        // Both the graceful and the immediate shutdown return the engine to idle without ending
        // the container, which still ends with status 0.
        oAccess.shutdownGracefully();
        awaitPing(2);
        oAccess.start(ServerAccess.NORMAL);
        awaitPing(1);
        oAccess.shutdownNow();
        awaitPing(2);
        assertEquals(0, TestContainer.end(_oContainer));
    }

    @Test
    public void manualLaunchInNstartModeStartsTheEngine() throws Exception
    {
        _oContainer = TestContainer.launch("-Djs.containerStartupMode=nstart");
        TestContainer.awaitReady(_oContainer, true);
        assertEquals(0, TestContainer.end(_oContainer));
    }

    @Test
    public void automaticLaunchResumesWhenThePriorEngineWasStillRunning() throws Exception
    {
        setPriorEngineRun(0);
        _oContainer = TestContainer.launch("-Djs.webappLaunch=YES");
        TestContainer.awaitReady(_oContainer, true);
        assertEquals(0, TestContainer.end(_oContainer));
    }

    @Test
    public void automaticLaunchIdlesAfterAnAdministratorStoppedTheEngine() throws Exception
    {
        setPriorEngineRun(1);
        _oContainer = TestContainer.launch("-Djs.webappLaunch=YES");
        TestContainer.awaitReady(_oContainer, false);
        assertEquals(2, TestContainer.ping());
        assertEquals(0, TestContainer.end(_oContainer));
    }
}
