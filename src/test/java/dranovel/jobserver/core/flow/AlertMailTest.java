package dranovel.jobserver.core.flow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.mail.Address;
import javax.mail.AuthenticationFailedException;
import javax.mail.Message;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.melmevio.shellscript.client.ShellScriptInput;
import org.nortera.bundle.workflow.Tasklet;
import org.nortera.bundle.workflow.TaskletInputContext;
import org.nortera.bundle.workflow.TaskletOutputContext;
import org.nortera.bundle.workflow.WorkflowContainer;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import dranovel.jobserver.TestContainer;
import dranovel.jobserver.access.JobAccess;
import dranovel.jobserver.access.RemoteAppResourceProxy;
import dranovel.jobserver.access.ServerAccess;
import dranovel.jobserver.access.TaskBeanAccess;
import dranovel.jobserver.access.UserAccess;
import dranovel.jobserver.core.flow.dba.JobModelRaw;
import dranovel.jobserver.core.flow.dba.TaskModelW;
import dranovel.jobserver.core.log.SysLog;
import dranovel.jobserver.util.PWShufflerUtil;

/**
 * Alert e-mails of a running container, sent to a local SMTP server (GreenMail) that only takes
 * mail from the login "alerts" with the password "secret". The SMTP settings go in through
 * ServerAccess.updateServerAlertInfo, with the password in its stored (shuffled) form.
 */
public class AlertMailTest
{
    /**
     * Shared by all tests; its received messages pile up over the whole class run, which is why
     * mails are picked out by recipient.
     */
    private static GreenMail _oSmtp;
    private static Process _oContainer;

    /** The tasklet of the "alerttest" bundle: it raises alerts through the three tasklet calls. */
    public static class AlertingTasklet implements Tasklet
    {
        /**
         * Sends three mails in one run: an output alert, a job alert through the workflow
         * container, and a plain message over the container's mail session. Any failure of the
         * last one is rethrown, so the run fails.
         */
        public void onExecute(TaskletInputContext oIn, TaskletOutputContext oOut)
        {
            oOut.sendAlert("disk quota low");
            WorkflowContainer oContainer = oIn.getJobContext().getWorkflowContainer();
            oContainer.sendEmailJobAlert("feed late");
            try
            {
                MimeMessage oMsg = new MimeMessage(oContainer.getEmailSession());
                oMsg.setFrom(new InternetAddress("tasklet@job.test"));
                oMsg.setRecipients(Message.RecipientType.TO, "report@job.test");
                oMsg.setSubject("own report");
                oMsg.setText("sent by the tasklet itself");
                // Transport.send uses the message's session, so this mail arrives only if the
                // container's session carries a working SMTP host, port and login.
                Transport.send(oMsg);
            }
            catch (Exception e)
            {
                throw new RuntimeException(e);
            }
        }
    }

    @BeforeClass
    public static void start() throws Exception
    {
        File oBundle = new File(TestContainer.home(), "nortera/alerttest");
        oBundle.mkdirs();
        // The directory name is the task type that the tasklet test passes to createJob, so a job
        // of type alerttest runs this class.
        Files.write(new File(oBundle, "tasklet.properties").toPath(), ("name=Alert test\nversion=1.0\ntaskletClass="
                + AlertingTasklet.class.getName() + "\n").getBytes(StandardCharsets.UTF_8));
        // The port is not fixed here; it is read back from the running server wherever the
        // settings need it.
        _oSmtp = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        _oSmtp.setUser("alerts@localhost", "alerts", "secret");
        _oSmtp.start();
        _oContainer = TestContainer.launch("-Djs.containerStartupMode=nstart");
        TestContainer.awaitReady(_oContainer, true);
        RemoteAppResourceProxy.getInstance().flagEJServerInfReset();
        // Also sets the system alert address that the error and warning test looks for.
        TestContainer.access().updateServerAlertInfo("127.0.0.1", "jobserver@localhost", "alerts",
                PWShufflerUtil.wackUsingDes("secret"), _oSmtp.getSmtp().getPort(), 1, "ops@sys.test", true, "", true);
    }

    @AfterClass
    public static void end() throws Exception
    {
        try
        {
            // The nulls and -1 clear the SMTP settings before the container is killed.
            new ServerAccess().updateServerAlertInfo(null, null, null, null, -1, 1, "", true, "", true);
        }
        finally
        {
            TestContainer.kill(_oContainer);
            _oSmtp.stop();
        }
    }

    /**
     * lGroup and stAlerts decide where alerts go: the group's addresses in the first test, the
     * job's own in the tasklet test. oInput is null for a task type that takes no input bean.
     */
    private static long createJob(String stName, long lGroup, String stAlerts, String stType, Object oInput)
            throws Exception
    {
        JobModelRaw oJob = new JobModelRaw();
        oJob.stName = stName;
        oJob.lJobGroup = lGroup;
        oJob.stAlertAddresses = stAlerts;
        assertTrue(RemoteAppResourceProxy.getInstance().getEJServerInf().createJob(oJob));
        long lJobId = TestContainer.queryLong("SELECT idjob FROM js_job WHERE stname=?", stName);
        TaskModelW oTask = new TaskModelW(lJobId, 1);
        oTask.setType(stType);
        oTask.setName(stType);
        oTask.setIOSave(4);
        if (oInput != null)
            oTask.setInputBean(oInput, Calendar.getInstance());
        new TaskBeanAccess().updateTaskBeanTX(oTask);
        return lJobId;
    }

    private static long runToEnd(long lJobId) throws Exception
    {
        long lRunId = new JobAccess().runJobTX(lJobId, null, null, "admin", null, -1, null, null);
        // Returns only after the run has ended, so the mail checks begin after any end-of-run
        // alert was raised.
        TestContainer.awaitRunEnd(lRunId);
        return lRunId;
    }

    /** Waits until iCount mails to this address have arrived (and a little longer for strays). */
    private static MimeMessage[] mailTo(String stAddress, int iCount) throws Exception
    {
        // Waits at most 30 s for iCount mails, then 500 ms more before reading again, so a late
        // extra mail still shows in the count the caller asserts.
        long lEnd = System.currentTimeMillis() + 30000;
        MimeMessage[] arMail;
        while ((arMail = received(stAddress)).length < iCount && System.currentTimeMillis() < lEnd)
            Thread.sleep(200);
        Thread.sleep(500);
        return received(stAddress);
    }

    private static MimeMessage[] received(String stAddress) throws Exception
    {
        List<MimeMessage> oList = new ArrayList<MimeMessage>();
        // A message is added once for each matching recipient, so a mail addressed twice to
        // stAddress is counted twice.
        for (MimeMessage oMsg : _oSmtp.getReceivedMessages())
            for (Address oTo : oMsg.getAllRecipients())
                if (((InternetAddress) oTo).getAddress().equals(stAddress))
                    oList.add(oMsg);
        return oList.toArray(new MimeMessage[0]);
    }

    @Test
    public void jobFailingInAGroupWithAlertAddressesMailsThemOnce() throws Exception
    {
        UserAccess oUsers = new UserAccess();
        long lGroup = oUsers.createJobGroup("alerted", "alerted group");
        // A return of 0 means the group's alert address was stored. The job itself has none, so
        // the mail can only come from the group.
        assertEquals(0, oUsers.updateJobGroup(lGroup, "alerted group", "team@group.test", "1", true));
        ShellScriptInput oScript = new ShellScriptInput();
        // exit 4, together with failure on a non-zero exit, makes the run fail, which raises the
        // job alert.
        oScript.setScriptBody("exit 4");
        oScript.setFailureOnNonZeroExit(true);
        long lRunId = runToEnd(createJob("nightly-load", lGroup, null, "shellscript", oScript));

        MimeMessage[] arMail = mailTo("team@group.test", 1);
        assertEquals(1, arMail.length);
        assertEquals("JS Job Alert: nightly-load", arMail[0].getSubject());
        assertEquals("jobserver@localhost", ((InternetAddress) arMail[0].getFrom()[0]).getAddress());
        assertTrue(GreenMailUtil.getBody(arMail[0]).contains("Job Run ID: " + lRunId));
    }

    @Test
    public void containerErrorsAndWarningsMailTheSystemAddressesButRawOnesDoNot() throws Exception
    {
        // The true flag marks a raw log line. Of the three calls, only the two with false may
        // produce mail.
        RemoteAppResourceProxy.getInstance().getEJServerInf().syslogProxy(SysLog.EXT_JVM_LOG_MODE.ERROR, true,
                "raw failure kept quiet", null);
        RemoteAppResourceProxy.getInstance().getEJServerInf().syslogProxy(SysLog.EXT_JVM_LOG_MODE.WARNING, false,
                "spool half full", null);
        RemoteAppResourceProxy.getInstance().getEJServerInf().syslogProxy(SysLog.EXT_JVM_LOG_MODE.ERROR, false,
                "spool disk gone", null);

        String stError = null, stWarning = null;
        long lEnd = System.currentTimeMillis() + 30000;
        // Polls until both expected mails are seen or 30 s pass. Every pass rechecks all mails, so
        // a raw line mailed late still fails the test.
        while ((stError == null || stWarning == null) && System.currentTimeMillis() < lEnd)
        {
            for (MimeMessage oMsg : received("ops@sys.test"))
            {
                String stBody = GreenMailUtil.getBody(oMsg);
                assertTrue("a raw log line is never mailed", !stBody.contains("raw failure kept quiet"));
                if (stBody.contains("spool disk gone"))
                    stError = oMsg.getSubject();
                if (stBody.contains("spool half full"))
                    stWarning = oMsg.getSubject();
            }
            Thread.sleep(200);
        }
        assertEquals("JS Engine Error Alert:", stError);
        assertEquals("JS Engine Warning Alert:", stWarning);
    }

    @Test
    public void taskletAlertsReachTheJobAlertAddressesAndItsOwnMailGoesOut() throws Exception
    {
        long lRunId = runToEnd(createJob("quota-watch", 1, "owner@job.test", "alerttest", null));
        // A completed run also shows that the tasklet's own Transport.send did not throw.
        assertEquals(StatusTable.COMPLETED, TestContainer.queryLong("SELECT iexitstatus FROM js_wbstatus WHERE idrun=?", lRunId));

        MimeMessage[] arMail = mailTo("owner@job.test", 2);
        assertEquals(2, arMail.length);
        // Line ends are normalised to \n so the blank line after the user-defined alert label can
        // be matched.
        String stBodies = (GreenMailUtil.getBody(arMail[0]) + GreenMailUtil.getBody(arMail[1])).replace("\r\n", "\n");
        assertTrue(stBodies.contains("disk quota low"));
        assertTrue(stBodies.contains("User defined email alert:\n\nfeed late"));
        assertEquals("JS Job Alert: quota-watch", arMail[0].getSubject());
        // The tasklet's own message reaches its recipient with the body it set.
        assertEquals("sent by the tasklet itself", GreenMailUtil.getBody(mailTo("report@job.test", 1)[0]));
    }

    @Test
    public void storedPasswordIsUnshuffledForSmtpLoginAndAClearOneIsRefused() throws Exception
    {
        // Uses the cache of this test JVM, filled in by hand, so the two sends differ only in the
        // form of the password.
        SystemEmailCache oCache = SystemEmailCache.getInstance();
        oCache.setEmailServerName("127.0.0.1");
        oCache.setMailPort(_oSmtp.getSmtp().getPort());
        oCache.setMailSecurityType(1);
        oCache.setEmailServerUser("alerts");
        oCache.setEmailServerPass(PWShufflerUtil.wackUsingDes("secret"));
        oCache.sendMail("pw@auth.test", "jobserver@localhost", "login", "shuffled");
        assertEquals(1, mailTo("pw@auth.test", 1).length);

        // The same login with the clear password is rejected by the SMTP server, and sendMail lets
        // the AuthenticationFailedException through.
        oCache.setEmailServerPass("secret");
        try
        {
            oCache.sendMail("pw@auth.test", "jobserver@localhost", "login", "clear");
            fail("a password stored in clear is not the login's password");
        }
        catch (AuthenticationFailedException e)
        {
            // expected
        }
    }
}
