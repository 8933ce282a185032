/*
 * Runs against one container per class, started in nstart mode and awaited until it answers as
 * running. createHelloJob makes a job through the server interface and stores one helloworld2
 * tasklet with id 1 whose input holds a person's name. runLog starts a run, requires it to
 * complete and returns that tasklet's log. The tests drive JobAccess and TaskBeanAccess through
 * update, export, delete, import and resource files, and each gives its job its own name.
 */
package dranovel.jobserver.access;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Calendar;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.melmevio.helloworld2.workflow.HelloWorldInput;

import dranovel.jobserver.TestContainer;
import dranovel.jobserver.core.flow.StatusTable;
import dranovel.jobserver.core.flow.dba.JobModelRaw;
import dranovel.jobserver.core.flow.dba.JobModelW;
import dranovel.jobserver.core.flow.dba.TaskModelW;
import dranovel.jobserver.wsi.JobExportInfo;

/**
 * The editor's server calls: saving a job's attributes, a tasklet's resource files, and a job
 * exported, deleted and imported back, then run.
 */
public class JobExportImportTest
{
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
        // kill also copes with a container that never started or has already ended.
        TestContainer.kill(_oContainer);
    }

    private static long createHelloJob(String stName, String stPerson) throws Exception
    {
        // Sets up the remote proxy that the next call uses.
        TestContainer.access();
        JobModelRaw oJob = new JobModelRaw();
        oJob.stName = stName;
        oJob.lJobGroup = 1;
        assertTrue(RemoteAppResourceProxy.getInstance().getEJServerInf().createJob(oJob));
        // The new job's id is looked up by name, so names must not repeat within a test run,
        // because the database lasts the whole run.
        long lJobId = TestContainer.queryLong("SELECT idjob FROM js_job WHERE stname=?", stName);
        HelloWorldInput oInput = new HelloWorldInput();
        oInput.setPersonName(stPerson);
        // Tasklet id 1 is the id whose log runLog reads.
        TaskModelW oTask = new TaskModelW(lJobId, 1);
        oTask.setType("helloworld2");
        oTask.setName("greet");
        oTask.setInputBean(oInput, Calendar.getInstance());
        new TaskBeanAccess().updateTaskBeanTX(oTask);
        return lJobId;
    }

    private static String runLog(long lJobId) throws Exception
    {
        long lRunId = new JobAccess().runJobTX(lJobId, null, null, "admin", null, -1, null, null);
        // Fails unless the run ends as COMPLETED within the wait of awaitRunEnd.
        assertEquals(StatusTable.COMPLETED, TestContainer.awaitRunEnd(lRunId));
        return TestContainer.taskletLog(lJobId, lRunId, 1);
    }

    @Test
    public void exportedJobDeletedAndImportedBackRunsWithItsInput() throws Exception
    {
        long lJobId = createHelloJob("nightly-x", "Grace");
        JobModelW oChange = new JobModelW(lJobId);
        oChange.setRetryConfig(2);
        oChange.setRetryLimit(3);
        new JobAccess().updateJobTX(oChange, 1);
        // Reading the retry limit back from the server confirms the update before the export.
        assertEquals(3, new SchedulerAccess().getJobModelRO(lJobId, DomainProcAccess.SERVER_READ).getRetryLimit());

        JobExportInfo oExport = new JobAccess().exportJobTX(lJobId, false);
        new JobAccess().deleteJobTX(lJobId);
        // The delete must also remove the job's bean rows, so the import below cannot rely on
        // leftovers.
        assertEquals(0, TestContainer.queryLong("SELECT COUNT(*) FROM js_jobbean WHERE idjob=?", lJobId));

        JobImportResult oResult = new JobAccess().importJobTx(new StringReader(oExport.getExportDocument()), "active");
        assertTrue(oResult.isJob());
        assertEquals("nightly-x", oResult.getJobName());
        // The imported job gets a new id but keeps its name, its retry limit and its tasklet
        // input, and the run's greeting in the log shows the input.
        assertNotEquals(lJobId, oResult.getJobID());
        assertEquals(3, TestContainer.queryLong("SELECT iRetryLimit FROM js_job WHERE idjob=?", oResult.getJobID()));
        assertTrue(runLog(oResult.getJobID()).contains("Hello Grace"));
    }

    @Test
    public void exportFileKeepsANameOutsideLatin1() throws Exception
    {
        long lJobId = createHelloJob("nightly-\u0141", "Ada");
        String stPath = new JobAccess().createExportDownloadFile(lJobId, false);
        Reader oIn = new InputStreamReader(new FileInputStream(stPath));
        try
        {
            assertEquals("nightly-\u0141", new JobAccess().importJobTx(oIn, "active").getJobName());
        }
        finally
        {
            oIn.close();
        }
    }

    @Test
    public void importRefusesOtherKindsAndForeignFiles() throws Exception
    {
        long lJobId = createHelloJob("nightly-kind", "Ada");
        String stDoc = new JobAccess().exportJobTX(lJobId, false).getExportDocument();
        // The js_job count before the attempts, which each refused import must leave unchanged.
        long lJobs = TestContainer.queryLong("SELECT COUNT(*) FROM js_job");
        // the last case fails at a later table, after the job's row was inserted
        for (String[] arCase : new String[][] { { stDoc, "app" }, { "some=text\n", "job" }, { stDoc, "later" },
                { stDoc + "\nt1.count=x\n", "job" } })
        {
            // The cases are a job export given to the app import, text that is no export, a job
            // export with the value later, and a job export with an extra line whose count is not
            // a number.
            try
            {
                // The second value of each case picks the call: app goes to importAppTx, job
                // passes null to importJobTx, and any other value is passed on as it is.
                if (arCase[1].equals("app"))
                    new JobAccess().importAppTx(new StringReader(arCase[0]), null);
                else
                    new JobAccess().importJobTx(new StringReader(arCase[0]), arCase[1].equals("job") ? null : arCase[1]);
                fail("imported " + Arrays.toString(arCase));
            }
            catch (JobImportException e)
            {
                // An unchanged count after each refusal shows that none of the failed import's
                // rows remain.
                assertEquals(lJobs, TestContainer.queryLong("SELECT COUNT(*) FROM js_job"));
            }
        }
    }

    @Test
    public void uploadedResourceFileIsListedAndDeleted() throws Exception
    {
        long lJobId = createHelloJob("nightly-res", "Ada");
        TaskBeanAccess oAccess = new TaskBeanAccess();
        // Uploads a one-line file into the resource directory of tasklet 1 of the new job.
        oAccess.uploadFileInTaskeltResourceDir(lJobId, 1, "names.txt",
                new ByteArrayInputStream("Ada\n".getBytes(StandardCharsets.UTF_8)));
        assertEquals(Arrays.asList("names.txt"), oAccess.getFilesInTaskletResourceDir(lJobId, 1));
        oAccess.deleteFileInTaskeltResourceDir(lJobId, 1, Arrays.asList("names.txt"));
        // Once its only file is deleted, the directory lists nothing.
        assertEquals(0, oAccess.getFilesInTaskletResourceDir(lJobId, 1).size());
    }
}
