/*
 * Runs one or two tasklets of the sample bundles per job inside a container that is started once
 * for the class and killed after it. Jobs are built and started with JobRunTest's static helpers:
 * tasklet gives a detached task template, createJob stores the job and its tasklets at positions
 * 1, 2 and so on, and run starts it by hand and returns the run id. Each test then waits for the
 * run's end status through TestContainer. It then checks what the tasklets left behind: an output
 * bean, a tasklet log, rows in the js_ tables, files under EJS-DATA, or mail taken in by a local
 * SMTP server.
 */
package dranovel.jobserver.core.flow;

import static dranovel.jobserver.core.flow.JobRunTest.createJob;
import static dranovel.jobserver.core.flow.JobRunTest.run;
import static dranovel.jobserver.core.flow.JobRunTest.tasklet;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.sql.Timestamp;

import javax.mail.internet.MimeMessage;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.melmevio.emailalert.client.EMailAlertInput;
import org.melmevio.helloworld4.client.HelloWorldOutput;
import org.melmevio.sparkapp.client.SparkAppInput;
import org.melmevio.sparkapp.client.SparkAppOutput;
import org.melmevio.triggerjob.client.TriggerInput;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import dranovel.jobserver.TestContainer;
import dranovel.jobserver.beans.jsutil.client.JobServerCleanupInput;

/**
 * Runs of the sample bundles' tasklets (ejs-home/nortera) in a container started as the start
 * script does.
 */
public class BundleTaskletRunTest
{
    /**
     * The one container shared by every test in the class, launched before the first test and
     * killed after the last.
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

    @Test
    public void sparkAppRunsItsScriptWithItsParametersAndForwardsItsInfoLog() throws Exception
    {
        SparkAppInput oInput = new SparkAppInput();
        // The script echoes its first two parameters to stdout and appends a line to info.log
        // beside the script itself, found through dirname of $0; the assertions below expect that
        // stdout in the output bean and that line in the tasklet's log.
        oInput.setScriptBody("echo \"$1 $2\"\necho driver started >> \"$(dirname \"$0\")/info.log\"\n");
        oInput.setParam1("alpha");
        oInput.setParam2("beta");
        oInput.setFailureOnNonZeroExit(true);
        // Retry config 0 and a single tasklet at position 1, which is the position outputBean and
        // taskletLog read below.
        long lJobId = createJob("spark", 0, tasklet("sparkapp", oInput));
        long lRunId = run(lJobId);
        assertEquals(StatusTable.COMPLETED, TestContainer.awaitRunEnd(lRunId));
        SparkAppOutput oOut = (SparkAppOutput) TestContainer.outputBean(lRunId, 1);
        assertEquals("alpha beta\n", oOut.getStdout());
        assertEquals(0, oOut.getExitStatus());
        assertTrue(TestContainer.taskletLog(lJobId, lRunId, 1).contains("driver started"));

        // The same input object is changed for a second job whose script exits with 4; with
        // failure on non-zero exit set, that exit code must end the run as FAILURE.
        oInput.setScriptBody("exit 4");
        lJobId = createJob("spark-fails", 0, tasklet("sparkapp", oInput));
        assertEquals(StatusTable.FAILURE, TestContainer.awaitRunEnd(run(lJobId)));
    }

    @Test
    public void helloWorldsLogTheNameAndAnExitRequestFailsTheTasklet() throws Exception
    {
        org.melmevio.helloworld3.client.HelloWorldInput oAda = new org.melmevio.helloworld3.client.HelloWorldInput();
        oAda.setPersonName("Ada");
        org.melmevio.helloworld4.client.HelloWorldInput oGrace = new org.melmevio.helloworld4.client.HelloWorldInput();
        oGrace.setPersonName("Grace");
        oGrace.setSleep(1);
        // The first run must still complete even though the second tasklet logs a warning; the
        // iwarn check below ties that warning to the tasklet's own status row at idop 2.
        oGrace.setActionType(4);
        long lJobId = createJob("hello34", 0, tasklet("helloworld3", oAda), tasklet("helloworld4", oGrace));
        long lRunId = run(lJobId);
        assertEquals(StatusTable.COMPLETED, TestContainer.awaitRunEnd(lRunId));
        assertTrue(TestContainer.taskletLog(lJobId, lRunId, 1).contains("Hello Ada"));
        assertTrue(TestContainer.taskletLog(lJobId, lRunId, 2).contains("Warning logged as the input asks: Hello Grace"));
        assertEquals("Hello Grace", ((HelloWorldOutput) TestContainer.outputBean(lRunId, 2)).getMessage());
        assertEquals("the warning is the tasklet's", 1, TestContainer.queryLong("SELECT iwarn FROM js_opstatus WHERE idrun=? AND idop=2", lRunId));

        // The second job reuses the second tasklet's input with no sleep and another action type,
        // and its run must fail.
        oGrace.setSleep(0);
        oGrace.setActionType(2);
        lJobId = createJob("hello4-exit", 0, tasklet("helloworld4", oGrace));
        assertEquals(StatusTable.FAILURE, TestContainer.awaitRunEnd(run(lJobId)));
    }

    @Test
    public void triggerRunsTheJobOfItsInputAndFailsOnAnUnknownOne() throws Exception
    {
        // The target job is never run by hand, so the run found below under its job id can only be
        // the one the trigger started.
        long lTargetId = createJob("trigger-target", 0, tasklet("helloworld1", null));
        TriggerInput oInput = new TriggerInput();
        oInput.setJobid(lTargetId);
        long lRunId = run(createJob("trigger", 0, tasklet("triggerjob", oInput)));
        assertEquals(StatusTable.COMPLETED, TestContainer.awaitRunEnd(lRunId));
        long lTargetRun = TestContainer.queryLong("SELECT idrun FROM js_wbstatus WHERE idjob=?", lTargetId);
        assertTrue("the target job has a run", lTargetRun > 0);
        assertEquals(StatusTable.COMPLETED, TestContainer.awaitRunEnd(lTargetRun));

        // No job is expected to exist with this id, so the trigger tasklet must fail its run.
        oInput.setJobid(987654);
        assertEquals(StatusTable.FAILURE, TestContainer.awaitRunEnd(run(createJob("trigger-unknown", 0, tasklet("triggerjob", oInput)))));
    }

    /**
     * Builds an alert input that bypasses the default SMTP server and sends to the given port on
     * the loopback address, to two recipients, with separate subjects for the normal and the error
     * case.
     */
    private static EMailAlertInput mail(int iPort)
    {
        EMailAlertInput oInput = new EMailAlertInput();
        oInput.setUseDefaultSMTPServer(false);
        oInput.setMailHost("127.0.0.1");
        oInput.setPort(iPort);
        oInput.setFromAddress("jobs@localhost");
        oInput.setToAddress(new String[] {"ada@localhost", "grace@localhost"});
        oInput.setSubject("all fine");
        oInput.setBodyText("the nightly run went well");
        oInput.setSubjectError("trouble");
        return oInput;
    }

    @Test
    public void eMailAlertSendsUnderItsConditionThroughItsSmtpServer() throws Exception
    {
        // Port 0 lets the system pick a free port, so the real port is read back from the started
        // server when the inputs are built.
        GreenMail oSmtp = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        oSmtp.start();
        try
        {
            EMailAlertInput oErrorOnly = mail(oSmtp.getSmtp().getPort());
            // This tasklet mails only on error; since the run completes, it must send nothing.
            oErrorOnly.setSendEmailWhenErrorOnly(true);
            EMailAlertInput oAlways = mail(oSmtp.getSmtp().getPort());
            oAlways.setSendTaskletReportSummary(true);
            long lRunId = run(createJob("mail", 0, tasklet("emailalert", oErrorOnly), tasklet("emailalert", oAlways)));
            assertEquals(StatusTable.COMPLETED, TestContainer.awaitRunEnd(lRunId));
            MimeMessage[] arMail = oSmtp.getReceivedMessages();
            // GreenMail keeps one received message per recipient, so the single mail of the second
            // tasklet to two addresses counts as 2.
            assertEquals("the error-only mail is not sent, the other reaches both addresses", 2, arMail.length);
            assertEquals("all fine", arMail[0].getSubject());
            assertEquals("jobs@localhost", arMail[0].getFrom()[0].toString());
            String stBody = GreenMailUtil.getBody(arMail[0]);
            assertTrue(stBody, stBody.startsWith("the nightly run went well") && stBody.contains("Tasklet Report Summary") && stBody.contains("name=emailalert"));
        }
        finally
        {
            // Stopped in finally so that a failed assertion does not leave the SMTP server
            // running.
            oSmtp.stop();
        }
    }

    @Test
    public void cleanupDeletesOldRecordsAndLogsAndKeepsRecentOnes() throws Exception
    {
        // 40 days back in milliseconds is 3,456,000,000, beyond the int range, hence the long
        // literal; with the 30-day limits below, this run is old enough to delete, while the one 2
        // days back is kept.
        long lOld = System.currentTimeMillis() - 40L * 24 * 3600 * 1000;
        long lRecent = System.currentTimeMillis() - 2L * 24 * 3600 * 1000;
        File oData = new File(TestContainer.home(), "EJS-DATA");
        // Run ids far from the ones the container hands out; index 0 is the old run and index 1
        // the recent one in both loops.
        long[] arRuns = {990001, 990002};
        long[] arTimes = {lOld, lRecent};
        for (int i = 0; i < 2; i++)
        {
            TestContainer.update("INSERT INTO js_taudit (dtAction, iAction, stActionKey) VALUES (?, 1, ?)", new Timestamp(arTimes[i]), "k" + i);
            TestContainer.update("INSERT INTO js_engstatus (idrun, dtexit) VALUES (?, ?)", arRuns[i], new Timestamp(arTimes[i]));
            // js_wbstatus takes its exit time as a millisecond number, where the other tables take
            // a Timestamp.
            TestContainer.update("INSERT INTO js_wbstatus (idrun, idjob, iexitstatus, dtexitwp) VALUES (?, 77, 2, ?)", arRuns[i], arTimes[i]);
            TestContainer.update("INSERT INTO js_opstatus (idrun, idop, idjob, iexitstatus) VALUES (?, 1, 77, 2)", arRuns[i]);
            // Each run also gets a system log file and a run-log folder holding one file under job
            // 77, so file cleanup is checked next to row cleanup.
            new File(oData, "sys-log").mkdirs();
            new File(oData, "sys-log/sys-log-" + arRuns[i] + ".txt").createNewFile();
            new File(oData, "ej-run/perm-data/77/run-log/" + arRuns[i]).mkdirs();
            new File(oData, "ej-run/perm-data/77/run-log/" + arRuns[i] + "/tb-1.txt").createNewFile();
        }
        JobServerCleanupInput oInput = new JobServerCleanupInput();
        oInput.setAuditTrailDays(30);
        oInput.setServerLoggingDays(30);
        oInput.setJobLoggingDays(30);
        // The web server limit is set although no web server log is seeded, which the tasklet must
        // report as nothing cleaned.
        oInput.setWebserverLogDays(10);
        oInput.setBackupDatabase(true);
        long lJobId = createJob("cleanup", 0, tasklet("jsutil", oInput));
        long lRunId = run(lJobId);
        assertEquals(StatusTable.COMPLETED, TestContainer.awaitRunEnd(lRunId));
        for (int i = 0; i < 2; i++)
        {
            // Rows expected per table: none for the old run and one for the recent run.
            long lLeft = i == 0 ? 0 : 1;
            assertEquals(lLeft, TestContainer.queryLong("SELECT COUNT(*) FROM js_taudit WHERE stActionKey=?", "k" + i));
            assertEquals(lLeft, TestContainer.queryLong("SELECT COUNT(*) FROM js_engstatus WHERE idrun=?", arRuns[i]));
            assertEquals(lLeft, TestContainer.queryLong("SELECT COUNT(*) FROM js_wbstatus WHERE idrun=?", arRuns[i]));
            assertEquals(lLeft, TestContainer.queryLong("SELECT COUNT(*) FROM js_opstatus WHERE idrun=?", arRuns[i]));
            assertEquals(i == 1, new File(oData, "sys-log/sys-log-" + arRuns[i] + ".txt").exists());
            assertEquals(i == 1, new File(oData, "ej-run/perm-data/77/run-log/" + arRuns[i]).exists());
        }
        // The folder of the cleanup's own run is recent and must be kept.
        assertTrue("the cleanup's own run stays", new File(oData, "ej-run/perm-data/" + lJobId + "/run-log/" + lRunId).exists());
        assertTrue(TestContainer.taskletLog(lJobId, lRunId, 1).contains("Web server log: nothing cleaned"));
        // Exactly one entry is expected, which holds only if the container's home had no backup
        // before this test.
        assertEquals("the database is backed up", 1, new File(oData, "db/backup").list().length);
    }
}
