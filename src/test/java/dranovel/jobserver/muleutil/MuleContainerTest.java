/*
 * Prepares a test home with the shipped Mule service configuration and a mulehello tasklet bundle,
 * then launches a container with Mule on. Each run creates a job with one mulehello task carrying
 * a person name, waits for COMPLETED and returns the task's log, which the test searches for the
 * reply text. The saved Mule server state is switched on before launch and off after the container
 * is killed.
 */
package dranovel.jobserver.muleutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.melmevio.helloworld2.workflow.HelloWorldInput;

import dranovel.jobserver.TestContainer;
import dranovel.jobserver.access.JobAccess;
import dranovel.jobserver.access.RemoteAppResourceProxy;
import dranovel.jobserver.access.TaskBeanAccess;
import dranovel.jobserver.core.flow.StatusTable;
import dranovel.jobserver.core.flow.dba.JobModelRaw;
import dranovel.jobserver.core.flow.dba.TaskModelW;

/**
 * A container started with js.useMule=true and the Mule server switched on builds its Mule context
 * from the shipped sys/mule-conf; a tasklet reaches the HelloWorld component through
 * JobContext.getMuleClient().
 */
public class MuleContainerTest
{
    /**
     * Kept so endContainer kills this class's container.
     */
    private static Process _oContainer;

    @BeforeClass
    public static void startContainer() throws Exception
    {
        File oHome = TestContainer.home();
        File oConf = new File(oHome, "sys/mule-conf/sample-services.xml");
        // Files.copy creates no parent directories, hence mkdirs; without REPLACE_EXISTING it also
        // throws if the target file is already there.
        oConf.getParentFile().mkdirs();
        Files.copy(new File("ejs-home/sys/mule-conf/sample-services.xml").toPath(), oConf.toPath());
        File oBundle = new File(oHome, "nortera/mulehello");
        oBundle.mkdirs();
        // The bundle's properties name the tasklet and input classes through getName, so renaming
        // either class keeps this file in step.
        Files.write(new File(oBundle, "tasklet.properties").toPath(), ("name=Mule Hello\nversion=1.0\ntaskletClass="
                + MuleHelloTasklet.class.getName() + "\ninputBeanClass=" + HelloWorldInput.class.getName() + "\n")
                .getBytes(StandardCharsets.UTF_8));
        // Saved before launch so the new container starts with the Mule server switched on.
        TestContainer.access().saveMuleServerState(true);
        _oContainer = TestContainer.launch("-Djs.containerStartupMode=nstart", "-Djs.useMule=true",
                "-Dmule.working.dir=" + new File(oHome, "EJS-DATA/mule").getAbsolutePath());
        TestContainer.awaitReady(_oContainer, true);
        RemoteAppResourceProxy.getInstance().flagEJServerInfReset();
    }

    @AfterClass
    public static void endContainer() throws Exception
    {
        TestContainer.kill(_oContainer);
        // Switched back off once the container is gone, so later classes launch without Mule.
        TestContainer.access().saveMuleServerState(false);
    }

    private static String runHello(String stName) throws Exception
    {
        JobModelRaw oJob = new JobModelRaw();
        // The name is built from the person name, so the empty-name run's job is called just
        // "mule-".
        oJob.stName = "mule-" + stName;
        oJob.lJobGroup = 1;
        assertTrue(RemoteAppResourceProxy.getInstance().getEJServerInf().createJob(oJob));
        long lJobId = TestContainer.queryLong("SELECT idjob FROM js_job WHERE stname=?", oJob.stName);
        HelloWorldInput oInput = new HelloWorldInput();
        oInput.setPersonName(stName);
        TaskModelW oTask = new TaskModelW(lJobId, 1);
        // The type mulehello is the same name as the bundle directory written in startContainer.
        oTask.setType("mulehello");
        oTask.setName("mulehello");
        oTask.setInputBean(oInput, Calendar.getInstance());
        new TaskBeanAccess().updateTaskBeanTX(oTask);
        long lRunId = new JobAccess().runJobTX(lJobId, null, null, "admin", null, -1, null, null);

        // Asserting COMPLETED first makes a tasklet exception fail here, before the log is read.
        assertEquals(StatusTable.COMPLETED, TestContainer.awaitRunEnd(lRunId));
        return TestContainer.taskletLog(lJobId, lRunId, 1);
    }

    @Test
    public void taskletGetsHelloWorldsReplyThroughTheJobContextsMuleClient() throws Exception
    {
        String stLog = runHello("Ada");
        assertTrue(stLog, stLog.contains("Mule replied: Hello there Ada!"));
        // The empty name checks the second reply text.
        stLog = runHello("");
        assertTrue(stLog, stLog.contains("Mule replied: What is your name?"));
    }
}
