/*
 * Runs the HelloService applet end to end against a web tier process that is started once for the
 * class and killed afterwards; the port comes from the js.webServerHttpPort system property. The
 * first test loads the compiled applet in Chromium through appRedirect, replaces window.alert with
 * a collector, fills in a name and an age, then clicks all 13 buttons in turn and checks the
 * answers. The second test skips the browser and posts a hand-built GWT RPC request straight to
 * /jobserver/universalClient. Both tests are skipped, not failed, when the compiled module or its
 * policy file is absent.
 */
package org.melmevio.helloservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import dranovel.jobserver.Chromium;
import dranovel.jobserver.TestContainer;

/**
 * The Universal Client end to end: the HelloService applet, compiled by the build, in headless
 * Chromium on the web tier; each button calls its HelloService endpoint through
 * /jobserver/universalClient with the name and age typed in, and the applet shows the answer.
 */
public class HelloServiceAppletTest
{
    /**
     * Serves both as a file path under ejs-home/sys/app/webapps/jobserver and as the URL path
     * under /jobserver.
     */
    private static final String MODULE = "www-gwt/helloservice/www/HelloServiceApplet/HelloServiceApplet.nocache.js";
    private static Process _oWeb;

    @BeforeClass
    public static void startWebTier() throws Exception
    {
        // The web tier's output goes to a temporary file in the container home.
        _oWeb = TestContainer.launchWebTier(File.createTempFile("web", ".out", TestContainer.home()));
    }

    @AfterClass
    public static void stopWebTier() throws Exception
    {
        TestContainer.kill(_oWeb);
    }

    @Test
    public void eachButtonCallsItsEndpointWithTheTypedNameAndAge() throws Exception
    {
        assumeTrue(new File("/usr/bin/chromium").canExecute() && new File("ejs-home/sys/app/webapps/jobserver/" + MODULE).isFile());
        // Parameters are joined with & and =; the open call percent-encodes them as %26 and %3D,
        // so the whole string reaches appRedirect as the single js_superarg value.
        String stSuperArg = "js_appjobtype=2&js_uitype=applet&js_username=admin&js_jobid=-1&js_runid=-1&js_taskid=-1&js_mode=1"
                + "&js_effdate=-1&js_tasktype=helloservice&js_webletdir=" + MODULE;
        try (Chromium oBrowser = new Chromium())
        {
            oBrowser.open("http://127.0.0.1:" + System.getProperty("js.webServerHttpPort") + "/jobserver/appRedirect?anyid=-1&js_superarg="
                    + stSuperArg.replaceAll("&", "%26").replaceAll("=", "%3D"));
            // The expression stays false until the applet has drawn all 13 buttons and only then
            // yields '13', so this line also gates everything after it on the applet having
            // loaded.
            assertEquals("13", oBrowser.await("document.querySelectorAll('button').length == 13 && '13'"));
            // The comma expression does everything in one eval: alerts are pushed onto
            // window.jsAlerts instead of opening dialogs, and the first input gets the name Ada
            // and the second the age 36.
            oBrowser.eval("(window.jsAlerts = [], window.alert = function(m) { window.jsAlerts.push(m); },"
                    + " document.querySelectorAll('input')[0].value = 'Ada', document.querySelectorAll('input')[1].value = '36')");
            String[] arAnswers = new String[13];
            for (int i = 0; i < 13; i++)
            {
                oBrowser.eval("document.querySelectorAll('button')[" + i + "].click()");
                // Each click is awaited before the next one, so alert i always answers button i.
                arAnswers[i] = oBrowser.await("window.jsAlerts.length > " + i + " && window.jsAlerts[" + i + "]");
                // Every answer must start with "Success" or "Primitive"; only buttons 0 and 3 to 9
                // also have their exact text checked.
                assertTrue(i + ": " + arAnswers[i], arAnswers[i].startsWith("Success") || arAnswers[i].startsWith("Primitive"));
            }
            assertEquals("Primitive int value returned = 53", arAnswers[0]);
            for (int i = 3; i <= 6; i++)
                assertEquals("Success: Your age is 36 dude!", arAnswers[i]);
            // Besides the typed name and age, button 7 also sends the array a, b, c and the list
            // 1, 2.
            assertEquals("Success: Hey there ..... your name is Ada and your age is 36 and you sent me an Array String = a::b::c"
                    + " and you sent me an ArrayList = 1::2", arAnswers[7]);
            assertEquals("Success: Hey there ..... your name is Ada and your age is 36", arAnswers[8]);
            assertEquals("Success: Hey there ..... your name is Ada and your age is 36", arAnswers[9]);
        }
    }

    /** A GWT RPC call over HTTP to an unknown endpoint answers the servlet's exception with its message. */
    @Test
    public void unknownEndpointAnswersTheRemoteExceptionOverHttp() throws Exception
    {
        // The .gwt.rpc policy file next to the module names the compiled permutation, and the test
        // needs exactly one so that the strong name is unambiguous.
        File[] arPolicy = new File("ejs-home/sys/app/webapps/jobserver/" + MODULE).getParentFile().listFiles((d, n) -> n.endsWith(".gwt.rpc"));
        assumeTrue(arPolicy != null && arPolicy.length == 1);
        String stStrongName = arPolicy[0].getName().replace(".gwt.rpc", "");
        String stBase = "http://127.0.0.1:" + System.getProperty("js.webServerHttpPort") + "/jobserver/" + MODULE.replace("HelloServiceApplet.nocache.js", "");
        // GWT RPC body: version 7, flags 0, a table of 7 strings, then indexes into that table:
        // module base 1, strong name 2, interface 3, method 4, parameter count 2, types 5 and 6,
        // and the values 7 (the target URI) and 0 (a null Map).
        String stBody = "7|0|7|" + stBase + "|" + stStrongName + "|org.nortera.services.client.rpc.UniversalClientRPC|sendEmptyReturnPOJO"
                + "|java.lang.String/2004016611|java.util.Map|nortera://org.melmevio.helloservice.services.HelloService/noSuchEndpoint"
                + "|1|2|3|4|2|5|6|7|0|";
        HttpURLConnection oCon = (HttpURLConnection) new URL("http://127.0.0.1:" + System.getProperty("js.webServerHttpPort")
                + "/jobserver/universalClient").openConnection();
        oCon.setDoOutput(true);
        oCon.setRequestProperty("Content-Type", "text/x-gwt-rpc; charset=utf-8");
        // The header carries the same strong name that the body names.
        oCon.setRequestProperty("X-GWT-Permutation", stStrongName);
        try (OutputStream oOut = oCon.getOutputStream())
        {
            oOut.write(stBody.getBytes(StandardCharsets.UTF_8));
        }
        String stAnswer;
        // An error status puts the body on the error stream, so the answer is read whatever the
        // status.
        try (InputStream oIn = oCon.getResponseCode() == 200 ? oCon.getInputStream() : oCon.getErrorStream())
        {
            stAnswer = new String(oIn.readAllBytes(), StandardCharsets.UTF_8);
        }
        // "//EX" opens a GWT RPC response that carries a thrown exception rather than a result.
        assertTrue(stAnswer, stAnswer.startsWith("//EX") && stAnswer.contains("UniversalClientRemoteException")
                && stAnswer.contains("No endpoint noSuchEndpoint in org.melmevio.helloservice.services.HelloService"));
    }
}
