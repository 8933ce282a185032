/*
 * Drives the System Admin screens end to end against a container process started once for the
 * whole class. Each test logs in through one shared servlet wrapped by EchoDriver, finds
 * components by type and text, and clicks them as a user would. The effects are then checked
 * through the data access classes and direct SQL. The helpers awaitStatus and awaitEngine poll for
 * up to 30 seconds in 200 ms steps. Tests that stop the engine start it again, reset the proxy and
 * restore changed settings, so the next test finds the container as it began.
 */
package dranovel.jobserver.webapp.sysadmin;

import static dranovel.jobserver.webapp.rights.EchoDriver.click;
import static dranovel.jobserver.webapp.rights.EchoDriver.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import nextapp.echo.AbstractButton;
import nextapp.echo.CheckBox;
import nextapp.echo.Component;
import nextapp.echo.Grid;
import nextapp.echo.Label;
import nextapp.echo.SelectField;
import nextapp.echo.TextField;
import nextapp.echo.Window;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.melmevio.shellscript.client.ShellScriptInput;

import dranovel.jobserver.TestContainer;
import dranovel.jobserver.access.DomainProcAccess;
import dranovel.jobserver.access.JobAccess;
import dranovel.jobserver.access.RemoteAppResourceProxy;
import dranovel.jobserver.access.SchedulerAccess;
import dranovel.jobserver.access.TaskBeanAccess;
import dranovel.jobserver.access.UserAccess;
import dranovel.jobserver.core.acl.RegionView;
import dranovel.jobserver.core.acl.UserModel;
import dranovel.jobserver.core.flow.StatusTable;
import dranovel.jobserver.core.flow.dba.JobModelRaw;
import dranovel.jobserver.core.flow.dba.TaskModelW;
import dranovel.jobserver.util.EJobServerProxy;
import dranovel.jobserver.util.ResourceFactory;
import dranovel.jobserver.webapp.common.AppErrorLabel;
import dranovel.jobserver.webapp.rights.EchoDriver;
import dranovel.wgf.base.ListBoxAdv;

/**
 * The System Admin screens (SysAdminServlet) as users work them against a running container: the
 * partition dashboard, its queue and running-job popups, the engine buttons and the advanced
 * options.
 */
public class SysAdminServletTest
{
    /**
     * Holds the container process for the whole class; endContainer kills it after the last test.
     */
    private static Process _oContainer;
    /**
     * Shared by every test; each login builds a new EchoDriver on it, so each login gets a session
     * of its own.
     */
    private static SysAdminServlet _oServlet;

    @BeforeClass
    public static void startContainer() throws Exception
    {
        _oContainer = TestContainer.launch("-Djs.containerStartupMode=nstart");
        TestContainer.awaitReady(_oContainer, true);
        TestContainer.access();
        RemoteAppResourceProxy.getInstance().flagEJServerInfReset();
        EJobServerProxy.initInstance(ResourceFactory.getInstance());
        _oServlet = EchoDriver.servlet(new SysAdminServlet());
    }

    @AfterClass
    public static void endContainer() throws Exception
    {
        TestContainer.kill(_oContainer);
    }

    /**
     * Creates a job in job group 1 and the given partition through the remote server interface,
     * then stores a single shellscript task (task id 1) whose body is stScript. The job id is read
     * back by name because createJob only reports success, so each name passed here must be
     * unique.
     */
    private static long createJob(String stName, long lPartition, String stScript) throws Exception
    {
        JobModelRaw oJob = new JobModelRaw();
        oJob.stName = stName;
        oJob.lJobGroup = 1;
        oJob.lResourceGrp = lPartition;
        assertTrue(RemoteAppResourceProxy.getInstance().getEJServerInf().createJob(oJob));
        long lJobId = TestContainer.queryLong("SELECT idjob FROM js_job WHERE stname=?", stName);
        ShellScriptInput oInput = new ShellScriptInput();
        oInput.setScriptBody(stScript);
        TaskModelW oTask = new TaskModelW(lJobId, 1);
        oTask.setType("shellscript");
        oTask.setName("shellscript");
        oTask.setIOSave(4);
        oTask.setInputBean(oInput, Calendar.getInstance());
        new TaskBeanAccess().updateTaskBeanTX(oTask);
        return lJobId;
    }

    private static void awaitStatus(long lRunId, int iStatus) throws Exception
    {
        // The deadline is 30000 ms from now; the loop re-reads the status every 200 ms. The final
        // assert reads it once more, so a timeout fails with the run id in the message.
        long lEnd = System.currentTimeMillis() + 30000;
        while (status(lRunId) != iStatus && System.currentTimeMillis() < lEnd)
            Thread.sleep(200);
        assertEquals("exit status of run " + lRunId, iStatus, status(lRunId));
    }

    /**
     * Reads the run's exit status column; the long result is compared with the int constants of
     * StatusTable.
     */
    private static long status(long lRunId) throws Exception
    {
        return TestContainer.queryLong("SELECT iexitstatus FROM js_wbstatus WHERE idrun=?", lRunId);
    }

    /**
     * The tests wait for 2 after Stop Engine and for 1 after Start Engine, as the ping results
     * they expect.
     */
    private static void awaitEngine(int iPing) throws Exception
    {
        long lEnd = System.currentTimeMillis() + 30000;
        while (TestContainer.ping() != iPing && System.currentTimeMillis() < lEnd)
            Thread.sleep(200);
        assertEquals(iPing, TestContainer.ping());
    }

    /**
     * Passes only if the request answers "200" and the page body starts with the System Admin
     * title. On failure the assert message shows the body. The session's instance is returned for
     * the caller to inspect.
     */
    private static SysAdminInstance login(String stUser, String stPassword) throws Exception
    {
        EchoDriver oDriver = new EchoDriver(_oServlet);
        assertEquals("200", oDriver.request(stUser, stPassword));
        assertTrue(oDriver.body(), oDriver.body().startsWith("JobServer System Admin\n"));
        return (SysAdminInstance) oDriver.instance();
    }

    /** The texts of the dashboard row (or popup row) in which oComponent stands. */
    private static List<String> rowOf(Component oComponent)
    {
        // The component must sit directly in a cell whose parent is a Grid, or the cast fails. The
        // cells are matched by identity to find the row, and then each column's first child gives
        // a Label's or button's text, or null for an empty cell. The dashboard's web-two row, for
        // example, gives [web-two, " Local", "2 / 2", "Enabled", "1"].
        Component oCell = oComponent.getParent();
        Grid oGrid = (Grid) oCell.getParent();
        for (int y = 0; y < oGrid.getSize().getHeight(); y++)
            for (int x = 0; x < oGrid.getSize().getWidth(); x++)
                if (oGrid.getCell(x, y) == oCell)
                {
                    List<String> oRow = new ArrayList<String>();
                    for (int i = 0; i < oGrid.getSize().getWidth(); i++)
                    {
                        Component c = oGrid.getCell(i, y) == null || oGrid.getCell(i, y).getComponents().length == 0 ? null : oGrid.getCell(i, y).getComponents()[0];
                        oRow.add(c instanceof Label ? ((Label) c).getText() : c instanceof AbstractButton ? ((AbstractButton) c).getText() : null);
                    }
                    return oRow;
                }
        // Reached only when the cell is none of the grid's cells.
        throw new AssertionError("not in a grid");
    }

    private static Window lastWindow(SysAdminInstance oInstance)
    {
        Window[] arWindows = oInstance.getWindows();
        // The tests take the last entry as the popup that the previous click opened.
        return arWindows[arWindows.length - 1];
    }

    private static String listEntry(Window oPopup)
    {
        // Text of the first entry in the popup's first ListBoxAdv.
        return find(oPopup.getContent(), ListBoxAdv.class).getModel().get(0).toString();
    }

    @Test
    public void adminWorksQueueRunningJobsEngineAndAdvancedOptions() throws Exception
    {
        DomainProcAccess oDp = new DomainProcAccess();
        // The partition is created with size 4 and then set to 2 and 2. With two slots, two of the
        // three 60-second runs process and the third waits, which is why the dashboard row reads
        // "2 / 2" with 1 queued.
        long lPart = oDp.createTX("web-two", 4, false);
        oDp.updateSizeTX(lPart, 2, 2);
        long lJob = createJob("web-slow", lPart, "sleep 60");
        long[] arRuns = new long[3];
        for (int i = 0; i < 3; i++)
            arRuns[i] = new JobAccess().runJobTX(lJob, null, null, "admin", null, -1, null, null);
        // Waits for both slots to fill before checking that the third run is still queued.
        awaitStatus(arRuns[0], StatusTable.PROCESSING);
        awaitStatus(arRuns[1], StatusTable.PROCESSING);
        assertEquals(StatusTable.QUEUED, status(arRuns[2]));

        SysAdminInstance oInstance = login("admin", "admin");
        JobProcPanelTab oTab = oInstance.getJobProcTab();
        JobProcViewPanel oDash = find(oTab, JobProcViewPanel.class);
        click(oDash, "Refresh");
        // The name of partition 1 is read from the database, so the test does not depend on what
        // it is called.
        String stFirst = oDp.getDpInfoRO(1, DomainProcAccess.DB_READ).getName();
        assertNotNull("partition 1 listed", find(oDash, AbstractButton.class, stFirst));
        List<String> oRow = rowOf(find(oDash, AbstractButton.class, "web-two"));
        assertEquals(Arrays.asList("web-two", " Local", "2 / 2", "Enabled", "1"), oRow);

        // the queued run: moved to the front, given priority 5, then deleted
        click(oDash, "1");
        Window oQueue = lastWindow(oInstance);
        assertEquals("Queued Jobs: web-two", oQueue.getTitle());
        assertTrue(listEntry(oQueue), listEntry(oQueue).startsWith("Run " + arRuns[2] + ": web-slow"));
        click(oQueue.getContent(), "Move to Front");
        assertFalse(find(oQueue.getContent(), AppErrorLabel.class).isVisible());
        // Every SelectField except the list box is set to index 4. The checks that follow expect
        // this to give priority 5, both in the list text and in js_persqueue.
        for (SelectField f : all(oQueue.getContent(), SelectField.class))
            if (!(f instanceof ListBoxAdv))
                f.userSelect(4);
        click(oQueue.getContent(), "Set Priority");
        assertTrue(listEntry(oQueue), listEntry(oQueue).contains("priority 5"));
        assertEquals(5, TestContainer.queryLong("SELECT ipriority FROM js_persqueue WHERE idrun=?", arRuns[2]));
        click(oQueue.getContent(), "Delete");
        // Deleting the entry terminates the run at once. It also empties the popup and sets the
        // dashboard's queue cell (column 4) to "0".
        assertEquals(StatusTable.TERMINATED, status(arRuns[2]));
        assertEquals("(No Jobs Queued)", listEntry(oQueue));
        assertEquals("0", rowOf(find(oDash, AbstractButton.class, "web-two")).get(4));

        // a running run killed from the running-jobs popup
        click(oDash, "2 / 2");
        Window oRunning = lastWindow(oInstance);
        assertEquals("Local Partition: web-two", oRunning.getTitle());
        List<AbstractButton> oKills = new ArrayList<AbstractButton>();
        for (AbstractButton b : all(oRunning.getContent(), AbstractButton.class))
            if ("kill".equals(b.getText()))
                oKills.add(b);
        // There is one kill button for each of the two processing runs.
        assertEquals(2, oKills.size());
        for (AbstractButton b : oKills)
            assertEquals("each row names its job", "web-slow", rowOf(b).get(0));
        for (AbstractButton b : oKills)
            b.doAction();
        awaitStatus(arRuns[0], StatusTable.TERMINATED);
        awaitStatus(arRuns[1], StatusTable.TERMINATED);

        // engine stopped from the screen; the advanced options change only while it idles
        click(oTab, "Stop Engine");
        awaitEngine(2);
        click(oDash, "Advanced Options");
        JobProcAdvancedPanel oAdv = find(oTab, JobProcAdvancedPanel.class);
        CheckBox oPerPart = find(oAdv, CheckBox.class);
        // The checkbox writes the setting as soon as it is toggled, with no Save; the assert that
        // follows reads it straight from the database.
        oPerPart.doAction();
        assertTrue(new DomainProcAccess().getPartitionAdvancedOptionsRO().isSchedulerPerPartition());
        assertTrue(oPerPart.isSelected());
        click(oAdv, "<--Back");
        // With per-partition scheduling on, the dashboard shows a "Job Scheduling" column.
        assertNotNull("per-partition scheduling column", find(oDash, Label.class, "Job Scheduling"));
        click(oDash, "Advanced Options");
        // The checkbox is toggled back off, so later tests run with the shared scheduler again.
        oPerPart.doAction();
        assertFalse(new DomainProcAccess().getPartitionAdvancedOptionsRO().isSchedulerPerPartition());
        ((TextField) find(oAdv, TextField.class)).setText("3");
        click(oAdv, "Save");
        // Unlike the checkbox, the thread size needs Save before it reaches the scheduler
        // settings.
        assertEquals(3, new SchedulerAccess().getDefaultSchedulerThreadSize());
        click(oAdv, "<--Back");
        click(oTab, "Start Engine");
        awaitEngine(1);
        // Once the engine is running again, the proxy is reset and the default thread size goes
        // back to 2 for the tests that follow.
        RemoteAppResourceProxy.getInstance().flagEJServerInfReset();
        new SchedulerAccess().setDefaultSchedulerThreadSize(2);
    }

    @Test
    public void adminAddsEditsAndDeletesPartitions() throws Exception
    {
        SysAdminInstance oInstance = login("admin", "admin");
        JobProcPanelTab oTab = oInstance.getJobProcTab();
        JobProcViewPanel oDash = find(oTab, JobProcViewPanel.class);
        DomainProcAccess oDp = new DomainProcAccess();

        click(oDash, "Add/Remove Partitions");
        JobProcAddRmvPanel oAddRmv = find(oTab, JobProcAddRmvPanel.class);
        // The first text field takes the new partition's name and the second its size.
        List<TextField> oNew = all(oAddRmv, TextField.class);
        oNew.get(0).setText("web-three");
        oNew.get(1).setText("3");
        click(oAddRmv, "Add Partition");
        assertNotNull(find(oAddRmv, CheckBox.class, "web-three"));
        // The new partition's id is looked up by name, so that the edits below can be read back by
        // id.
        long lPart = oDp.getDpDetailRO("web-three").getGrpId();
        assertEquals(3, oDp.getDpDetailRO(lPart).getSize());
        click(oAddRmv, "<--Back");

        // its settings edited from the dashboard's link
        click(oDash, "Refresh");
        click(oDash, "web-three");
        JobProcEditPanel oEdit = find(oTab, JobProcEditPanel.class);
        // The fields in order are size, local maximum size and alert addresses; the size field
        // starts with the 3 given when the partition was added.
        List<TextField> oFields = all(oEdit, TextField.class);
        assertEquals("3", oFields.get(0).getText());
        oFields.get(0).setText("5");
        oFields.get(1).setText("2");
        oFields.get(2).setText("ops@example.com");
        // Clearing "Job processing enabled" is expected to read back as isFrozen() true. Index 2
        // of the second SelectField is expected to read back as external JVM mode 3.
        find(oEdit, CheckBox.class, "Job processing enabled").setSelected(false);
        all(oEdit, SelectField.class).get(1).setSelectedIndex(2);
        click(oEdit, "Save");
        // If the save failed, the error label's text becomes the assert message.
        assertFalse(find(oEdit, AppErrorLabel.class).getText(), find(oEdit, AppErrorLabel.class).isVisible());
        assertEquals(5, oDp.getDpDetailRO(lPart).getSize());
        assertEquals(2, oDp.getDpDetailRO(lPart).getLocalMaxSize());
        assertTrue(oDp.getDpDetailRO(lPart).isFrozen());
        assertEquals("ops@example.com", oDp.getDpDetailRO(lPart).getAlertAddresses());
        assertEquals(3, oDp.getDpDetailRO(lPart).getExtJvmMode());
        click(oEdit, "<--Back");

        // deleting is refused while the engine runs, done once it idles
        click(oDash, "Add/Remove Partitions");
        find(oAddRmv, CheckBox.class, "web-three").setSelected(true);
        click(oAddRmv, "Delete Selected");
        // The engine is still running here, so the delete is refused with this exact message.
        assertEquals("Stop the JobServer engine before deleting partitions", find(oAddRmv, AppErrorLabel.class).getText());
        click(oTab, "Stop Engine");
        awaitEngine(2);
        find(oAddRmv, CheckBox.class, "web-three").setSelected(true);
        click(oAddRmv, "Delete Selected");
        assertNull(find(oAddRmv, CheckBox.class, "web-three"));
        // The test expects -1 from queryLong when no row matches, meaning the partition row is
        // gone.
        assertEquals(-1, TestContainer.queryLong("SELECT id FROM js_res_grp WHERE stname=?", "web-three"));
        click(oTab, "Start Engine");
        awaitEngine(1);
        // The engine is started again and the proxy reset, so later tests find the container as it
        // was.
        RemoteAppResourceProxy.getInstance().flagEJServerInfReset();
    }

    @Test
    public void usersSeeOnlyWhatTheirRightsAllow() throws Exception
    {
        UserAccess oUsers = new UserAccess();
        for (String stUser : new String[] {"sysnone", "sysview"})
        {
            UserModel oUser = new UserModel();
            oUser.stUsername = stUser;
            oUser.stPassword = stUser + "pass";
            oUser.iEnabled = UserModel.ON;
            // createUser is expected to return 0 for each new user.
            assertEquals(0, oUsers.createUser(oUser));
        }
        // Only sysview gets rights, namely the job sysadmin and partition regions; sysnone keeps
        // none.
        oUsers.setUserRegionRights("sysview", new ArrayList<String>(Arrays.asList(RegionView.REGION_JOB_SYSADMIN, RegionView.REGION_PARTITION)));

        SysAdminInstance oNone = login("sysnone", "sysnonepass");
        // A user with no rights gets no job-processing tab, only the no-rights message in the
        // default window.
        assertNull(oNone.getJobProcTab());
        assertEquals(SysAdminInstance.NO_RIGHTS_MSG, find(oNone.getDefaultWindow().getContent(), AppErrorLabel.class).getText());

        // view only: names are plain labels, no engine buttons, no advanced options, no kill
        SysAdminInstance oView = login("sysview", "sysviewpass");
        JobProcPanelTab oTab = oView.getJobProcTab();
        String stFirst = new DomainProcAccess().getDpInfoRO(1, DomainProcAccess.DB_READ).getName();
        // The partition name appears as a Label and not as a button, so a view-only user cannot
        // open the edit screen.
        assertNotNull(find(oTab, Label.class, stFirst));
        assertNull(find(oTab, AbstractButton.class, stFirst));
        assertNull(find(oTab, AbstractButton.class, "Stop Engine"));
        assertNull(find(oTab, AbstractButton.class, "Advanced Options"));
    }

    private static void collect(Component c, List<Component> oAll)
    {
        // Walks the tree depth first, adding each parent before its children and including the
        // root itself.
        oAll.add(c);
        for (Component oChild : c.getComponents())
            collect(oChild, oAll);
    }

    private static <T extends Component> List<T> all(Component c, Class<T> oType)
    {
        // The matches come out in the walk's order, which keeps grid cells in the order they were
        // added; the root is included if it matches.
        List<Component> oAll = new ArrayList<Component>();
        collect(c, oAll);
        List<T> oFound = new ArrayList<T>();
        for (Component o : oAll)
            if (oType.isInstance(o))
                oFound.add(oType.cast(o));
        return oFound;
    }
}
