package dranovel.jobserver.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.util.Calendar;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.melmevio.shellscript.client.ShellScriptInput;

import dranovel.jobserver.TestContainer;
import dranovel.jobserver.access.AgentAccess;
import dranovel.jobserver.access.DomainProcAccess;
import dranovel.jobserver.access.JobAccess;
import dranovel.jobserver.access.RemoteAppResourceProxy;
import dranovel.jobserver.access.TaskBeanAccess;
import dranovel.jobserver.core.flow.AgentInfo;
import dranovel.jobserver.core.flow.StatusTable;
import dranovel.jobserver.core.flow.dba.JobModelRaw;
import dranovel.jobserver.core.flow.dba.TaskModelW;
import dranovel.jobserver.util.ResourceFactory;

/**
 * A remote agent started by bin/startagent.sh beside a running container, under its own address
 * (127.0.0.2, a second loopback address) on js.agentPort: the runs of an AGENT partition whose
 * local share is frozen run on it and are killed there; once it stops and the local share thaws,
 * they run on the JobServer again. A second agent of the same host is refused.
 */
public class AgentRunTest
{
    private static final String AGENT_HOST = "127.0.0.2";
    private static Process _oContainer;
    private static Process _oAgent;
    private static Process _oWeb;
    private static long _lPartition;

    @BeforeClass
    public static void start() throws Exception
    {
        TestContainer.home();
        ServerSocket oFree = new ServerSocket(0);
        String stPort = String.valueOf(oFree.getLocalPort());
        oFree.close();
        System.setProperty("js.agentPort", stPort);
        System.setProperty("js.agentPartitions", "agents");
        // this JVM's settings are read once: they are read again with the agent port
        ResourceFactory.closeInstance();
        _oContainer = TestContainer.launch("-Djs.containerStartupMode=nstart", "-Djs.agentPort=" + stPort);
        TestContainer.awaitReady(_oContainer, true);
        DomainProcAccess oDp = new DomainProcAccess();
        _lPartition = oDp.createTX("agents", 2, false);
        oDp.updateClusterTypeTX(_lPartition, DomainProcAccess.ClusterType.AGENT, -1);
        oDp.updateLocalStateTX(_lPartition, 2);
        _oWeb = TestContainer.launchWebTier(File.createTempFile("web", ".out", TestContainer.home()));
        TestContainer.installScript("bin/startagent.sh");
        _oAgent = startAgent();
    }

    /** bin/startagent.sh for AGENT_HOST, its output in a file of the test's EJS_HOME. */
    private static Process startAgent() throws Exception
    {
        return new ProcessBuilder(new File(TestContainer.home(), "bin/startagent.sh").getPath(), AGENT_HOST).redirectErrorStream(true)
                .redirectOutput(File.createTempFile("agent", ".out", TestContainer.home())).start();
    }

    @AfterClass
    public static void end() throws Exception
    {
        TestContainer.kill(_oAgent);
        TestContainer.kill(_oWeb);
        TestContainer.kill(_oContainer);
        System.clearProperty("js.agentPort");
        System.clearProperty("js.agentPartitions");
        ResourceFactory.closeInstance();
    }

    private static long run(String stName, String stScript) throws Exception
    {
        JobModelRaw oJob = new JobModelRaw();
        oJob.stName = stName;
        oJob.lJobGroup = 1;
        oJob.lResourceGrp = _lPartition;
        assertTrue(RemoteAppResourceProxy.getInstance().getEJServerInf().createJob(oJob));
        long lJobId = TestContainer.queryLong("SELECT idjob FROM js_job WHERE stname=?", stName);
        TaskModelW oTask = new TaskModelW(lJobId, 1);
        oTask.setType("shellscript");
        oTask.setName("script");
        oTask.setIOSave(4);
        ShellScriptInput oInput = new ShellScriptInput();
        oInput.setScriptBody(stScript);
        oTask.setInputBean(oInput, Calendar.getInstance());
        new TaskBeanAccess().updateTaskBeanTX(oTask);
        return new JobAccess().runJobTX(lJobId, null, null, "admin", null, -1, null, null);
    }

    /** The dashboard's row of the agent in the partition. */
    private static AgentInfo agentRow(AgentAccess oAgents) throws Exception
    {
        return oAgents.getAgentInfoUsedByPartitionList(_lPartition).stream().filter(o -> AGENT_HOST.equals(o.getHostname()))
                .findFirst().get();
    }

    @Test
    public void agentPartitionRunsGoToTheAgentAndBackToTheJobServerOnceItStops() throws Exception
    {
        TestContainer.access();
        long lRun = run("on-agent", "echo on the agent");
        assertEquals(StatusTable.COMPLETED, TestContainer.awaitRunEnd(lRun));
        long lNode = TestContainer.queryLong("SELECT idnode FROM js_node WHERE sthostname=?", AGENT_HOST);
        assertTrue("agent registered", lNode > 0);
        assertEquals(lNode, TestContainer.queryLong("SELECT idnode FROM js_wbstatus WHERE idrun=?", lRun));
        long lJob = TestContainer.queryLong("SELECT idjob FROM js_wbstatus WHERE idrun=?", lRun);
        assertTrue(TestContainer.taskletLog(lJob, lRun, 1), TestContainer.taskletLog(lJob, lRun, 1).contains("Exit value=0"));

        // the dashboard's agent row and the agent's list of a running run, which is killed there
        long lLong = run("long-on-agent", "sleep 60");
        AgentAccess oAgents = new AgentAccess();
        long lEnd = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < lEnd && new DomainProcAccess().getRunningListFromAgentPartitionRO(_lPartition, AGENT_HOST, lNode).isEmpty())
            Thread.sleep(200);
        assertEquals(lLong, new DomainProcAccess().getRunningListFromAgentPartitionRO(_lPartition, AGENT_HOST, lNode).get(0).getRunId());
        AgentInfo oAgent = agentRow(oAgents);
        assertEquals(1, oAgent.getCurrentRunningSize());
        assertEquals(2, oAgent.getMaxSize());
        // a second agent of this host is refused before it touches the first one's records
        String stOpen = "SELECT COUNT(*) FROM js_nodestatus WHERE idnode=? AND dtexit IS NULL";
        assertEquals(1, TestContainer.queryLong(stOpen, lNode));
        assertEquals(1, startAgent().waitFor());
        assertEquals(StatusTable.PROCESSING, TestContainer.queryLong("SELECT iexitstatus FROM js_wbstatus WHERE idrun=?", lLong));
        assertEquals(1, TestContainer.queryLong(stOpen, lNode));
        assertEquals(1, agentRow(oAgents).getCurrentRunningSize());
        oAgents.killRunningJob(AGENT_HOST, lLong, "admin");
        assertEquals(StatusTable.TERMINATED, TestContainer.awaitRunEnd(lLong));

        TestContainer.kill(_oAgent);
        // the JobServer asks its agents now instead of at its next round
        RemoteAppResourceProxy.getInstance().getEJServerInf().checkNodeServerStatus(_lPartition, AGENT_HOST);
        lEnd = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < lEnd && oAgents.getAgentInfoUsedByPartitionList(_lPartition).stream()
                .anyMatch(o -> AGENT_HOST.equals(o.getHostname()) && o.isResponding()))
            Thread.sleep(200);
        new DomainProcAccess().updateLocalStateTX(_lPartition, 1);
        long lLocal = run("after-agent", "echo back home");
        assertEquals(StatusTable.COMPLETED, TestContainer.awaitRunEnd(lLocal));
        assertTrue("ran on the JobServer", TestContainer.queryLong("SELECT idnode FROM js_wbstatus WHERE idrun=?", lLocal) < 0);
    }
}
