/*
 * Starts one job container process for the whole class and connects the in-process proxies to it.
 * The single test then drives EditorServlet through EchoDriver in admin's session, finding buttons
 * by text and fields by the label before them. Each step checks both the screen (panels, error
 * labels, status labels) and the database through TestContainer queries. The steps must run in
 * this order, because each uses the job, tasklet or exported bytes that the step before it
 * produced. runLog finally runs the imported job on the container and reads its tasklet log.
 */
package dranovel.jobserver.webapp.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import nextapp.echo.Component;
import nextapp.echo.Label;
import nextapp.echo.SelectField;
import nextapp.echo.TextField;
import nextapp.echo.filetransfer.Download;
import nextapp.echo.filetransfer.UploadSelect;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import dranovel.jobserver.TestContainer;
import dranovel.jobserver.access.JobAccess;
import dranovel.jobserver.access.RemoteAppResourceProxy;
import dranovel.jobserver.core.flow.StatusTable;
import dranovel.jobserver.util.EJobServerProxy;
import dranovel.jobserver.util.ResourceFactory;
import dranovel.jobserver.webapp.common.AppStatusLabel;
import dranovel.jobserver.webapp.common.InputTaskBeanCustomizerPanel;
import dranovel.jobserver.webapp.rights.EchoDriver;
import dranovel.wgf.base.AuthInstance;
import dranovel.wgf.base.MyUploadSelect;
import dranovel.wgf.base.WebLog;

/**
 * The Job editor worked as a user works it, against a running container: a job made with a
 * helloworld2 tasklet and its input, a resource file uploaded, the job found, exported, deleted,
 * imported back and run; a save without a name is refused.
 */
public class EditorServletTest
{
    /**
     * Launched once in startContainer; endContainer kills it after every test of the class has
     * run.
     */
    private static Process _oContainer;

    @BeforeClass
    public static void startContainer() throws Exception
    {
        // awaitReady blocks on this process before any proxy below is touched.
        _oContainer = TestContainer.launch("-Djs.containerStartupMode=nstart");
        TestContainer.awaitReady(_oContainer, true);
        RemoteAppResourceProxy.getInstance().flagEJServerInfReset();
        TestContainer.access();
        // Called last, after the reset flag and TestContainer.access, so the proxy is built from
        // the ResourceFactory as it stands once the container is up.
        EJobServerProxy.initInstance(ResourceFactory.getInstance());
    }

    @AfterClass
    public static void endContainer() throws Exception
    {
        TestContainer.kill(_oContainer);
    }

    /** The component shown after the label stLabel, in the same row or panel. */
    private static <T extends Component> T after(Component oRoot, String stLabel, Class<T> oType)
    {
        // Finds the label by exact text, walks its parent's children to the label's position, and
        // searches the next sibling for oType. For a row holding the label "Type:" and then a
        // SelectField, that SelectField is returned. An AssertionError naming the label is thrown
        // if the loop never meets the label.
        Component oLabel = EchoDriver.find(oRoot, Label.class, stLabel);
        Component[] arSiblings = oLabel.getParent().getComponents();
        for (int i = 0; i < arSiblings.length; i++)
            if (arSiblings[i] == oLabel)
                return EchoDriver.find(arSiblings[i + 1], oType);
        throw new AssertionError(stLabel);
    }

    private static void pick(SelectField oField, String stItem)
    {
        // Compares each entry's toString with stItem and selects the first equal one through
        // userSelect. The match is on the whole displayed text, e.g. "helloworld2 -- Hello World
        // 2", not on a prefix.
        for (int i = 0; i < oField.getModel().size(); i++)
            if (oField.getModel().get(i).toString().equals(stItem))
            {
                oField.userSelect(i);
                return;
            }
        throw new AssertionError("no entry " + stItem);
    }

    private static String runLog(long lJobId) throws Exception
    {
        // Runs the job as admin and requires COMPLETED. A failed run stops the test at the
        // assertion before any log is read; otherwise the log of tasklet 1 of that run is
        // returned.
        long lRunId = new JobAccess().runJobTX(lJobId, null, null, "admin", null, -1, null, null);
        assertEquals(StatusTable.COMPLETED, TestContainer.awaitRunEnd(lRunId));
        return TestContainer.taskletLog(lJobId, lRunId, 1);
    }

    @Test
    public void jobMadeExportedDeletedImportedAndRun() throws Exception
    {
        EditorServlet oServlet = EchoDriver.servlet(new EditorServlet());
        WebLog.initInstance(oServlet);
        EchoDriver oDriver = new EchoDriver(oServlet);
        // "200" means the servlet recorded no sendError during this first, login request.
        assertEquals("200", oDriver.request("admin", "admin"));
        assertTrue(oDriver.body(), oDriver.body().startsWith("JobServer Job Editor\n"));
        // The session's EchoInstance is the editor itself; its selected job and main panel are
        // read directly, not from rendered output.
        EditorInstance oEditor = (EditorInstance) oDriver.instance();
        EditorMainPanel oMain = oEditor.getMainPanel();
        // the clicks below come as requests of this session would: the session is bound to the thread
        AuthInstance.setAuthInstance(oEditor);

        // a new job, its attributes saved; without a name the save is refused
        after(oMain, "New Job Name:", TextField.class).userInput("nightly");
        EchoDriver.click(oMain, "Create Job");
        // Create Job selects the new job, so its id is read from the editor and matched against
        // js_job by name.
        long lJobId = oEditor.getSelectedJob();
        assertEquals(lJobId, TestContainer.queryLong("SELECT idjob FROM js_job WHERE stname=?", "nightly"));
        EditJobPanel oJobPanel = EchoDriver.find(oDriver.window(), EditJobPanel.class);
        assertTrue(oJobPanel.isVisible());
        TextField oName = EchoDriver.find(oJobPanel, TextField.class);
        assertEquals("nightly", oName.getText());
        // A name of a single space is refused like an empty one.
        oName.userInput(" ");
        EchoDriver.click(oJobPanel, "Save");
        assertEquals("Must specify a name", EchoDriver.error(oJobPanel));
        oName.userInput("nightly");
        EchoDriver.click(oJobPanel, "Save");
        // error returns null only while the error label is hidden, so a good save also clears the
        // earlier message.
        assertEquals(null, EchoDriver.error(oJobPanel));

        // a helloworld2 tasklet, its input name set and saved
        EchoDriver.click(oJobPanel, "Edit Workflow");
        ConfigTaskBeanChainPanel oChain = EchoDriver.find(oDriver.window(), ConfigTaskBeanChainPanel.class);
        pick(after(oChain, "Type:", SelectField.class), "helloworld2 -- Hello World 2");
        EchoDriver.click(oChain, "Add Tasklet");
        EditTaskBeanPanel oTaskPanel = EchoDriver.find(oDriver.window(), EditTaskBeanPanel.class);
        assertTrue(oTaskPanel.isVisible());
        // type finds the grid row labelled personName inside the input customizer and types into
        // column 1 of that row.
        EchoDriver.type(EchoDriver.find(oTaskPanel, InputTaskBeanCustomizerPanel.class), "personName", "Bob");
        EchoDriver.click(oTaskPanel, "Save");
        // saved again: the input version in effect is replaced
        EchoDriver.type(EchoDriver.find(oTaskPanel, InputTaskBeanCustomizerPanel.class), "personName", "Ada");
        EchoDriver.click(oTaskPanel, "Save");
        // Ada, from this second save, is the name the final run must greet.
        assertEquals(null, EchoDriver.error(oTaskPanel));
        assertTrue(EchoDriver.find(oTaskPanel, AppStatusLabel.class).isVisible());

        // a resource file uploaded to the tasklet and listed
        EchoDriver.click(oTaskPanel, "Upload Resources");
        UploadTaskletResourcesPanel oUpload = EchoDriver.find(oDriver.window(), UploadTaskletResourcesPanel.class);
        // The upload carries a Windows-style path, yet the listing shows only names.txt, so the
        // client's directories are dropped.
        EchoDriver.find(oUpload, MyUploadSelect.class).upload("C:\\data\\names.txt", "text/plain",
                new ByteArrayInputStream("Ada\n".getBytes(StandardCharsets.UTF_8)));
        assertNotNull(EchoDriver.find(oUpload, Label.class, "names.txt"));

        // found again by search, exported
        EchoDriver.click(oUpload, "<-- Back");
        // Each panel is left by its own Back button, innermost first, back to the main search
        // panel.
        EchoDriver.click(oTaskPanel, "<-- Back");
        EchoDriver.click(oChain, "<-- Back");
        EchoDriver.click(oJobPanel, "<-- Back To Search");
        // The trailing * matches nightly by prefix, and the hit becomes the selected job.
        after(oMain, "Job Name or ID:", TextField.class).userInput("night*");
        EchoDriver.click(oMain, "Search");
        assertEquals("nightly", oEditor.getSelectedJobName());
        EchoDriver.click(oMain, "Export Job");
        // Export puts a Download into the main panel. Its provider names the file after the job
        // with .jobx and writes the bytes kept for the import below.
        Download oDownload = EchoDriver.find(oMain, Download.class);
        assertEquals("nightly.jobx", oDownload.getProvider().getFileName());
        ByteArrayOutputStream oJobx = new ByteArrayOutputStream();
        oDownload.getProvider().writeFile(oJobx);

        // deleted once retired
        EchoDriver.click(oMain, "Delete Job");
        // The first delete of a job that is not retired only shows this hint.
        assertTrue(EchoDriver.find(oMain, Label.class, "Retire the job before deleting it").isVisible());
        EchoDriver.click(oMain, "Edit Job");
        EchoDriver.click(oJobPanel, "Retire Job");
        EchoDriver.click(oJobPanel, "<-- Back To Search");
        EchoDriver.click(oMain, "Delete Job");
        // After retiring, the delete removes the job's js_job row.
        assertEquals(0, TestContainer.queryLong("SELECT COUNT(*) FROM js_job WHERE stname=?", "nightly"));

        // imported back with its tasklet and input, and run
        EchoDriver.click(oMain, "Import Job");
        ImportJobPanel oImport = EchoDriver.find(oDriver.window(), ImportJobPanel.class);
        // The exported bytes go back in through the import panel's UploadSelect under the exported
        // file name.
        EchoDriver.find(oImport, UploadSelect.class).upload("nightly.jobx", "application/octet-stream",
                new ByteArrayInputStream(oJobx.toByteArray()));
        long lNewId = oEditor.getSelectedJob();
        // The import makes a new job id rather than restoring the deleted one. The status label
        // reports that id, e.g. an id of 12 reads "Success: Imported Job: nightly [12]".
        assertNotEquals(lJobId, lNewId);
        assertEquals("Success: Imported Job: nightly [" + lNewId + "]",
                EchoDriver.find(oImport, AppStatusLabel.class).getText());
        assertEquals(1, TestContainer.queryLong("SELECT COUNT(*) FROM js_jobbean WHERE idjob=? AND sttype=?",
                lNewId, "helloworld2"));
        // The greeting names Ada, the value of the second save, so the replaced input survived
        // export and import.
        assertTrue(runLog(lNewId).contains("Hello Ada"));
    }
}
