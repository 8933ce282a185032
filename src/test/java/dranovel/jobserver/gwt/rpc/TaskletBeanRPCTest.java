/*
 * Launches a container and a separate web tier once for the class, and calls one
 * TaskletBeanRPCServlet instance directly for loadInputBean, saveInputBean and loadRuntimeBeans.
 * Stored bean versions are counted as rows in js_op_prop_link. Jobs are created through the remote
 * server interface with a single tasklet written by TaskBeanAccess, then run with JobAccess and
 * awaited. The browser tests log in through the track URL, open the appRedirect URL that loads a
 * bundle's GWT module, call its jsCustomizerSave hook from JavaScript, and check what was stored
 * through the servlet. Each job has a distinct name because jobs are looked up by name in the
 * shared database.
 */
package dranovel.jobserver.gwt.rpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.melmevio.shellscript.client.ShellScriptInput;
import org.melmevio.shellscript.client.ShellScriptOutput;
import org.nortera.bundle.client.rpc.TaskletStatus;

import com.google.gwt.user.client.rpc.IsSerializable;

import dranovel.jobserver.Chromium;
import dranovel.jobserver.TestContainer;
import dranovel.jobserver.access.JobAccess;
import dranovel.jobserver.access.RemoteAppResourceProxy;
import dranovel.jobserver.access.TaskBeanAccess;
import dranovel.jobserver.beans.jsutil.client.JobServerCleanupInput;
import dranovel.jobserver.core.flow.OpStatusTable;
import dranovel.jobserver.core.flow.dba.JobModelRaw;
import dranovel.jobserver.core.flow.dba.TaskModelW;

/**
 * A ShellScript tasklet's input bean loaded and saved through TaskletBeanRPC (in-process, on a
 * running container), its run's beans for the runtime viewer, and, with the web tier serving the
 * compiled GWT modules, the customizer and runtime viewer in headless Chromium (skipped when
 * /usr/bin/chromium or the compiled modules are missing).
 */
public class TaskletBeanRPCTest
{
    /**
     * Path relative to the working directory; the browser tests are skipped when it is not a
     * directory.
     */
    private static final String MODULES = "ejs-home/sys/app/webapps/jobserver/www-gwt";
    /**
     * Both processes are killed after all tests, the web tier first.
     */
    private static Process _oContainer, _oWeb;
    private static String _stBase;
    /**
     * Used in-process, not over HTTP, by the non-browser tests and to check what the browser
     * saved.
     */
    private static final TaskletBeanRPCServlet RPC = new TaskletBeanRPCServlet();

    @BeforeClass
    public static void start() throws Exception
    {
        _oContainer = TestContainer.launch("-Djs.containerStartupMode=nstart");
        TestContainer.awaitReady(_oContainer, true);
        _oWeb = TestContainer.launchWebTier(File.createTempFile("web", ".out", TestContainer.home()));
        // The port comes from the js.webServerHttpPort system property; if that is unset, the URL
        // contains the text null.
        _stBase = "http://127.0.0.1:" + System.getProperty("js.webServerHttpPort") + "/jobserver";
    }

    @AfterClass
    public static void stop() throws Exception
    {
        TestContainer.kill(_oWeb);
        TestContainer.kill(_oContainer);
    }

    private static long createJob(String stName, String stScript) throws Exception
    {
        ShellScriptInput oInput = new ShellScriptInput();
        oInput.setScriptBody(stScript);
        return createJob(stName, "shellscript", oInput);
    }

    /** A job of one tasklet of the given type, with its input bean stored as of a minute ago. */
    private static long createJob(String stName, String stType, Object oInput) throws Exception
    {
        JobModelRaw oJob = new JobModelRaw();
        oJob.stName = stName;
        oJob.lJobGroup = 1;
        assertTrue(RemoteAppResourceProxy.getInstance().getEJServerInf().createJob(oJob));
        long lJobId = TestContainer.queryLong("SELECT idjob FROM js_job WHERE stname=?", stName);
        TaskModelW oTask = new TaskModelW(lJobId, 1);
        oTask.setType(stType);
        oTask.setName("script");
        oTask.setIOSave(4);
        // The bean version is dated a minute in the past; loads with effective date -1 in these
        // tests return it.
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MINUTE, -1);
        oTask.setInputBean(oInput, cal);
        new TaskBeanAccess().updateTaskBeanTX(oTask);
        return lJobId;
    }

    private static long versions(long lJobId) throws Exception
    {
        // Each stored input-bean version of the job's tasklets is one row.
        return TestContainer.queryLong("SELECT COUNT(*) FROM js_op_prop_link WHERE idjob=?", lJobId);
    }

    private static String script(long lJobId, long lEffDate)
    {
        return ((ShellScriptInput) RPC.loadInputBean("shellscript", lJobId, 1, lEffDate)).getScriptBody();
    }

    private static long runAndWait(long lJobId) throws Exception
    {
        // awaitRunEnd's exit status is ignored; callers check the run's beans instead.
        long lRunId = new JobAccess().runJobTX(lJobId, null, null, "admin", null, -1, null, null);
        TestContainer.awaitRunEnd(lRunId);
        return lRunId;
    }

    @Test
    public void savedBeanIsANewVersionThatLoadAndTheNextRunUse() throws Exception
    {
        long lJobId = createJob("gwt_save", "echo first");
        assertEquals("echo first", script(lJobId, -1));
        ShellScriptInput oBean = (ShellScriptInput) RPC.loadInputBean("shellscript", lJobId, 1, -1);
        oBean.setScriptBody("echo second");
        // Saving at -1 with false adds a version instead of replacing one, so the count goes from
        // 1 to 2.
        RPC.saveInputBean("shellscript", lJobId, 1, -1, false, oBean);
        assertEquals(2, versions(lJobId));
        assertEquals("echo second", script(lJobId, -1));

        long lRunId = runAndWait(lJobId);
        // Index 0 holds the run's input, 1 its output and 2 its status.
        IsSerializable[] arBeans = RPC.loadRuntimeBeans("shellscript", lRunId, 1);
        assertEquals("echo second", ((ShellScriptInput) arBeans[0]).getScriptBody());
        // echo's stdout ends with a newline, so the expected text is "second\n".
        assertEquals("second\n", ((ShellScriptOutput) arBeans[1]).getStdout());
        assertEquals(OpStatusTable.COMPLETED, ((TaskletStatus) arBeans[2]).getExitStatus());
    }

    @Test
    public void savingAVersionAtItsOwnDateReplacesIt() throws Exception
    {
        long lJobId = createJob("gwt_epoch", "echo v1");
        // UNIX_MILLIS gives the one stored version's effective date in milliseconds; saving at
        // that date with true replaces the version, so the count stays 1.
        long lEff = TestContainer.queryLong("SELECT UNIX_MILLIS(dteff) FROM js_op_prop_link WHERE idjob=?", lJobId);
        ShellScriptInput oBean = (ShellScriptInput) RPC.loadInputBean("shellscript", lJobId, 1, lEff);
        oBean.setScriptBody("echo v1 edited");
        RPC.saveInputBean("shellscript", lJobId, 1, lEff, true, oBean);
        assertEquals(1, versions(lJobId));
        assertEquals("echo v1 edited", script(lJobId, lEff));
    }

    @Test
    public void taskletWithoutStoredBeanGetsANewOne() throws Exception
    {
        // Job 999999 has no stored bean, so the loader returns a new ShellScriptInput whose script
        // body is null.
        ShellScriptInput oBean = (ShellScriptInput) RPC.loadInputBean("shellscript", 999999, 1, -1);
        assertNull(oBean.getScriptBody());
    }

    @Test
    public void rpcWithoutLoginIsRefused() throws Exception
    {
        // A POST to the RPC URL without a login session must be answered with 401.
        HttpURLConnection oCon = (HttpURLConnection) new URL(_stBase + "/taskletBeanRPC").openConnection();
        oCon.setRequestMethod("POST");
        oCon.setDoOutput(true);
        oCon.getOutputStream().write("x".getBytes(StandardCharsets.UTF_8));
        assertEquals(401, oCon.getResponseCode());
    }

    /** The frame URL as the admin UI builds it (OutputJavaBeanViewerPanel), for a module of the shellscript bundle. */
    private static String frameUrl(String stUiType, String stModule, long lJobId, long lRunId, int iMode)
    {
        // Overload that fixes the tasklet type to shellscript.
        return frameUrl("shellscript", stUiType, stModule, lJobId, lRunId, iMode);
    }

    private static String frameUrl(String stType, String stUiType, String stModule, long lJobId, long lRunId, int iMode)
    {
        // The superarg names the module's script under
        // www-gwt/<type>/www/<module>/<module>.nocache.js, along with the job, run, task, mode and
        // user.
        String stSuperArg = "js_appjobtype=1&js_uitype=" + stUiType + "&js_username=admin&js_jobid=" + lJobId + "&js_runid="
                + lRunId + "&js_taskid=1&js_mode=" + iMode + "&js_effdate=-1&js_tasktype=" + stType + "&js_webletdir=www-gwt/" + stType
                + "/www/" + stModule + "/" + stModule + ".nocache.js";
        // Only & and = are encoded, so the whole superarg travels as one appRedirect parameter;
        // for example, js_mode=0 becomes js_mode%3D0.
        return _stBase + "/appRedirect?anyid=" + lJobId + "&js_superarg=" + stSuperArg.replaceAll("&", "%26").replaceAll("=", "%3D");
    }

    @Test
    public void customizerSavesTheEditedScriptAndTheRuntimeViewerShowsTheRunsStdout() throws Exception
    {
        // Skips the test, rather than failing it, when Chromium or the compiled modules are
        // absent.
        assumeTrue(new File("/usr/bin/chromium").canExecute() && new File(MODULES).isDirectory());
        long lJobId = createJob("gwt_browser", "echo before");
        try (Chromium oBrowser = new Chromium())
        {
            // Logs in as admin first, so the frame opened next runs in the same browser session.
            oBrowser.open(_stBase + "/track?username=admin&password=admin");
            oBrowser.open(frameUrl("customizer", "ShellScriptCustomizer", lJobId, -1, 0));
            // The expression yields false until a textarea exists and then yields its value, which
            // must be the stored script.
            assertEquals("echo before", oBrowser.await("document.querySelector('textarea') && document.querySelector('textarea').value"));
            // Sets the text, then calls jsCustomizerSave with a callback that resolves to
            // "ok:msg", such as "true:null" for a save with no message.
            assertEquals("true:null", oBrowser.eval("(document.querySelector('textarea').value = 'echo from-the-browser',"
                    + " new Promise(function(r) { jsCustomizerSave(function(ok, msg) { r(ok + ':' + msg); }); }))"));
            assertEquals("echo from-the-browser", script(lJobId, -1));

            long lRunId = runAndWait(lJobId);
            // Mode 0 with the finished run's id opens the runtime viewer for that run.
            oBrowser.open(frameUrl("runtimeviewer", "ShellScriptRuntimeViewer", lJobId, lRunId, 0));
            // the output tab opens first: its Standard Out box holds the run's stdout
            assertEquals("from-the-browser\n", oBrowser.await("document.body.innerText.indexOf('Standard Out:') >= 0 && Array.prototype"
                    + ".filter.call(document.querySelectorAll('textarea'), function(t) { return t.offsetParent != null; })[0].value"));
        }
    }

    @Test
    public void helloWorld3CustomizerRefusesAnEmptyNameAndSavesAGivenOne() throws Exception
    {
        assumeTrue(new File("/usr/bin/chromium").canExecute() && new File(MODULES).isDirectory());
        JobModelRaw oJob = new JobModelRaw();
        oJob.stName = "gwt_hello3";
        oJob.lJobGroup = 1;
        assertTrue(RemoteAppResourceProxy.getInstance().getEJServerInf().createJob(oJob));
        long lJobId = TestContainer.queryLong("SELECT idjob FROM js_job WHERE stname=?", oJob.stName);
        TaskModelW oTask = new TaskModelW(lJobId, 1);
        oTask.setType("helloworld3");
        oTask.setName("hello");
        // No input bean is stored, so the job starts with zero versions.
        new TaskBeanAccess().updateTaskBeanTX(oTask);
        // window.alert is replaced so the customizer's message is kept in window.lastAlert instead
        // of a blocking dialog, and the callback result joins ok with that message.
        String stSave = "(window.alert = function(m) { window.lastAlert = m; }, new Promise(function(r) {"
                + " jsCustomizerSave(function(ok, msg) { r(ok + ':' + window.lastAlert); }); }))";
        try (Chromium oBrowser = new Chromium())
        {
            oBrowser.open(_stBase + "/track?username=admin&password=admin");
            oBrowser.open(frameUrl("helloworld3", "customizer", "HelloWorldCustomizer", lJobId, -1, 0));
            oBrowser.await("document.body.innerText.indexOf('Name:') >= 0");
            // With an empty name the save reports false with the alert text and stores nothing.
            assertEquals("false:Error: No name specified", oBrowser.eval(stSave));
            assertEquals(0, versions(lJobId));
            // The page is not reloaded, so lastAlert still holds the earlier message even though
            // this save succeeds.
            assertEquals("true:Error: No name specified", oBrowser.eval("(document.querySelector('input').value = 'Ada', " + stSave + ")"));
            assertEquals("Ada", ((org.melmevio.helloworld3.client.HelloWorldInput) RPC.loadInputBean("helloworld3", lJobId, 1, -1)).getPersonName());
        }
    }

    @Test
    public void cleanupCustomizerShowsAndKeepsTheStoredBackupChoice() throws Exception
    {
        assumeTrue(new File("/usr/bin/chromium").canExecute() && new File(MODULES).isDirectory());
        JobServerCleanupInput oInput = new JobServerCleanupInput();
        // The stored choice is true, so the checkbox must load checked, and saving it unchanged
        // must keep it true.
        oInput.setBackupDatabase(true);
        long lJobId = createJob("gwt_cleanup", "jsutil", oInput);
        try (Chromium oBrowser = new Chromium())
        {
            oBrowser.open(_stBase + "/track?username=admin&password=admin");
            oBrowser.open(frameUrl("jsutil", "customizer", "JobServerCleanupCustomizer", lJobId, -1, 0));
            assertEquals("true", oBrowser.await("document.querySelector('input[type=checkbox]').checked"));
            assertEquals("true:null", oBrowser.eval("new Promise(function(r) { jsCustomizerSave(function(ok, msg) { r(ok + ':' + msg); }); })"));
            assertTrue(((JobServerCleanupInput) RPC.loadInputBean("jsutil", lJobId, 1, -1)).isBackupDatabase());
        }
    }
}
