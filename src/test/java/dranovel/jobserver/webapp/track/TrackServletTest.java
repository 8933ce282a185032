/*
 * Exercises the Job Tracker without an HTTP server. Dynamic proxies stand in for the servlet
 * config, request, session and response, and are handed to TrackServlet.process; the session's
 * TrackInstance is then taken from the fake session's map. Setup runs once for the class: it
 * starts a container, runs trk_ok 23 times and trk_fail twice, and waits for all of them to end,
 * which leaves 25 runs matching "trk_*". Tests reach JobLogPanelTab's private fields by reflection
 * to set paging and filters and to press buttons. They read the listed run ids from the
 * SimpleLinkButtons in the result container.
 */
package dranovel.jobserver.webapp.track;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import nextapp.echo.Component;
import nextapp.echo.Container;
import nextapp.echo.Label;
import nextapp.echo.RadioButton;
import nextapp.echo.SelectField;
import nextapp.echo.TextField;
import nextapp.echo.Window;
import nextapp.echo.filetransfer.Download;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.melmevio.shellscript.client.ShellScriptInput;

import dranovel.jobserver.TestContainer;
import dranovel.jobserver.access.DomainProcAccess;
import dranovel.jobserver.access.JobAccess;
import dranovel.jobserver.access.QueueAccess;
import dranovel.jobserver.access.RemoteAppResourceProxy;
import dranovel.jobserver.access.TaskBeanAccess;
import dranovel.jobserver.core.flow.StatusTable;
import dranovel.jobserver.core.flow.dba.JobModelRaw;
import dranovel.jobserver.core.flow.dba.TaskModelW;
import dranovel.wgf.base.MoreToolTipLabel;
import dranovel.wgf.base.ServerSideGWTCustomizer;

/**
 * The Job Tracker as a logged-in administrator works it, after runs of a succeeding job (23 of them)
 * and of a failing one (2) in a running container.
 */
public class TrackServletTest
{
    private static Process _oContainer;
    /**
     * _lFailRun ends up holding the second, newer failing run; the first run's id is overwritten.
     */
    private static long _lOkJob, _lFailJob, _lFailRun;
    private static List<Long> _oOkRuns = new ArrayList<Long>();

    @BeforeClass
    public static void runJobs() throws Exception
    {
        _oContainer = TestContainer.launch("-Djs.containerStartupMode=nstart");
        TestContainer.awaitReady(_oContainer, true);
        RemoteAppResourceProxy.getInstance().flagEJServerInfReset();
        _lOkJob = createJob("trk_ok", "echo all well", false);
        _lFailJob = createJob("trk_fail", "echo broken\nexit 3", true);
        for (int i = 0; i < 23; i++)
            _oOkRuns.add(new JobAccess().runJobTX(_lOkJob, null, null, "admin", null, -1, null, null));
        _lFailRun = new JobAccess().runJobTX(_lFailJob, null, null, "admin", null, -1, null, null);
        // The first failing run has to end before the second starts, so the second is the later
        // run, which the tracker is expected to list first.
        TestContainer.awaitRunEnd(_lFailRun);
        _lFailRun = new JobAccess().runJobTX(_lFailJob, null, null, "admin", null, -1, null, null);
        // If a succeeding run does not complete, its stored failure message becomes the assert
        // message.
        for (long lRun : _oOkRuns)
            assertEquals(failMsg(lRun), StatusTable.COMPLETED, TestContainer.awaitRunEnd(lRun));
        assertEquals(StatusTable.FAILURE, TestContainer.awaitRunEnd(_lFailRun));
    }

    @AfterClass
    public static void endContainer() throws Exception
    {
        TestContainer.kill(_oContainer);
    }

    /**
     * Unlike the sysadmin helper, this one sets no partition. bFail makes a non-zero exit count as
     * failure, which is how trk_fail, ending with exit 3, ends as FAILURE.
     */
    private static long createJob(String stName, String stScript, boolean bFail) throws Exception
    {
        TestContainer.access();
        JobModelRaw oJob = new JobModelRaw();
        oJob.stName = stName;
        oJob.lJobGroup = 1;
        assertTrue(RemoteAppResourceProxy.getInstance().getEJServerInf().createJob(oJob));
        long lJobId = query("SELECT idjob FROM js_job WHERE stname=?", stName);
        ShellScriptInput oInput = new ShellScriptInput();
        oInput.setScriptBody(stScript);
        oInput.setFailureOnNonZeroExit(bFail);
        TaskModelW oTask = new TaskModelW(lJobId, 1);
        oTask.setType("shellscript");
        oTask.setName("script");
        oTask.setIOSave(4);
        oTask.setInputBean(oInput, Calendar.getInstance());
        new TaskBeanAccess().updateTaskBeanTX(oTask);
        return lJobId;
    }

    private static long query(String stSql, Object oArg) throws Exception
    {
        Connection oCon = TestContainer.db();
        try
        {
            PreparedStatement oStmt = oCon.prepareStatement(stSql);
            oStmt.setObject(1, oArg);
            ResultSet oRs = oStmt.executeQuery();
            // Returns the first column of the first row, or -1 when no row matches.
            return oRs.next() ? oRs.getLong(1) : -1;
        }
        finally
        {
            oCon.close();
        }
    }

    private static String failMsg(long lRun) throws Exception
    {
        Connection oCon = TestContainer.db();
        ResultSet oRs = oCon.createStatement().executeQuery("SELECT stfailmsg FROM js_opstatus WHERE idrun=" + lRun);
        // Null when the run has no row in js_opstatus.
        String st = oRs.next() ? oRs.getString(1) : null;
        oCon.close();
        return st;
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> oType, final Map<String, Object> oAnswers)
    {
        // The answer key is the method name, plus ":" and the first argument when that argument is
        // a String. For example, getParameter("username") looks up "getParameter:username" and
        // gets "admin". The full key is tried first, then the bare method name. A setAttribute
        // call stores its value under "getAttribute:" plus the attribute name, so a later
        // getAttribute returns it. Unanswered methods returning boolean give false, so the servlet
        // never unboxes null; other unanswered methods give null.
        return (T) Proxy.newProxyInstance(oType.getClassLoader(), new Class[] {oType}, (p, m, a) -> {
            String stKey = m.getName() + (a != null && a.length > 0 && a[0] instanceof String ? ":" + a[0] : "");
            if (m.getName().equals("setAttribute"))
                oAnswers.put("getAttribute:" + a[0], a[1]);
            Object o = oAnswers.containsKey(stKey) ? oAnswers.get(stKey) : oAnswers.get(m.getName());
            if (o == null && m.getReturnType() == boolean.class)
                return false;
            return o;
        });
    }

    /** Logs in as admin through the servlet; returns the session's tracker tab, and the first answer in stOut[0]. */
    private static JobLogPanelTab openTracker(String[] stOut) throws Exception
    {
        TrackServlet oServlet = new TrackServlet();
        // Given an empty answer map, every config getter returns null, or false for booleans.
        oServlet.init(proxy(ServletConfig.class, new HashMap<String, Object>()));
        Map<String, Object> oSession = new HashMap<String, Object>();
        Map<String, Object> oReq = new HashMap<String, Object>();
        oReq.put("getSession", proxy(HttpSession.class, oSession));
        oReq.put("getParameter:username", "admin");
        oReq.put("getParameter:password", "admin");
        Map<String, Object> oResp = new HashMap<String, Object>();
        StringWriter oOut = new StringWriter();
        // The response writer collects the page body, which the caller reads from stOut[0].
        oResp.put("getWriter", new PrintWriter(oOut));
        oServlet.process(proxy(HttpServletRequest.class, oReq), proxy(HttpServletResponse.class, oResp));
        stOut[0] = oOut.toString();
        // The servlet's own setAttribute call recorded the instance under this key, through the
        // proxy's setAttribute rule.
        return ((TrackInstance) oSession.get("getAttribute:Echo_null")).getTrackerTab();
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object o, String stName) throws Exception
    {
        // The field is always looked up on JobLogPanelTab, whatever o is. Because the cast is
        // unchecked, a wrong type only fails at the caller, as a ClassCastException.
        Field f = JobLogPanelTab.class.getDeclaredField(stName);
        f.setAccessible(true);
        return (T) f.get(o);
    }

    private static void collect(Component c, List<Component> oAll)
    {
        oAll.add(c);
        for (Component oChild : c.getComponents())
            collect(oChild, oAll);
    }

    private static <T extends Component> List<T> all(Component c, Class<T> oType)
    {
        List<Component> oAll = new ArrayList<Component>();
        collect(c, oAll);
        List<T> oFound = new ArrayList<T>();
        for (Component o : oAll)
            if (oType.isInstance(o))
                oFound.add(oType.cast(o));
        return oFound;
    }

    /** The run ids the result grid shows, in order. */
    private static List<Long> shownRuns(JobLogPanelTab oTab) throws Exception
    {
        List<Long> oRuns = new ArrayList<Long>();
        // The ids are read in walk order, which is the order of the result grid.
        for (SimpleLinkButton b : all((Container) field(oTab, "_oRunContainer"), SimpleLinkButton.class))
            oRuns.add(b.getRunId());
        return oRuns;
    }

    private static String stats(JobLogPanelTab oTab) throws Exception
    {
        // For example "( 1-10 of 25 )" for the first page of ten.
        return ((Label) field(oTab, "_oStatsLabel")).getText();
    }

    /** Searches by name pattern, then tracks every listed job. */
    private static void search(JobLogPanelTab oTab, String stPattern) throws Exception
    {
        ((TextField) field(oTab, "_oSearchField")).setText(stPattern);
        ((nextapp.echo.AbstractButton) field(oTab, "_oSearchBtn")).doAction();
        ((nextapp.echo.AbstractButton) field(oTab, "_oTrackBtn")).doAction();
    }

    @Test
    public void trackerListsFiltersShowsDetailsAndDownloads() throws Exception
    {
        String[] stOut = new String[1];
        // Each call builds a fresh servlet and session, so paging and filter settings never carry
        // over from one test to another.
        JobLogPanelTab oTab = openTracker(stOut);
        assertTrue(stOut[0], stOut[0].startsWith("JobServer Job Tracker\n"));

        ((TextField) field(oTab, "_oPagingField")).setText("25");
        search(oTab, "trk_*");
        List<Long> oShown = shownRuns(oTab);
        assertEquals(25, oShown.size());
        assertEquals("newest first", Long.valueOf(_lFailRun), oShown.get(0));
        List<String> oTexts = new ArrayList<String>();
        for (Label l : all((Container) field(oTab, "_oRunContainer"), Label.class))
            oTexts.add(l.getText());
        assertTrue(oTexts.contains("failure"));
        assertTrue(oTexts.contains("finished"));

        // condition filter "error" alone: the failed runs (a failed run counts as an error)
        ((nextapp.echo.CheckBox) field(oTab, "_oMsgBox")).doAction();
        ((nextapp.echo.CheckBox) field(oTab, "_oWarnBox")).doAction();
        ((nextapp.echo.CheckBox) field(oTab, "_oExpiredBox")).doAction();
        ((nextapp.echo.CheckBox) field(oTab, "_oIncompBox")).doAction();
        ((nextapp.echo.AbstractButton) field(oTab, "_oTrackBtn")).doAction();
        // Both failing runs match, newest first.
        assertEquals(2, shownRuns(oTab).size());
        assertEquals(Long.valueOf(_lFailRun), shownRuns(oTab).get(0));

        // the failing run's tasklet summary shows the tasklet's failure and its message
        SimpleLinkButton oLink = all((Container) field(oTab, "_oRunContainer"), SimpleLinkButton.class).get(0);
        oLink.doAction();
        Window oDetails = oTab.getAppInstance().getWindows()[oTab.getAppInstance().getWindows().length - 1];
        List<MoreToolTipLabel> oMore = all(oDetails.getContent(), MoreToolTipLabel.class);
        assertEquals("exit on failure", oMore.get(0).getText());
        assertEquals("Failure on non-zero exit value", oMore.get(0).getToolTipText());

        // the output bean of the run's ShellScript tasklet holds its stdout
        ReportingAdapter oAdapter = oTab.getActionAdapter().openRunDetails(oLink);
        // Task id 1, the bean type and the tasklet name "script" match what createJob stored for
        // the job.
        oAdapter.setTaskId(1);
        oAdapter.setBeanName("shellscript");
        oAdapter.setTaskletName("script");
        oAdapter.selectViewOutputViewer();
        List<String> oBean = new ArrayList<String>();
        for (Label l : all(oDetails.getContent(), Label.class))
            if (l.isVisible())
                oBean.add(l.getText());
        // The stdout of echo broken appears with its trailing newline.
        assertTrue(oBean.toString(), oBean.contains("broken\n"));

        // the runtime view is the bundle's GWT runtime viewer of that run, in a frame
        oAdapter.selectViewRuntimeViewer();
        String stSrc = all(oDetails.getContent(), ServerSideGWTCustomizer.class).get(0).getFrameSrc();
        assertTrue(stSrc, stSrc.startsWith("appRedirect?anyid=" + _lFailJob + "&js_superarg=") && stSrc.contains("js_runid%3D" + _lFailRun + "%26")
                && stSrc.endsWith("js_webletdir%3Dwww-gwt/shellscript/www/ShellScriptRuntimeViewer/ShellScriptRuntimeViewer.nocache.js"));

        // the report holds the listed runs, with a requested kill's details
        TestContainer.update("UPDATE js_wbstatus SET dtkillrequest=?, stkilluser='admin' WHERE idrun=?", System.currentTimeMillis(), _lFailRun);
        ((SelectField) field(oTab, "_oDownloadSelector")).setSelectedIndex(1);
        ((nextapp.echo.AbstractButton) field(oTab, "_oDownloadBtn")).doAction();
        Download oDownload = all((Container) field(oTab, "_oDownloadContainer"), Download.class).get(0);
        ByteArrayOutputStream oReport = new ByteArrayOutputStream();
        oDownload.getProvider().writeFile(oReport);
        String[] arLines = oReport.toString("UTF-8").split("\n");
        // The report has a header line and one line for each of the two failing runs still listed
        // under the error filter, the newest first.
        assertEquals(3, arLines.length);
        assertTrue(arLines[0].startsWith("RunID\tJobID\tJob Name"));
        assertTrue(arLines[1].startsWith(_lFailRun + "\t" + _lFailJob + "\ttrk_fail"));
        assertTrue(arLines[1], arLines[1].contains("\tKill requested by: admin, on: "));
    }

    @Test
    public void pagingThroughTwentyFiveRunsTenAtATime() throws Exception
    {
        JobLogPanelTab oTab = openTracker(new String[1]);
        ((TextField) field(oTab, "_oPagingField")).setText("10");
        search(oTab, "trk_*");
        List<Long> oSeen = new ArrayList<Long>(shownRuns(oTab));
        // With 25 runs and a page of 10, the pages cover 1-10, 11-20 and 21-25.
        assertEquals("( 1-10 of 25 )", stats(oTab));
        ((nextapp.echo.AbstractButton) field(oTab, "_oMoreBtn")).doAction();
        assertEquals("( 11-20 of 25 )", stats(oTab));
        List<Long> oPage2 = shownRuns(oTab);
        ((nextapp.echo.AbstractButton) field(oTab, "_oMoreBtn")).doAction();
        assertEquals("( 21-25 of 25 )", stats(oTab));
        assertEquals(5, shownRuns(oTab).size());
        assertTrue("no Next on the last page", all((Container) field(oTab, "_oRunContainer"),
                nextapp.echo.Button.class).stream().noneMatch(b -> "Next >".equals(b.getText())));
        oSeen.addAll(oPage2);
        oSeen.addAll(shownRuns(oTab));
        // The set of all ids seen has 25 members, so no run appears on two pages and none is
        // skipped.
        assertEquals(25, new java.util.HashSet<Long>(oSeen).size());
        ((nextapp.echo.AbstractButton) field(oTab, "_oPreviousBtn")).doAction();
        assertEquals("( 11-20 of 25 )", stats(oTab));
        // Going back gives the same ten ids, in the same order, as the first visit to page two.
        assertEquals(oPage2, shownRuns(oTab));

        // deleting on the second page redraws the second page, not the first
        ((nextapp.echo.AbstractButton) field(oTab, "_oDeleteQueuedBtn")).doAction();
        // No run is checked here, so the list is unchanged, and the page shown must still be the
        // second.
        assertEquals("( 11-20 of 25 )", stats(oTab));
        assertEquals(oPage2, shownRuns(oTab));
    }

    @Test
    public void stateFilterQueuedListsOnlyQueuedRunsAndDeletesTheChecked() throws Exception
    {
        JobLogPanelTab oTab = openTracker(new String[1]);
        ((RadioButton) field(oTab, "_oShowQueuedJobsOnlyBox")).doAction();
        search(oTab, "trk_*");
        // Every setup run has ended, so the queued-only filter lists nothing.
        assertEquals(0, shownRuns(oTab).size());
        ((RadioButton) field(oTab, "_oShowFinishedJobsOnlyBox")).doAction();
        ((nextapp.echo.AbstractButton) field(oTab, "_oTrackBtn")).doAction();
        // The total is taken from the stats text with a regex; for example "( 1-10 of 25 )" gives
        // 25.
        assertEquals(25, Integer.parseInt(stats(oTab).replaceAll(".* of (\\d+) .*", "$1")));

        // a run of a frozen partition waits in the queue until it is checked and deleted here
        long lJob = createJob("que_wait", "echo waited", false);
        DomainProcAccess oDp = new DomainProcAccess();
        // Partition 1 is set to state 2 while the new run is made, and set back to 1 in finally
        // even when an assert fails, so later runs in the container are not held.
        oDp.updateStateTX(1, 2);
        try
        {
            long lQueued = new JobAccess().runJobTX(lJob, null, null, "admin", null, -1, null, null);
            ((RadioButton) field(oTab, "_oShowQueuedJobsOnlyBox")).doAction();
            search(oTab, "que_*");
            // The only run listed is the one just queued.
            assertEquals(List.of(lQueued), shownRuns(oTab));
            all((Container) field(oTab, "_oRunContainer"), SmartCheckBox.class).get(0).setSelected(true);
            ((nextapp.echo.AbstractButton) field(oTab, "_oDeleteQueuedBtn")).doAction();
            assertEquals(0, shownRuns(oTab).size());
            // The delete removes the run from partition 1's queue as well as from the list.
            assertTrue(new QueueAccess().getQueuedJobsRO(1, DomainProcAccess.DB_READ).isEmpty());
        }
        finally
        {
            oDp.updateStateTX(1, 1);
        }
    }
}
