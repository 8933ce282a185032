package dranovel.jobserver.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import dranovel.jobserver.TestContainer;
import dranovel.jobserver.access.ServerAccess;
import dranovel.jobserver.core.flow.EngineStatusTable;
import dranovel.jobserver.webapp.rights.EchoDriver;
import dranovel.jobserver.webapp.rights.RightsServlet;
import dranovel.wgf.base.WebLog;

/**
 * The web server's failover decision on the secondary of a pair whose primary died while its engine
 * ran and no longer answers (a name that resolves nowhere): a scan launches this host's container
 * through bin/startjs.sh, which takes over scheduling; the next scan finds it, makes the secondary
 * current and launches nothing more.
 */
// by name: the capitals case ends before the takeover, whose scheduler state endPair needs to end the pair
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JSMonitorFailoverThreadTest
{
    private static final String PRIMARY = "jsprimary.invalid";

    @AfterClass
    public static void endPair() throws Exception
    {
        if (TestContainer.ping() > 0)
        {
            ServerAccess oAccess = TestContainer.access();
            oAccess.shutdownNow();
            oAccess.shutdownContainer();
            long lEnd = System.currentTimeMillis() + 30000;
            while (TestContainer.ping() != -1 && System.currentTimeMillis() < lEnd)
                Thread.sleep(250);
        }
        System.clearProperty("js.primarySchedServer");
        System.clearProperty("js.secondarySchedServer");
        ResourceFactory.closeInstance();
        WebLog.closeInstance();
    }

    @Test
    public void secondaryTakesOverWhenNoServerOfThePairAnswers() throws Exception
    {
        TestContainer.home();
        System.setProperty("js.primarySchedServer", PRIMARY);
        System.setProperty("js.secondarySchedServer", "localhost");
        TestContainer.installScript("bin/startjs.sh");
        ResourceFactory.closeInstance();
        TestContainer.update("DELETE FROM js_engstatus");
        TestContainer.update("INSERT INTO js_engstatus (idrun, dtstart, sthostname, imanualstart, ijprocstate, ijschedstate, iexitstatus)"
                + " VALUES (?, CURRENT_TIMESTAMP, ?, 0, 1, 1, ?)", 901, PRIMARY, EngineStatusTable.RUNNING);
        WebLog.initInstance(EchoDriver.servlet(new RightsServlet()));
        TestContainer.access();
        JSMonitorFailoverThread.initInstance(1);

        assertTrue("no server answers: this host's container is launched", JSMonitorFailoverThread.getInstance().scan());
        long lEnd = System.currentTimeMillis() + 60000;
        while (TestContainer.ping() != 1 && System.currentTimeMillis() < lEnd)
            Thread.sleep(250);
        ServerAccess oAccess = TestContainer.access();
        assertEquals("running with scheduling and processing on", 2, oAccess.getServerMode());

        TestContainer.access();
        assertFalse(JSMonitorFailoverThread.getInstance().scan());
        assertEquals("localhost", ResourceFactory.getInstance().getCurrentSchedServer());
    }

    @Test
    public void primaryNamedInCapitalsIsThisHost() throws Exception
    {
        System.setProperty("js.primarySchedServer", "LOCALHOST");
        try
        {
            ResourceFactory.closeInstance();
            TestContainer.access();
            assertTrue(ResourceFactory.getInstance().isClientOnPrimarySchedServer());
        }
        finally
        {
            System.clearProperty("js.primarySchedServer");
            ResourceFactory.closeInstance();
        }
    }
}
