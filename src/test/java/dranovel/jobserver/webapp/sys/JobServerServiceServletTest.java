/*
 * Starts a container, then the web tier as a second process whose output goes to a temp file under
 * the test home. The one test creates a shellscript job through the server interface and triggers
 * it by name through ServerAccess, polling js_wbstatus until the run completes. It then calls the
 * Hessian service directly to fetch and search run reports, export the job and its group, and
 * pause, activate, copy, trigger and retire jobs, checking job status in js_job. Last,
 * ServerAccess's status text must list the web server as active. Teardown kills the web tier
 * before the container.
 */
package dranovel.jobserver.webapp.sys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Calendar;
import java.util.List;
import java.util.HashMap;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.melmevio.shellscript.client.ShellScriptInput;

import com.caucho.hessian.client.HessianProxyFactory;

import dranovel.jobserver.TestContainer;
import dranovel.jobserver.access.RemoteAppResourceProxy;
import dranovel.jobserver.access.ServerAccess;
import dranovel.jobserver.access.TaskBeanAccess;
import dranovel.jobserver.core.flow.StatusTable;
import dranovel.jobserver.core.flow.dba.JobModelRaw;
import dranovel.jobserver.core.flow.dba.TaskModelW;
import dranovel.jobserver.wsi.JobExportInfo;
import dranovel.jobserver.wsi.JobRunReport;
import dranovel.jobserver.wsi.JobServerOpenService;

/**
 * The web server's Hessian service at /jobserver/simplesoa, reached as ServerAccess reaches it,
 * with a running container and the web tier as startweb.sh runs it: a job is triggered and runs,
 * its run is reported and the job exported; the status report finds the web server.
 */
public class JobServerServiceServletTest
{
    private static Process _oContainer;
    private static Process _oWeb;

    @BeforeClass
    public static void start() throws Exception
    {
        _oContainer = TestContainer.launch("-Djs.containerStartupMode=nstart");
        TestContainer.awaitReady(_oContainer, true);
        // The web tier's output goes to a fresh temp file under the test home.
        _oWeb = TestContainer.launchWebTier(File.createTempFile("web", ".out", TestContainer.home()));
    }

    @AfterClass
    public static void end() throws Exception
    {
        // The web tier goes first, then the container it talks to.
        TestContainer.kill(_oWeb);
        TestContainer.kill(_oContainer);
    }

    /**
     * Overloading is enabled so that service methods sharing a name are told apart by their
     * argument types.
     */
    private static HessianProxyFactory factory()
    {
        HessianProxyFactory oFactory = new HessianProxyFactory();
        oFactory.setOverloadEnabled(true);
        return oFactory;
    }

    @Test
    public void outsideClientTriggersReportsAndExportsAJob() throws Exception
    {
        ServerAccess oAccess = TestContainer.access();
        JobModelRaw oJob = new JobModelRaw();
        oJob.stName = "ws_job";
        oJob.lJobGroup = 1;
        assertTrue(RemoteAppResourceProxy.getInstance().getEJServerInf().createJob(oJob));
        // createJob answers only true or false, so the job id is read back by its name.
        TaskModelW oTask = new TaskModelW(TestContainer.queryLong("SELECT idjob FROM js_job WHERE stname=?", "ws_job"), 1);
        oTask.setType("shellscript");
        oTask.setName("script");
        oTask.setIOSave(4);
        ShellScriptInput oInput = new ShellScriptInput();
        oInput.setScriptBody("echo from outside");
        oTask.setInputBean(oInput, Calendar.getInstance());
        new TaskBeanAccess().updateTaskBeanTX(oTask);

        // The trigger answers a positive run id on success.
        long lRun = oAccess.simpleWebServiceJobserverJobTrigger("ws_job", "default", 7, new HashMap<String, Object>(), null);
        assertTrue("run id " + lRun, lRun > 0);
        // Polls every 250 ms for up to 60 s; the loop also ends on timeout, so the assert after it
        // checks the final status.
        long lEnd = System.currentTimeMillis() + 60000;
        while (TestContainer.queryLong("SELECT iexitstatus FROM js_wbstatus WHERE idrun=?", lRun) != StatusTable.COMPLETED
                && System.currentTimeMillis() < lEnd)
            Thread.sleep(250);
        assertEquals(StatusTable.COMPLETED, TestContainer.queryLong("SELECT iexitstatus FROM js_wbstatus WHERE idrun=?", lRun));
        // An unknown job name gives -1, and a null property map is accepted.
        assertEquals(-1, oAccess.simpleWebServiceJobserverJobTrigger("no_such_job", "default", 7, null, null));

        JobServerOpenService oService = (JobServerOpenService) factory().create(JobServerOpenService.class,
                "http://localhost:" + System.getProperty("js.webServerHttpPort") + "/jobserver/simplesoa");
        JobRunReport oReport = oService.getJobRunReport("default", "ws_job", lRun);
        assertEquals("Completed", oReport.getStatus());
        assertTrue(oReport.getOutput(), oReport.getOutput().contains("from outside"));
        // At this point only ws_job matches "ws_*" (the CLONE copy comes later) and it has one
        // completed run, so exactly one report is expected within the limit of 10.
        List<JobRunReport> oFound = oService.searchJobRunReport("default", "ws_*", null, "Completed", null, 10,
                false, false, false, false, false, null, null);
        assertEquals(1, oFound.size());
        JobExportInfo oExport = oService.exportJob("default", "ws_job", -1);
        assertEquals("ws_job", oExport.getJobName());
        assertEquals("default", oExport.getPartition());
        assertTrue(oExport.getExportDocument().contains("echo from outside"));
        assertTrue(oService.exportJobGroup("default", null, null).stream().anyMatch(e -> e.getJobName().equals("ws_job")));

        // job controls: pause and activate, a pending copy the scheduler holds, and an unknown job
        long lJob = oExport.getJobId();
        // Each control answers 0 on success and the job's status in js_job follows.
        assertEquals(0, oService.pauseJob("default", "ws_job", "admin"));
        assertEquals(JobModelRaw.STATUS_PAUSED, TestContainer.queryLong("SELECT tStatus FROM js_job WHERE idjob=?", lJob));
        assertEquals(0, oService.activateJob("default", "ws_job", "admin"));
        assertEquals(JobModelRaw.STATUS_ACTIVE, TestContainer.queryLong("SELECT tStatus FROM js_job WHERE idjob=?", lJob));
        long lCopy = oService.copyJob("default", "ws_job", "admin");
        // The copy is stored under the name with "CLONE" appended, and its id is what copyJob
        // returns.
        assertEquals(lCopy, TestContainer.queryLong("SELECT idjob FROM js_job WHERE stname=?", "ws_jobCLONE"));
        assertTrue(oService.triggerJob("default", "ws_jobCLONE", "admin") > 0);
        // An unknown job gives -1 here as with the trigger.
        assertEquals(-1, oService.retireJob("default", "no_such_job", "admin"));

        assertTrue(oAccess.status(), oAccess.status().contains("Web Server      [ status = Active"));
    }
}
