/*
 * Starts a headless Chromium with its own profile under the test home and drives one page over the
 * DevTools WebSocket protocol. The constructor reads the debugging port from the browser's output,
 * asks the browser's HTTP endpoint for the page target and connects with this object as the
 * listener. send numbers each request and parks a future in _oPending. onText joins the fragments
 * of each message and completes the future whose id begins the reply, so open, eval and await
 * block on answers for at most 30 seconds each.
 */
package dranovel.jobserver;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URLDecoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Headless Chromium (Debian's, /usr/bin/chromium) driven over its DevTools protocol: open a page, evaluate script in it. */
public class Chromium implements AutoCloseable, WebSocket.Listener
{
    private final Process _oProc;
    private final WebSocket _oSocket;
    /**
     * Holds the futures waiting for replies, keyed by request id; send adds them and the listener
     * thread removes them, hence the concurrent map.
     */
    private final Map<Integer, CompletableFuture<String>> _oPending = new ConcurrentHashMap<>();
    /**
     * Collects the fragments of one incoming message until its last part arrives.
     */
    private final StringBuilder _oFrame = new StringBuilder();
    private int _iNextId = 1;

    public Chromium() throws Exception
    {
        Path oProfile = Files.createTempDirectory(TestContainer.home().toPath(), "chromium");
        File oLog = new File(oProfile.toFile(), "out.txt");
        _oProc = new ProcessBuilder("/usr/bin/chromium", "--headless", "--no-sandbox", "--disable-gpu", "--disable-quic",
                "--no-first-run", "--disable-background-networking", "--disable-component-update", "--disable-sync",
                "--remote-allow-origins=*", "--user-data-dir=" + oProfile, "--remote-debugging-port=0", "about:blank")
                .redirectErrorStream(true).redirectOutput(oLog).start();
        Matcher m = null;
        boolean bFound = false;
        // Polls the log every 100 ms for up to 30 s; once the address is found, m keeps the
        // matcher whose first group holds the port.
        for (long lEnd = System.currentTimeMillis() + 30000; !bFound && System.currentTimeMillis() < lEnd; Thread.sleep(100))
            bFound = (m = Pattern.compile("ws://127.0.0.1:(\\d+)/").matcher(new String(Files.readAllBytes(oLog.toPath())))).find();
        assertTrue("chromium gave no DevTools port", bFound);
        HttpClient oHttp = HttpClient.newHttpClient();
        String stList = oHttp.send(HttpRequest.newBuilder(new java.net.URI("http://127.0.0.1:" + m.group(1) + "/json/list")).build(),
                HttpResponse.BodyHandlers.ofString()).body();
        // The list can hold several targets, and only one whose debugger URL has a /page/ path is
        // taken.
        Matcher oPage = Pattern.compile("\"webSocketDebuggerUrl\":\\s*\"(ws://[^\"]*/page/[^\"]*)\"").matcher(stList);
        assertTrue(stList, oPage.find());
        _oSocket = oHttp.newWebSocketBuilder().buildAsync(new java.net.URI(oPage.group(1)), this).get(10, TimeUnit.SECONDS);
    }

    private synchronized CompletableFuture<String> send(String stMethod, String stParams)
    {
        // Synchronized so that two threads never get the same id or interleave their sends.
        int iId = _iNextId++;
        CompletableFuture<String> oAnswer = new CompletableFuture<>();
        _oPending.put(iId, oAnswer);
        _oSocket.sendText("{\"id\":" + iId + ",\"method\":\"" + stMethod + "\",\"params\":" + stParams + "}", true);
        return oAnswer;
    }

    public void open(String stUrl) throws Exception
    {
        // Waits for the reply to the navigation, then polls until loading ends: the expression
        // gives false before that and the string complete after.
        send("Page.navigate", "{\"url\":\"" + stUrl + "\"}").get(30, TimeUnit.SECONDS);
        await("document.readyState == 'complete' && document.readyState");
    }

    /** The expression's value as a string. */
    public String eval(String stExpr) throws Exception
    {
        // Promise.resolve lets the expression be a promise. encodeURIComponent leaves a result
        // with no quotes or backslashes, so the plain regex below can cut it out of the JSON reply
        // and URLDecoder can restore it.
        String stJs = "Promise.resolve(" + stExpr + ").then(function(v) { return encodeURIComponent(String(v)); })";
        // Backslashes are doubled before quotes are escaped, so the script becomes a valid JSON
        // string literal and the backslashes added for the quotes are not doubled again.
        String stAnswer = send("Runtime.evaluate", "{\"expression\":\"" + stJs.replace("\\", "\\\\").replace("\"", "\\\"")
                + "\",\"awaitPromise\":true,\"returnByValue\":true}").get(30, TimeUnit.SECONDS);
        Matcher m = Pattern.compile("\"value\":\"([^\"]*)\"").matcher(stAnswer);
        assertTrue(stAnswer, m.find());
        return URLDecoder.decode(m.group(1), "UTF-8");
    }

    /** Waits (30 s at most) for the expression to give something other than false, null or undefined. */
    public String await(String stExpr) throws Exception
    {
        String st = null;
        for (long lEnd = System.currentTimeMillis() + 30000; System.currentTimeMillis() < lEnd; Thread.sleep(200))
        {
            // An error thrown by the expression counts as false, so the loop keeps waiting on a
            // page that has not yet built what the expression reads.
            st = eval("(function() { try { return " + stExpr + "; } catch (e) { return false; } })()");
            if (!st.equals("false") && !st.equals("null") && !st.equals("undefined"))
                return st;
        }
        throw new AssertionError("still " + st + ": " + stExpr + "\npage: " + eval("document.documentElement.outerHTML"));
    }

    public CompletionStage<?> onText(WebSocket oSocket, CharSequence oData, boolean bLast)
    {
        _oFrame.append(oData);
        if (bLast)
        {
            // Only replies that start with an id key are matched; messages without one, such as
            // events, are dropped.
            Matcher m = Pattern.compile("^\\{\"id\":(\\d+)").matcher(_oFrame);
            if (m.find())
            {
                CompletableFuture<String> oAnswer = _oPending.remove(Integer.valueOf(m.group(1)));
                if (oAnswer != null)
                    oAnswer.complete(_oFrame.toString());
            }
            _oFrame.setLength(0);
        }
        // Asks for the next message; without this call the listener receives nothing more.
        oSocket.request(1);
        return null;
    }

    public void close() throws Exception
    {
        _oSocket.abort();
        _oProc.destroyForcibly();
        _oProc.waitFor(30, TimeUnit.SECONDS);
    }
}
