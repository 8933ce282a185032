/*
 * Checks jobs that run in a JVM of their own, which the shipped script starts for each run. Jobs
 * are made with runExternalJob; awaitJobJvm then finds the started process by the run id on its
 * command line, which args reads whole from /proc, so the tests need Linux. The tests inspect that
 * command line, kill the process to check failure and retry handling, or call the script directly
 * for a run with no stored state. sysLog joins every system log file, both for assertions and for
 * failure messages. The partition settings written before the container starts are the ones the
 * JVM command line is checked against.
 */
package dranovel.jobserver.core.flow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.melmevio.shellscript.client.ShellScriptInput;

import dranovel.jobserver.TestContainer;
import dranovel.jobserver.access.JobAccess;
import dranovel.jobserver.access.RemoteAppResourceProxy;
import dranovel.jobserver.access.TaskBeanAccess;
import dranovel.jobserver.core.flow.dba.JobModelRaw;
import dranovel.jobserver.core.flow.dba.TaskModelW;
import dranovel.jobserver.core.view.OpStatusModel;

/**
 * Jobs marked to run in a JVM of their own (tExtJvmMode 2): the container starts
 * bin/toolbin/runjobproc.sh, which starts JVMStarterClient. The test's EJS_HOME gets the shipped
 * script and a setenv.sh that gives it this build's class path and the test's js.* settings.
 */
public class ExternalJvmRunTest
{
    /**
     * Shared by the class; the tests kill job JVMs, never this process.
     */
    private static Process _oContainer;
    /**
     * The installed copy of runjobproc.sh, kept so that the last test can call it directly.
     */
    private static File _oScript;

    @BeforeClass
    public static void startContainer() throws Exception
    {
        _oScript = TestContainer.installScript("bin/toolbin/runjobproc.sh");
        // -1: no partition heap limit (a NULL column reads as 0); the partition's extra JVM options
        TestContainer.update("UPDATE js_res_grp SET iExtJvmMaxMem=?, stOtherJvmOptions=? WHERE id=?", -1, "-Dejs.test.opt=1 -Xss2m", 1);
        _oContainer = TestContainer.launch("-Djs.containerStartupMode=nstart");
        TestContainer.awaitReady(_oContainer, true);
        // Flagged after the launch so that later getEJServerInf calls are made against this
        // container.
        RemoteAppResourceProxy.getInstance().flagEJServerInfReset();
    }

    @AfterClass
    public static void endContainer() throws Exception
    {
        TestContainer.kill(_oContainer);
        // Clears the partition's extra JVM options set at startup; its heap setting stays at -1.
        TestContainer.update("UPDATE js_res_grp SET stOtherJvmOptions=? WHERE id=?", null, 1);
    }

    /** An external-JVM job of one ShellScript tasklet; returns the id of its run, started now. */
    private static long runExternalJob(String stName, int iRetryConfig, int iMaxMem, String stScript) throws Exception
    {
        TestContainer.access();
        JobModelRaw oJob = new JobModelRaw();
        oJob.stName = stName;
        oJob.lJobGroup = 1;
        oJob.tExtJvmMode = 2;
        oJob.iExtJvmMaxMem = iMaxMem;
        oJob.tRetryConfig = iRetryConfig;
        // The id is then looked up by name, so each test passes a job name of its own.
        assertTrue(RemoteAppResourceProxy.getInstance().getEJServerInf().createJob(oJob));
        long lJobId = TestContainer.queryLong("SELECT idjob FROM js_job WHERE stname=?", stName);
        TaskModelW oTask = new TaskModelW(lJobId, 1);
        oTask.setType("shellscript");
        oTask.setName("shellscript");
        oTask.setIOSave(4);
        ShellScriptInput oInput = new ShellScriptInput();
        oInput.setScriptBody(stScript);
        oInput.setFailureOnNonZeroExit(true);
        // The input bean is stored with the current time as its effective time.
        oTask.setInputBean(oInput, Calendar.getInstance());
        new TaskBeanAccess().updateTaskBeanTX(oTask);
        // Starts the run by hand as admin and returns its run id.
        return new JobAccess().runJobTX(lJobId, null, null, "admin", null, -1, null, null);
    }

    /** The JVM started for the run, once it is there. */
    private static ProcessHandle awaitJobJvm(long lRunId) throws Exception
    {
        // Polls every 20 ms for up to 30 seconds; on timeout the error carries the whole system
        // log.
        long lEnd = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < lEnd)
        {
            for (ProcessHandle oP : ProcessHandle.allProcesses().toArray(ProcessHandle[]::new))
                if (args(oP).contains("-Djs.jvmRunID=" + lRunId))
                    return oP;
            Thread.sleep(20);
        }
        throw new AssertionError("no JVM for run " + lRunId + "; system log:\n" + sysLog());
    }

    /** The process's command line, read whole (ProcessHandle.Info cuts long ones off). */
    private static List<String> args(ProcessHandle oP)
    {
        try
        {
            // /proc/<pid>/cmdline holds the arguments separated by NUL bytes; split drops the
            // trailing empty piece after the last one.
            byte[] arLine = Files.readAllBytes(new File("/proc/" + oP.pid() + "/cmdline").toPath());
            return Arrays.asList(new String(arLine, StandardCharsets.UTF_8).split("\0"));
        }
        catch (java.io.IOException e)
        {
            // A process that has ended or cannot be read yields no arguments, so the search passes
            // over it.
            return Collections.emptyList();
        }
    }

    private static String sysLog() throws Exception
    {
        StringBuilder oAll = new StringBuilder();
        for (File oLog : new File(TestContainer.home(), "EJS-DATA/sys-log").listFiles())
            oAll.append(new String(Files.readAllBytes(oLog.toPath()), StandardCharsets.UTF_8));
        return oAll.toString();
    }

    @Test
    public void jobRunsInAJvmOfItsOwnWhoseLogReachesTheContainer() throws Exception
    {
        long lRunId = runExternalJob("ext-ok", 0, 128, "echo hi\nsleep 2");
        List<String> oArgs = args(awaitJobJvm(lRunId));
        // -Xmx128m follows from the 128 MB heap given to the job, -Dejs.test.opt=1 and -Xss2m come
        // from the partition options written before the container started, and the database port
        // must match the one this test JVM got.
        assertTrue(oArgs.toString(), oArgs.containsAll(Arrays.asList("-Xmx128m", "-Dejs.test.opt=1", "-Xss2m",
                "-Djs.jvmPartitionID=1", "-DEJS_HOME=" + TestContainer.home().getAbsolutePath(),
                "-Djs.dbPort=" + System.getProperty("js.dbPort"), "dranovel.jobserver.client.JVMStarterClient")));
        assertEquals(StatusTable.COMPLETED, TestContainer.awaitRunEnd(lRunId));
        // the JVM writes its own end; the container logs its stderr before it frees the slot
        long lEnd = System.currentTimeMillis() + 30000;
        // Polls every 100 ms, for up to 30 seconds, until partition 1 reports no running job.
        while (RemoteAppResourceProxy.getInstance().getEJServerInf().getRunningWbs(1) != 0 && System.currentTimeMillis() < lEnd)
            Thread.sleep(100);
        String stLog = sysLog();
        // (?s) lets the dot cross line breaks, so the exit line may sit anywhere in the joined
        // log.
        assertTrue(stLog, stLog.matches("(?s).*External JVM job run id " + lRunId + ": \\[\\w+\\] Exit value=0.*"));
        assertFalse("a clean run puts nothing on stderr", stLog.contains("Std Error from JVM job run id: " + lRunId));
    }

    @Test
    public void jvmThatDiesFailsTheRunAndWithRetryConfiguredIsRetriedOnce() throws Exception
    {
        // Retry config 0: this run is killed as soon as its JVM shows up and must simply fail.
        long lFailId = runExternalJob("ext-dies", 0, -1, "sleep 3");
        awaitJobJvm(lFailId).destroyForcibly();
        long lRetriedId = runExternalJob("ext-dies-retried", 1, -1, "sleep 3");
        ProcessHandle oJvm = awaitJobJvm(lRetriedId);
        // killed once its tasklet runs, so that the retry resumes from that tasklet's attempt
        long lTaskletEnd = System.currentTimeMillis() + 30000;
        // Polls every 20 ms, for up to 30 seconds, until the run has its first tasklet status row.
        while (TestContainer.queryLong("SELECT COUNT(*) FROM js_opstatus WHERE idrun=?", lRetriedId) < 1
                && System.currentTimeMillis() < lTaskletEnd)
            Thread.sleep(20);
        oJvm.destroyForcibly();

        assertEquals(StatusTable.FAILURE, TestContainer.awaitRunEnd(lFailId));
        // -1 means that no run names this one as its original, the same value the polling loop
        // below waits to leave.
        assertEquals(-1, TestContainer.queryLong("SELECT idrun FROM js_wbstatus WHERE idrunorig=?", lFailId));
        assertEquals(StatusTable.TERMINATED_RETRY, TestContainer.awaitRunEnd(lRetriedId));
        long lEnd = System.currentTimeMillis() + 30000;
        long lRetryId = -1;
        while (lRetryId == -1 && System.currentTimeMillis() < lEnd)
        {
            lRetryId = TestContainer.queryLong("SELECT idrun FROM js_wbstatus WHERE idrunorig=?", lRetriedId);
            Thread.sleep(250);
        }
        assertTrue("a retry run of " + lRetriedId + " was made", lRetryId != -1);
        assertEquals(StatusTable.COMPLETED, TestContainer.awaitRunEnd(lRetryId));
        // Exactly one run names the killed run as its original.
        assertEquals(1, TestContainer.queryLong("SELECT COUNT(*) FROM js_wbstatus WHERE idrunorig=?", lRetriedId));

        // the retry's tasklet data is its own: the job's next run is no retry
        long lNextId = new JobAccess().runJobTX(TestContainer.queryLong("SELECT idjob FROM js_job WHERE stname=?",
                "ext-dies-retried"), null, null, "admin", null, -1, null, null);
        assertEquals(StatusTable.COMPLETED, TestContainer.awaitRunEnd(lNextId));
        assertEquals(OpStatusModel.RETRY_STATE_NONE, TestContainer.queryLong("SELECT tretrystate FROM js_opstatus WHERE idrun=?", lNextId));
    }

    @Test
    public void jvmForARunWithoutStoredStateExitsWithTheStartupProblemCode() throws Exception
    {
        // Runs the installed script itself for run id 999999, which has no stored state, with
        // stdout and stderr joined into a temp file in the test home.
        Process oJvm = new ProcessBuilder(_oScript.getPath(), "999999", "1", "nill", "nill")
                .redirectErrorStream(true).redirectOutput(File.createTempFile("extjvm", ".out", TestContainer.home())).start();
        // Waits up to 60 seconds, so a JVM that hangs fails the test here rather than at the exit
        // code.
        assertTrue(oJvm.waitFor(60, TimeUnit.SECONDS));
        assertEquals(5, oJvm.exitValue());
    }
}
