/*
 * Starts one container for the whole class, seeds jobs through the server interface and
 * TaskBeanAccess, then drives the Job Scheduler screen through EchoDriver by typing into fields
 * found in the component tree and clicking buttons by caption. Each outcome is checked twice: on
 * screen (error text, status labels, radio state) and in the database (js_job, js_wbstatus)
 * through TestContainer.queryLong. All tests share the one container and its database, so each
 * uses its own job name. The two upload tests point ResourceFactory's private servlet real path at
 * a temp directory by reflection and set it back to null in a finally block.
 */
package dranovel.jobserver.webapp.sched;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import nextapp.echo.Component;
import nextapp.echo.RadioButton;
import nextapp.echo.TextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.melmevio.shellscript.client.ShellScriptInput;
import org.melmevio.shellscript.client.ShellScriptOutput;

import dranovel.jobserver.TestContainer;
import dranovel.jobserver.access.RemoteAppResourceProxy;
import dranovel.jobserver.access.TaskBeanAccess;
import dranovel.jobserver.access.UserAccess;
import dranovel.jobserver.core.acl.RegionView;
import dranovel.jobserver.core.acl.UserModel;
import dranovel.jobserver.core.flow.RelativeSched;
import dranovel.jobserver.core.flow.StatusTable;
import dranovel.jobserver.core.flow.dba.JobModelRaw;
import dranovel.jobserver.core.flow.dba.TaskModelW;
import dranovel.jobserver.util.FileBufferWrapper;
import dranovel.jobserver.util.ResourceFactory;
import dranovel.jobserver.webapp.common.AppStatusLabel;
import dranovel.jobserver.webapp.common.JScriptDateTimeSecField;
import dranovel.jobserver.webapp.rights.EchoDriver;
import dranovel.wgf.base.MyUploadSelect;

/**
 * The Job Scheduler module worked as a user works it, against a running container: a job run by
 * hand with an input property and an uploaded file, advanced schedule rules saved and reopened,
 * and runs refused for lack of rights.
 */
public class SchedServletTest
{
    /**
     * Container process shared by every test here; started before the first test and killed after
     * the last.
     */
    private static Process _oContainer;

    @BeforeClass
    public static void startContainer() throws Exception
    {
        // The container runs in its own process, with js.containerStartupMode=nstart passed as a
        // -D option.
        _oContainer = TestContainer.launch("-Djs.containerStartupMode=nstart");
        TestContainer.awaitReady(_oContainer, true);
        // Runs only after awaitReady returns, once the container answers.
        RemoteAppResourceProxy.getInstance().flagEJServerInfReset();
    }

    @AfterClass
    public static void endContainer() throws Exception
    {
        // Runs even when tests fail, so no container process outlives the class.
        TestContainer.kill(_oContainer);
    }

    /**
     * Creates the job in group 1, then saves a single task at position 1 whose type also serves as
     * its name; returns the new job id.
     */
    private static long createJob(JobModelRaw oJob, String stType, Object oInput) throws Exception
    {
        // Called before the remote proxy is used; the ServerAccess it returns is not kept here.
        TestContainer.access();
        oJob.lJobGroup = 1;
        assertTrue(RemoteAppResourceProxy.getInstance().getEJServerInf().createJob(oJob));
        // createJob answers only true or false, so the id is read back by name; this relies on
        // each test using a job name no other test uses.
        long lJobId = TestContainer.queryLong("SELECT idjob FROM js_job WHERE stname=?", oJob.stName);
        TaskModelW oTask = new TaskModelW(lJobId, 1);
        oTask.setType(stType);
        oTask.setName(stType);
        oTask.setIOSave(4);
        // A null input leaves the task without an input bean, as the helloworld1 jobs here use.
        if (oInput != null)
            oTask.setInputBean(oInput, Calendar.getInstance());
        new TaskBeanAccess().updateTaskBeanTX(oTask);
        return lJobId;
    }

    private static JobModelRaw job(String stName)
    {
        // Only the name is set; callers fill in schedule fields, and createJob sets the group.
        JobModelRaw oJob = new JobModelRaw();
        oJob.stName = stName;
        return oJob;
    }

    /** Logs in through the servlet and searches the job by name; returns the module's job tab. */
    private static ConfigSchedTab openAndSearch(String stUser, String stPassword, String stJob) throws Exception
    {
        // A new servlet and driver on each call give a new session logged in as the given user, so
        // rights changed between calls are read afresh.
        EchoDriver oDriver = new EchoDriver(EchoDriver.servlet(new SchedServlet()));
        // Any login status other than "200" fails the test here.
        assertEquals("200", oDriver.request(stUser, stPassword));
        assertTrue(oDriver.body(), oDriver.body().startsWith("JobServer Job Scheduler\n"));
        ConfigSchedTab oTab = ((SchedInstance) oDriver.instance()).getSchedTab();
        // The first TextField in the tab is taken as the job search field.
        EchoDriver.find(oTab, TextField.class).userInput(stJob);
        EchoDriver.click(oTab, "Search");
        return oTab;
    }

    /**
     * Collects c and every descendant of the given type, depth first with each parent before its
     * children, so list positions follow the tree order; get(0) and get(1) of a property panel are
     * its name and value fields.
     */
    private static <T extends Component> List<T> all(Component c, Class<T> oType)
    {
        List<T> oFound = new ArrayList<T>();
        if (oType.isInstance(c))
            oFound.add(oType.cast(c));
        for (Component oChild : c.getComponents())
            oFound.addAll(all(oChild, oType));
        return oFound;
    }

    @Test
    public void jobRunByHandGetsItsPropertyAndUploadedFile() throws Exception
    {
        ShellScriptInput oInput = new ShellScriptInput();
        // Both names are declared as input environment names, and failure on a non-zero exit means
        // a cat of a missing file would fail the run.
        oInput.setScriptBody("echo \"$GREETING\"\ncat \"$DATAFILE\"");
        oInput.setInputEnvironmentNames(new String[] {"GREETING", "DATAFILE"});
        oInput.setFailureOnNonZeroExit(true);
        createJob(job("sched_byhand"), "shellscript", oInput);

        // For the upload, the private servlet real path is set to a fresh temp directory; the
        // finally block below sets it back to null.
        Field oRealPath = ResourceFactory.class.getDeclaredField("_stServletRealPath");
        oRealPath.setAccessible(true);
        oRealPath.set(ResourceFactory.getInstance(), Files.createTempDirectory("webapp").toString());
        try
        {
            ConfigSchedTab oTab = openAndSearch("admin", "admin", "sched_byhand");
            EchoDriver.click(oTab, "Run Job");
            RunJobPanel oPanel = EchoDriver.find(oTab, RunJobPanel.class);
            assertTrue(oPanel.isVisible());
            // In the property panel the first field takes the variable name and the second its
            // value.
            List<TextField> oProps = all(EchoDriver.find(oPanel, RunPropertyPanel.class), TextField.class);
            oProps.get(0).userInput("GREETING");
            oProps.get(1).userInput("hi");
            // The upload panel's first field names the variable that will point at the uploaded
            // file.
            all(EchoDriver.find(oPanel, RunUploadPanel.class), TextField.class).get(0).userInput("DATAFILE");
            EchoDriver.find(oPanel, MyUploadSelect.class).upload("data.txt", "text/plain",
                    new ByteArrayInputStream("from the file\n".repeat(300).getBytes("UTF-8")));
            EchoDriver.click(oPanel, "Run Job Now!");

            // A null error means the panel showed no validation message.
            assertEquals(null, EchoDriver.error(oPanel));
            String stStatus = EchoDriver.find(oPanel, AppStatusLabel.class).getText();
            // The greedy pattern drops everything through the last "run id: ", so a status ending
            // in "run id: 42" parses to 42.
            long lRunId = Long.parseLong(stStatus.replaceAll(".*run id: ", ""));
            assertEquals(StatusTable.COMPLETED, TestContainer.awaitRunEnd(lRunId));
            // Output bean of task 1 of that run.
            ShellScriptOutput oOut = (ShellScriptOutput) TestContainer.outputBean(lRunId, 1);
            // Expected stdout is the echoed value on one line, then all 4200 bytes of the file
            // unchanged.
            assertEquals("a file of a few kilobytes reaches the job whole", "hi\n" + "from the file\n".repeat(300), oOut.getStdout());

            // a value without a name is refused, and nothing runs
            long lRuns = TestContainer.queryLong("SELECT COUNT(*) FROM js_wbstatus WHERE idjob=?",
                    oTab.getSelectedJob());
            // Clearing only the name leaves the value "hi" without a name.
            oProps.get(0).userInput("");
            EchoDriver.click(oPanel, "Run Job Now!");
            assertEquals("Input property value 'hi' has no name", EchoDriver.error(oPanel));
            // The run count read before the click must be unchanged.
            assertEquals(lRuns, TestContainer.queryLong("SELECT COUNT(*) FROM js_wbstatus WHERE idjob=?",
                    oTab.getSelectedJob()));
        }
        finally
        {
            oRealPath.set(ResourceFactory.getInstance(), null);
        }
    }

    @Test
    public void uploadOfTheMaximumSizeIsKeptALargerOneIsNot() throws Exception
    {
        // The upload panel is built on its own, outside any servlet session.
        RunUploadPanel oPanel = new RunUploadPanel(1);
        all(oPanel, TextField.class).get(0).setText("BIG");
        // A file exactly at the configured maximum upload size.
        byte[] aFile = new byte[ResourceFactory.getInstance().getMaxUploadFileSize()];
        Field oRealPath = ResourceFactory.class.getDeclaredField("_stServletRealPath");
        oRealPath.setAccessible(true);
        oRealPath.set(ResourceFactory.getInstance(), Files.createTempDirectory("webapp").toString());
        try
        {
            EchoDriver.find(oPanel, MyUploadSelect.class).upload("big.bin", "application/octet-stream",
                    new ByteArrayInputStream(aFile));
            // Uploaded files are keyed by the text of the name field, here "BIG".
            FileBufferWrapper oFile = oPanel.getPropertyMap().get("BIG");
            assertNotNull(oFile.getBuffer());
            assertEquals(aFile.length, oFile.getBuffer().length);
            // One byte over the maximum: the upload is refused and the earlier BIG entry is
            // removed rather than kept.
            EchoDriver.find(oPanel, MyUploadSelect.class).upload("big.bin", "application/octet-stream",
                    new ByteArrayInputStream(new byte[aFile.length + 1]));
            assertFalse(oPanel.getPropertyMap().containsKey("BIG"));
        }
        finally
        {
            oRealPath.set(ResourceFactory.getInstance(), null);
        }
    }

    @Test
    public void patternEndDateIsSavedReopenedAndEndsTheRuns() throws Exception
    {
        // The assert below compares the date field's text with this format's output, so both must
        // render the same.
        SimpleDateFormat oFormat = new SimpleDateFormat("MMM d, yyyy hh:mm:ss a");
        // Eight seconds ahead, rounded down to a whole second because the format keeps no
        // milliseconds; a clock at 1000.6 s gives 1008000 ms.
        long lStart = (System.currentTimeMillis() / 1000 + 8) * 1000;
        JobModelRaw oJob = job("sched_until");
        oJob.tSched = RelativeSched.SCHED_TYPE;
        oJob.dtStart = new Date(lStart);
        oJob.lField3 = 2;
        long lJobId = createJob(oJob, "helloworld1", null);

        ConfigSchedTab oTab = openAndSearch("admin", "admin", "sched_until");
        EchoDriver.click(oTab, "Schedule Rules");
        AdvancedPatternContainer oRules = EchoDriver.find(oTab, AdvancedPatternContainer.class);
        all(oRules, RadioButton.class).get(2).doAction(); // End Date
        // Three seconds after the start falls between the run at +2 s and a next one at +4 s, so
        // only two runs fit.
        String stEnd = oFormat.format(new Date(lStart + 3000));
        EchoDriver.find(oRules, JScriptDateTimeSecField.class).userInput(stEnd);
        EchoDriver.click(oTab, "Save Schedule");
        // Save errors are looked for two levels above the rules container.
        assertEquals(null, EchoDriver.error(oRules.getParent().getParent()));
        assertTrue(EchoDriver.find(oTab, AppStatusLabel.class, "Schedule saved").isVisible());

        // Going back and reopening rebuilds the rules view, so the checks below see what was saved
        // for the job.
        EchoDriver.click(oTab, "<-- Back To Search");
        EchoDriver.click(oTab, "Schedule Rules");
        oRules = EchoDriver.find(oTab, AdvancedPatternContainer.class);
        List<RadioButton> oRadios = all(oRules, RadioButton.class);
        // Saving the end date leaves the first radio unselected.
        assertFalse(oRadios.get(0).isSelected());
        assertTrue(oRadios.get(2).isSelected());
        assertEquals(stEnd, EchoDriver.find(oRules, JScriptDateTimeSecField.class).getText());

        // the scheduler runs it at the start and 2 s later, then the end date ends the schedule
        long lEnd = System.currentTimeMillis() + 40000;
        // Polls every 250 ms for up to 40 s until the job's status reads STATUS_PENDING; a timeout
        // also ends the loop and leaves the count check to fail.
        while (TestContainer.queryLong("SELECT tStatus FROM js_job WHERE idjob=?", lJobId) != JobModelRaw.STATUS_PENDING
                && System.currentTimeMillis() < lEnd)
            Thread.sleep(250);
        // Three more seconds pass before counting, so a run beyond the second would have time to
        // show up.
        Thread.sleep(3000);
        assertEquals(2, TestContainer.queryLong("SELECT COUNT(*) FROM js_wbstatus WHERE idjob=?", lJobId));
    }

    @Test
    public void runIsRefusedWithoutTheRunRightOrTheJobGroup() throws Exception
    {
        createJob(job("sched_guarded"), "helloworld1", null);
        // Enabled and in all partitions but without the all-job-groups right; createUser answering
        // 0 is taken as success.
        UserModel oUser = new UserModel();
        oUser.stUsername = "schedlow";
        oUser.stPassword = "secret1";
        oUser.iEnabled = UserModel.ON;
        oUser.iAllPartitions = UserModel.ON;
        oUser.iAllJobGroups = UserModel.OFF;
        assertEquals(0, new UserAccess().createUser(oUser));
        // The user gets the Job Scheduler region right only.
        new UserAccess().setUserRegionRights("schedlow", new ArrayList<String>(Arrays.asList(RegionView.REGION_JOB_SCHEDULER)));

        // no job-group right: the job is not found, so it cannot be picked
        ConfigSchedTab oTab = openAndSearch("schedlow", "secret1", "sched_guarded");
        assertEquals("No jobs found", EchoDriver.error(oTab));

        // the job group but not the right to run jobs: the run screen does not open
        new UserAccess().addRightToAllJobGroups("schedlow");
        // A fresh login after the right is added.
        oTab = openAndSearch("schedlow", "secret1", "sched_guarded");
        EchoDriver.click(oTab, "Run Job");
        assertEquals("No rights to run", EchoDriver.error(oTab));
        assertFalse(EchoDriver.find(oTab, RunJobPanel.class).isVisible());
        // The refused run also leaves no job selected, read as -1.
        assertEquals(-1, oTab.getSelectedJob());
    }
}
