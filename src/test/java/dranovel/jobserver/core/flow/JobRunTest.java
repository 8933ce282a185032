/*
 * Builds jobs through the same calls the server uses and runs them by hand, with one container
 * launched for the class. tasklet makes a detached task template; createJob creates the job, finds
 * its id by name and stores one task per template at positions 1, 2 and so on; run starts the job
 * as admin and returns the run id. Only the type, name, IO-save column and input bean of a
 * template are copied into the stored task. BundleTaskletRunTest imports these three helpers, so
 * they serve both classes. The retry test kills and relaunches the container, replacing the shared
 * process.
 */
package dranovel.jobserver.core.flow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.melmevio.helloworld2.workflow.HelloWorldInput;
import org.melmevio.shellscript.client.ShellScriptInput;
import org.melmevio.shellscript.client.ShellScriptOutput;

import dranovel.jobserver.TestContainer;
import dranovel.jobserver.access.JobAccess;
import dranovel.jobserver.access.RemoteAppResourceProxy;
import dranovel.jobserver.access.TaskBeanAccess;
import dranovel.jobserver.core.flow.dba.JobModelRaw;
import dranovel.jobserver.core.flow.dba.TaskModelW;

/**
 * Jobs made through the server's create path (EJServerInf.createJob, TaskBeanAccess) and run by
 * hand through JobAccess, in a container started as the start script does.
 */
public class JobRunTest
{
    /**
     * Replaced by the retry test when it relaunches the container, so the kill after the class
     * reaches the current process.
     */
    private static Process _oContainer;

    @BeforeClass
    public static void startContainer() throws Exception
    {
        _oContainer = TestContainer.launch("-Djs.containerStartupMode=nstart");
        TestContainer.awaitReady(_oContainer, true);
    }

    @AfterClass
    public static void endContainer() throws Exception
    {
        TestContainer.kill(_oContainer);
    }

    static TaskModelW tasklet(String stType, Object oInput)
    {
        // Job id and position -1: the template itself is never stored, and createJob copies it
        // into a task of the real job.
        TaskModelW oTask = new TaskModelW(-1, -1);
        oTask.setType(stType);
        oTask.setName(stType);
        oTask.setIOSave(4);
        // A null input leaves the task without an input bean, as the helloworld1 tasklets are
        // used.
        if (oInput != null)
            oTask.setInputBean(oInput, Calendar.getInstance());
        return oTask;
    }

    static long createJob(String stName, int iRetryConfig, TaskModelW... oTasks) throws Exception
    {
        TestContainer.access();
        JobModelRaw oJob = new JobModelRaw();
        oJob.stName = stName;
        oJob.lJobGroup = 1;
        oJob.tRetryConfig = iRetryConfig;
        assertTrue(RemoteAppResourceProxy.getInstance().getEJServerInf().createJob(oJob));
        // Jobs are found by name, so each test gives its job a name of its own.
        long lJobId = TestContainer.queryLong("SELECT idjob FROM js_job WHERE stname=?", stName);
        for (int i = 0; i < oTasks.length; i++)
        {
            // Positions start at 1 and follow the order the templates are passed in, which is the
            // index taskletLog and outputBean take.
            TaskModelW oTask = new TaskModelW(lJobId, i + 1);
            // Only sttype, stname and iiosave are carried over by put; any other column of the
            // template is dropped.
            for (java.util.Map.Entry<String, Object> oE : oTasks[i].getColumnValues().entrySet())
                put(oTask, oE.getKey(), oE.getValue());
            if (oTasks[i].getInputBean() != null)
                oTask.setInputBean(oTasks[i].getInputBean(), oTasks[i].getInputBeanEffective());
            new TaskBeanAccess().updateTaskBeanTX(oTask);
        }
        return lJobId;
    }

    private static void put(TaskModelW oTask, String stColumn, Object oValue)
    {
        if (stColumn.equals("sttype"))
            oTask.setType((String) oValue);
        else if (stColumn.equals("stname"))
            oTask.setName((String) oValue);
        else if (stColumn.equals("iiosave"))
            oTask.setIOSave((Integer) oValue);
    }

    static long run(long lJobId) throws Exception
    {
        return new JobAccess().runJobTX(lJobId, null, null, "admin", null, -1, null, null);
    }

    private static ShellScriptInput script(String stBody, boolean bFailOnNonZero)
    {
        ShellScriptInput oInput = new ShellScriptInput();
        oInput.setScriptBody(stBody);
        oInput.setFailureOnNonZeroExit(bFailOnNonZero);
        return oInput;
    }

    @Test
    public void chainOfTaskletsRunsEachWithItsInputAndSucceeds() throws Exception
    {
        HelloWorldInput oAda = new HelloWorldInput();
        oAda.setPersonName("Ada");
        long lJobId = createJob("hello", 0, tasklet("helloworld1", null), tasklet("helloworld2", oAda));
        long lRunId = run(lJobId);
        assertEquals(StatusTable.COMPLETED, TestContainer.awaitRunEnd(lRunId));
        assertTrue(TestContainer.taskletLog(lJobId, lRunId, 1).contains("Hello out there"));
        assertTrue(TestContainer.taskletLog(lJobId, lRunId, 2).contains("Hello Ada"));
    }

    @Test
    public void shellScriptOutputBeanHoldsItsStdoutAndExitCode() throws Exception
    {
        long lJobId = createJob("shell", 0, tasklet("shellscript", script("echo first line\necho second line", true)));
        long lRunId = run(lJobId);
        assertEquals(StatusTable.COMPLETED, TestContainer.awaitRunEnd(lRunId));
        ShellScriptOutput oOut = (ShellScriptOutput) TestContainer.outputBean(lRunId, 1);
        assertEquals("first line\nsecond line\n", oOut.getStdout());
        assertEquals(Integer.valueOf(0), oOut.getExitStatus());
    }

    @Test
    public void taskletFailureEndsTheRunAsFailed() throws Exception
    {
        long lJobId = createJob("fails", 0, tasklet("shellscript", script("echo broken\nexit 3", true)),
                tasklet("helloworld1", null));
        long lRunId = run(lJobId);
        assertEquals(StatusTable.FAILURE, TestContainer.awaitRunEnd(lRunId));
        // An empty log shows that the tasklet at position 2 left no output.
        assertEquals("the tasklet after the failed one does not run", "", TestContainer.taskletLog(lJobId, lRunId, 2));
    }

    @Test
    public void runCutOffByAContainerCrashIsRetriedFromTheAbortedTasklet() throws Exception
    {
        // Retry config 1; the second tasklet sleeps 3 seconds, so it is still running when the
        // container is killed.
        long lJobId = createJob("retried", 1, tasklet("helloworld1", null),
                tasklet("shellscript", script("sleep 3\necho done", true)));
        long lRunId = run(lJobId);
        long lEnd = System.currentTimeMillis() + 30000;
        // Polls every 100 ms, for up to 30 seconds, for the second tasklet's status row, which
        // shows that it has begun.
        while (TestContainer.queryLong("SELECT COUNT(*) FROM js_opstatus WHERE idrun=? AND idop=2", lRunId) < 1
                && System.currentTimeMillis() < lEnd)
            Thread.sleep(100);
        TestContainer.kill(_oContainer);
        _oContainer = TestContainer.launch("-Djs.containerStartupMode=nstart");
        TestContainer.awaitReady(_oContainer, true);
        RemoteAppResourceProxy.getInstance().flagEJServerInfReset();

        lEnd = System.currentTimeMillis() + 30000;
        long lRetryId = -1;
        // Polls every 250 ms, for up to 30 seconds, for a run naming the killed run as its
        // original; -1 means none yet.
        while (lRetryId == -1 && System.currentTimeMillis() < lEnd)
        {
            lRetryId = TestContainer.queryLong("SELECT idrun FROM js_wbstatus WHERE idrunorig=?", lRunId);
            Thread.sleep(250);
        }
        assertTrue("a retry run of " + lRunId + " was made", lRetryId != -1);
        assertEquals(StatusTable.COMPLETED, TestContainer.awaitRunEnd(lRetryId));
        assertEquals("the completed tasklet is copied, not run again", 2,
                TestContainer.queryLong("SELECT tretrystate FROM js_opstatus WHERE idrun=? AND idop=1", lRetryId));
        assertEquals("the aborted tasklet runs again and completes", 1,
                TestContainer.queryLong("SELECT COUNT(*) FROM js_opstatus WHERE idrun=? AND idop=2 AND tretrystate=1 AND iexitstatus=1", lRetryId));
    }
}
