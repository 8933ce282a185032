/*
 * Before the container starts, installs runjobproc.sh and writes two tasklet bundles under the
 * test home's nortera directory, so both are in place when the container and the web tier come up.
 * The test creates a suspended dependency rule, a scheduled job held by it, a plain target job and
 * a caller job run in external JVM mode 2. The caller's first tasklet runs the target job by id
 * and its second allows the rule. Success is read from js_wbstatus: no held run while the rule is
 * suspended, completed runs of the caller and the target, then a completed run of the held job.
 */
package dranovel.jobserver.webapp.sys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Date;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import dranovel.jobserver.TestContainer;
import dranovel.jobserver.access.JobAccess;
import dranovel.jobserver.access.RemoteAppResourceProxy;
import dranovel.jobserver.access.TaskBeanAccess;
import dranovel.jobserver.core.flow.AllowRuleTasklet;
import dranovel.jobserver.core.flow.RelativeSched;
import dranovel.jobserver.core.flow.StatusTable;
import dranovel.jobserver.core.flow.dba.DepRuleModel;
import dranovel.jobserver.core.flow.dba.JobModelRaw;
import dranovel.jobserver.core.flow.dba.TaskModelW;
import dranovel.jobserver.server.EJServerInf;

/**
 * The relay service of the web tier (/jobserver/noderelay): a tasklet in an external JVM runs a
 * job and allows a dependency rule (reading back each state it sets), and both reach the container
 * through the web tier.
 */
public class NodeRelayServiceServletTest
{
    /**
     * The container and web tier processes, shared by the test and killed after it, web tier
     * first.
     */
    private static Process _oContainer;
    private static Process _oWeb;

    @BeforeClass
    public static void start() throws Exception
    {
        // Script and bundles are put in place before the container is launched.
        TestContainer.installScript("bin/toolbin/runjobproc.sh");
        bundle("runjob", RunJobTasklet.class);
        bundle("allowrule", AllowRuleTasklet.class);
        _oContainer = TestContainer.launch("-Djs.containerStartupMode=nstart");
        TestContainer.awaitReady(_oContainer, true);
        _oWeb = TestContainer.launchWebTier(File.createTempFile("web", ".out", TestContainer.home()));
    }

    @AfterClass
    public static void end() throws Exception
    {
        TestContainer.kill(_oWeb);
        TestContainer.kill(_oContainer);
    }

    /**
     * Writes the bundle descriptor; for "runjob" it holds name=runjob, version=1.0 and the
     * tasklet's full class name.
     */
    private static void bundle(String stType, Class<?> oTasklet) throws Exception
    {
        File oBundle = new File(TestContainer.home(), "nortera/" + stType);
        oBundle.mkdirs();
        Files.write(new File(oBundle, "tasklet.properties").toPath(), ("name=" + stType + "\nversion=1.0\ntaskletClass="
                + oTasklet.getName() + "\n").getBytes(StandardCharsets.UTF_8));
    }

    /** Creates the job and adds the tasklets (type, name) in order. */
    private static long create(EJServerInf oServer, JobModelRaw oJob, String... arTasklets) throws Exception
    {
        oJob.lJobGroup = 1;
        assertTrue(oServer.createJob(oJob));
        long lJobId = TestContainer.queryLong("SELECT idjob FROM js_job WHERE stname=?", oJob.stName);
        for (int i = 0; i < arTasklets.length; i += 2)
        {
            TaskModelW oTask = new TaskModelW(lJobId, i / 2 + 1);
            oTask.setType(arTasklets[i]);
            oTask.setName(arTasklets[i + 1]);
            oTask.setIOSave(1);
            new TaskBeanAccess().updateTaskBeanTX(oTask);
        }
        return lJobId;
    }

    @Test
    public void externalJvmTaskletRunsAJobAndAllowsARuleThroughTheWebTier() throws Exception
    {
        TestContainer.access();
        EJServerInf oServer = RemoteAppResourceProxy.getInstance().getEJServerInf();
        // The rule starts suspended, so the job that depends on it must not run yet.
        oServer.addRule(new DepRuleModel("relayed", null, DepRuleModel.STATE_SUSPENDED, null, null));
        JobModelRaw oHeld = new JobModelRaw();
        oHeld.stName = "held";
        oHeld.tSched = RelativeSched.SCHED_TYPE;
        oHeld.dtStart = new Date(System.currentTimeMillis() + 1000);
        oHeld.lField3 = 2;
        oHeld.tSkip = 2;
        oHeld.lSchedMax = 1;
        oHeld.stDepend1 = "relayed";
        long lHeld = create(oServer, oHeld, "helloworld1", "hello");
        JobModelRaw oTarget = new JobModelRaw();
        oTarget.stName = "target";
        long lTarget = create(oServer, oTarget, "helloworld1", "hello");
        JobModelRaw oCaller = new JobModelRaw();
        oCaller.stName = "caller";
        oCaller.tExtJvmMode = 2;
        // RunJobTasklet reads its own name as a job id, so its name is the target job's id; the
        // allowrule tasklet is named after the rule it allows.
        long lCaller = create(oServer, oCaller, "runjob", String.valueOf(lTarget), "allowrule", "relayed");
        // Three seconds takes the clock past the held job's start at +1 s, so a run would already
        // show if the rule did not hold it.
        Thread.sleep(3000);
        assertEquals("held while the rule is suspended", 0, TestContainer.queryLong("SELECT COUNT(*) FROM js_wbstatus WHERE idjob=?", lHeld));

        // Runs the caller by hand as admin and gets its run id.
        long lRun = new JobAccess().runJobTX(lCaller, null, null, "admin", null, -1, null, null);
        assertEquals(StatusTable.COMPLETED, TestContainer.awaitRunEnd(lRun));
        // The target's run is found in js_wbstatus by job id; only the caller's tasklet could have
        // started it.
        long lTargetRun = TestContainer.queryLong("SELECT idrun FROM js_wbstatus WHERE idjob=?", lTarget);
        assertTrue("the tasklet's run of the target job", lTargetRun > 0);
        assertEquals(StatusTable.COMPLETED, TestContainer.awaitRunEnd(lTargetRun));
        long lEnd = System.currentTimeMillis() + 20000;
        // Polls every 250 ms for up to 20 s while queryLong still gives -1 for the held job's run
        // id, which this loop treats as no row yet.
        while (TestContainer.queryLong("SELECT idrun FROM js_wbstatus WHERE idjob=?", lHeld) == -1 && System.currentTimeMillis() < lEnd)
            Thread.sleep(250);
        long lHeldRun = TestContainer.queryLong("SELECT idrun FROM js_wbstatus WHERE idjob=?", lHeld);
        assertTrue("the held job runs once the rule is allowed", lHeldRun > 0);
        assertEquals(StatusTable.COMPLETED, TestContainer.awaitRunEnd(lHeldRun));
    }
}
