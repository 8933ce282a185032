/*
 * Starts one job server container for the whole class, after writing a tasklet.properties file
 * that registers AllowRuleTasklet in an allowrule bundle folder under the container home. Jobs are
 * created through the server interface, and their tasklets are written with TaskBeanAccess. Each
 * test then polls js_job and js_wbstatus over a fresh database connection to see which runs the
 * scheduler queued on its own, and at what times. The tests sleep and poll on wall-clock time, so
 * their assertions depend on the container keeping up with schedules measured in seconds. The
 * remote server proxy is flagged for reset both after the container starts and after it is killed.
 */
package dranovel.jobserver.core.flow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.melmevio.shellscript.client.ShellScriptInput;

import dranovel.jobserver.TestContainer;
import dranovel.jobserver.access.JobAccess;
import dranovel.jobserver.access.RemoteAppResourceProxy;
import dranovel.jobserver.access.ServerAccess;
import dranovel.jobserver.access.TaskBeanAccess;
import dranovel.jobserver.core.flow.dba.DepRuleModel;
import dranovel.jobserver.core.flow.dba.JobModelRaw;
import dranovel.jobserver.core.flow.dba.TaskModelW;
import dranovel.jobserver.server.EJServerInf;

/**
 * Jobs that the scheduler of a running container runs by itself: on a pattern schedule, held by a
 * dependency rule, and while the scheduler is switched off and on.
 */
public class ScheduledRunTest
{
    /**
     * The container process that all tests share; it is started once before them and killed once
     * after them.
     */
    private static Process _oContainer;

    @BeforeClass
    public static void startContainer() throws Exception
    {
        // The bundle folder is written before launch; the dependency-rule test later adds tasklets
        // of type allowrule.
        File oBundle = new File(TestContainer.home(), "nortera/allowrule");
        oBundle.mkdirs();
        Files.write(new File(oBundle, "tasklet.properties").toPath(), ("name=Allow Rule\nversion=1.0\ntaskletClass="
                + AllowRuleTasklet.class.getName() + "\n").getBytes(StandardCharsets.UTF_8));
        _oContainer = TestContainer.launch("-Djs.containerStartupMode=nstart");
        TestContainer.awaitReady(_oContainer, true);
        RemoteAppResourceProxy.getInstance().flagEJServerInfReset();
    }

    @AfterClass
    public static void endContainer() throws Exception
    {
        TestContainer.kill(_oContainer);
        RemoteAppResourceProxy.getInstance().flagEJServerInfReset();
    }

    private static EJServerInf server() throws Exception
    {
        // Calls TestContainer.access() before each fetch of the server interface and discards the
        // ServerAccess it returns.
        TestContainer.access();
        return RemoteAppResourceProxy.getInstance().getEJServerInf();
    }

    /** A job every lSeconds seconds from dtStart (no schedule for lSeconds 0). */
    private static JobModelRaw job(String stName, Date dtStart, long lSeconds)
    {
        JobModelRaw oJob = new JobModelRaw();
        oJob.stName = stName;
        oJob.lJobGroup = 1;
        // With lSeconds 0 the job keeps its default schedule fields; the tests use such jobs only
        // for runs they start by hand.
        if (lSeconds > 0)
        {
            oJob.tSched = RelativeSched.SCHED_TYPE;
            oJob.dtStart = dtStart;
            // lField3 carries the interval in seconds, so job("twice", start, 2) asks for a run
            // every 2 seconds from start.
            oJob.lField3 = lSeconds;
        }
        return oJob;
    }

    /** Creates the job through the server and adds the tasklets (type, name, input) in order. */
    private static long create(JobModelRaw oJob, Object... oTasklets) throws Exception
    {
        assertTrue(server().createJob(oJob));
        // The job id is found by name, so job names must differ across tests that share the one
        // container database; it is -1 if no row matches.
        long lJobId = queryLong("SELECT idjob FROM js_job WHERE stname=?", oJob.stName);
        // oTasklets is read in triples, so six arguments make tasks 1 and 2 at i=0 and i=3; a
        // length that is not a multiple of 3 indexes past the array's end.
        for (int i = 0; i < oTasklets.length; i += 3)
        {
            TaskModelW oTask = new TaskModelW(lJobId, i / 3 + 1);
            oTask.setType((String) oTasklets[i]);
            oTask.setName((String) oTasklets[i + 1]);
            oTask.setIOSave(1);
            // A null input leaves the task without a stored input bean; otherwise the bean takes
            // effect from the current time.
            if (oTasklets[i + 2] != null)
                oTask.setInputBean(oTasklets[i + 2], Calendar.getInstance());
            new TaskBeanAccess().updateTaskBeanTX(oTask);
        }
        return lJobId;
    }

    private static ShellScriptInput script(String stBody)
    {
        ShellScriptInput oInput = new ShellScriptInput();
        oInput.setScriptBody(stBody);
        // A nonzero exit fails the tasklet, which is why script("exit 1") makes the firstFails run
        // end in FAILURE.
        oInput.setFailureOnNonZeroExit(true);
        return oInput;
    }

    private static long queryLong(String stSql, Object... oArgs) throws Exception
    {
        List<Long> arValues = queryLongs(stSql, oArgs);
        // Returns -1 when no row comes back; a COUNT(*) query always yields one row.
        return arValues.isEmpty() ? -1 : arValues.get(0);
    }

    private static List<Long> queryLongs(String stSql, Object... oArgs) throws Exception
    {
        // Each query opens its own connection and closes it in finally, even when the query
        // throws.
        Connection oCon = TestContainer.db();
        try
        {
            PreparedStatement oStmt = oCon.prepareStatement(stSql);
            for (int i = 0; i < oArgs.length; i++)
                oStmt.setObject(i + 1, oArgs[i]);
            ResultSet oRs = oStmt.executeQuery();
            List<Long> arValues = new ArrayList<Long>();
            while (oRs.next())
                arValues.add(oRs.getLong(1));
            return arValues;
        }
        finally
        {
            oCon.close();
        }
    }

    private static long runs(long lJobId) throws Exception
    {
        // Counts the job's runs, one js_wbstatus row per run.
        return queryLong("SELECT COUNT(*) FROM js_wbstatus WHERE idjob=?", lJobId);
    }

    /** Waits up to iSeconds for the query to give at least lValue; returns what it gave last. */
    private static long await(long lValue, int iSeconds, String stSql, Object... oArgs) throws Exception
    {
        // The 1000L keeps the millisecond product in long arithmetic.
        long lEnd = System.currentTimeMillis() + iSeconds * 1000L;
        long lGot = queryLong(stSql, oArgs);
        // Polls every 250 ms and returns the last value even when it is still below lValue, so
        // callers must assert on the result; await(1, 20, ...) gives up after about 20 seconds.
        while (lGot < lValue && System.currentTimeMillis() < lEnd)
        {
            Thread.sleep(250);
            lGot = queryLong(stSql, oArgs);
        }
        return lGot;
    }

    @Test
    public void patternJobRunsByItselfUntilItsRunCountOrEndDate() throws Exception
    {
        // The start is rounded down to a whole second and then moved 5 s ahead, so stored dtsched
        // values can equal it exactly; for example, now = 12345678 ms gives (12345 + 5) * 1000 =
        // 12350000.
        long lStart = (System.currentTimeMillis() / 1000 + 5) * 1000;
        JobModelRaw oCount = job("twice", new Date(lStart), 2);
        // Caps the first job at two runs.
        oCount.lSchedMax = 2;
        JobModelRaw oUntil = job("until", new Date(lStart), 2);
        // The second job instead has lSchedMax -2 and ends 3 s after its start, so with a 2 s
        // interval only the runs at lStart and lStart + 2000 fall before the end date.
        oUntil.lSchedMax = -2;
        oUntil.dtEndBy = new Date(lStart + 3000);
        // Both jobs are created before the first wait, so they tick on the same schedule at the
        // same time.
        for (long lJobId : new long[] { create(oCount, "helloworld1", "hello", null), create(oUntil, "helloworld1", "hello", null) })
        {
            // Waits until the job's status reaches at least STATUS_PENDING, then asserts that it
            // is exactly that.
            assertEquals(JobModelRaw.STATUS_PENDING,
                    await(JobModelRaw.STATUS_PENDING, 30, "SELECT tStatus FROM js_job WHERE idjob=?", lJobId));
            // The extra 3 s would leave room for a third run at lStart + 4000 if the cap or the
            // end date were ignored.
            Thread.sleep(3000);
            assertEquals(2, runs(lJobId));
            List<Long> arRuns = queryLongs("SELECT idrun FROM js_wbstatus WHERE idjob=? ORDER BY dtsched", lJobId);
            // The dtsched values read as longs must equal the exact scheduled instants, lStart and
            // lStart + 2000.
            assertEquals(Arrays.asList(lStart, lStart + 2000),
                    queryLongs("SELECT dtsched FROM js_wbstatus WHERE idjob=? ORDER BY dtsched", lJobId));
            for (long lRunId : arRuns)
                assertEquals(StatusTable.COMPLETED, TestContainer.awaitRunEnd(lRunId));
        }
    }

    @Test
    public void jobWaitsOnItsDependencyRuleUntilTheJobThatAllowsItSucceeds() throws Exception
    {
        // The suspended rule afterFirst is what holds the second job, through its stDepend1.
        server().addRule(new DepRuleModel("afterFirst", null, DepRuleModel.STATE_SUSPENDED, null, null));
        JobModelRaw oSecond = job("second", new Date(System.currentTimeMillis() + 1000), 2);
        oSecond.stDepend1 = "afterFirst";
        oSecond.tSkip = 2;
        // One run at most, so the later count of 1 means exactly the run that the rule let
        // through.
        oSecond.lSchedMax = 1;
        long lSecond = create(oSecond, "helloworld1", "hello", null);
        // Both hand-run jobs end with an allowrule tasklet named after the rule; the failing one
        // stops at its first tasklet, whose script exits with 1.
        long lFails = create(job("firstFails", null, 0), "shellscript", "broken", script("exit 1"),
                "allowrule", "afterFirst", null);
        long lFirst = create(job("first", null, 0), "shellscript", "work", script("sleep 1"),
                "allowrule", "afterFirst", null);

        JobAccess oAccess = new JobAccess();
        assertEquals(StatusTable.FAILURE, TestContainer.awaitRunEnd(oAccess.runJobTX(lFails, null, null, "admin", null, -1, null, null)));
        // The second job's first scheduled time is about 1 s after its creation, so 4 s later it
        // would have a run if the failed job had released the rule.
        Thread.sleep(4000);
        assertEquals("held while the rule is suspended", 0, runs(lSecond));

        long lRunId = oAccess.runJobTX(lFirst, null, null, "admin", null, -1, null, null);
        assertEquals(StatusTable.COMPLETED, TestContainer.awaitRunEnd(lRunId));
        // After the first job completes, the held job must get its single run within 20 s.
        assertEquals(1, await(1, 20, "SELECT COUNT(*) FROM js_wbstatus WHERE idjob=?", lSecond));
        long lSecondRun = queryLong("SELECT idrun FROM js_wbstatus WHERE idjob=?", lSecond);
        // Compares the time the held run entered the queue with the exit time of op 1 (the sleep
        // script) of the first job's run, matched only when that op's exit status is COMPLETED.
        assertTrue("queued after the first job's work succeeded",
                queryLong("SELECT dtenterq FROM js_wbstatus WHERE idrun=?", lSecondRun)
                        >= queryLong("SELECT dtexit FROM js_opstatus WHERE idrun=? AND idop=1 AND iexitstatus=?",
                                lRunId, OpStatusTable.COMPLETED));
        assertEquals(StatusTable.COMPLETED, TestContainer.awaitRunEnd(lSecondRun));
    }

    @Test
    public void switchedOffSchedulersStopScheduledRunsUntilSwitchedOnAgain() throws Exception
    {
        // A job every 2 s from 1 s ahead, with no run cap, so it keeps ticking until it is
        // stopped.
        JobModelRaw oJob = job("ticking", new Date(System.currentTimeMillis() + 1000), 2);
        oJob.tSkip = 2;
        long lJobId = create(oJob, "helloworld1", "hello", null);
        ServerAccess oAccess = TestContainer.access();
        EJServerInf oServer = server();
        try
        {
            // Waits for a first run, so the scheduler is known to be active before it is switched
            // off; the count returned here is not checked.
            await(1, 20, "SELECT COUNT(*) FROM js_wbstatus WHERE idjob=?", lJobId);
            oServer.setMasterQueueState(false); // queue closed, scheduler on
            // The first round switches off through ServerAccess and back on with enableAll; the
            // second round uses the server interface with the argument 1.
            oAccess.disableSched();
            assertStopsAndResumes(lJobId, () -> oAccess.enableAll());

            oServer.disableSched(1);
            assertStopsAndResumes(lJobId, () -> oServer.enableSched(1));
        }
        finally
        {
            // Stops the endless ticking job so that it queues no runs into later tests on the
            // shared container.
            oServer.stopJob(lJobId);
        }
    }

    /**
     * Lets the switch-on call throw checked exceptions, which Runnable.run cannot.
     */
    private interface Action
    {
        void run() throws Exception;
    }

    private static void assertStopsAndResumes(long lJobId, Action oSwitchOn) throws Exception
    {
        // Gives a run that was already under way at switch-off a second to appear before the
        // baseline count is taken.
        Thread.sleep(1000);
        long lRuns = runs(lJobId);
        // 5 s spans more than two of the job's 2 s intervals, so a scheduler that was still on
        // would add rows here.
        Thread.sleep(5000);
        assertEquals("no run while switched off", lRuns, runs(lJobId));
        oSwitchOn.run();
        // Once switched on, at least one more run must appear within 15 s.
        assertTrue("runs again once switched on",
                await(lRuns + 1, 15, "SELECT COUNT(*) FROM js_wbstatus WHERE idjob=?", lJobId) > lRuns);
    }
}
