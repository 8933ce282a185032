/*
 * Logs users in through an AuthEchoServer subclass without a servlet container: every servlet
 * object is a dynamic proxy that answers from a map. setUp adds a disabled database user and
 * builds the one server both tests share, whose window greets the logged-in user by name.
 * request() gives each call a fresh session, request and response, then returns the status that
 * sendError recorded and the text written to the response.
 */
package dranovel.wgf.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import nextapp.echo.EchoInstance;
import nextapp.echo.Label;
import nextapp.echo.Window;

import org.junit.BeforeClass;
import org.junit.Test;

import dranovel.jobserver.TestContainer;

/**
 * Login through the web tier: a session without a user must log in with a local user of the
 * database (UserImpl through UserAccess); a wrong password or a disabled login is refused with 401.
 */
public class AuthEchoServerTest
{
    /**
     * Built once in setUp and shared by both tests, so neither test may leave state in it that the
     * other depends on.
     */
    private static AuthEchoServer _oServer;

    @BeforeClass
    public static void setUp() throws Exception
    {
        TestContainer.access();
        Connection oCon = TestContainer.db();
        // password "secret5" as the schema stores it (MD5 hex)
        oCon.createStatement().execute("INSERT INTO js_juser (stUserName, stPassword, bEnabled) VALUES"
                + " ('offuser', '" + dranovel.jobserver.util.Hasher.getQuickHexHash("secret5") + "', 0)");
        oCon.close();
        // The window is titled "Test" and its label names getUser(), so a successful login shows
        // up in the output as "hello <user>".
        _oServer = new AuthEchoServer()
        {
            public EchoInstance newInstance()
            {
                return new AuthInstance(this)
                {
                    public Window init()
                    {
                        Window oWin = new Window("Test");
                        oWin.setContent(new Label("hello " + getUser().getName()));
                        return oWin;
                    }
                };
            }
        };
        // An empty answer map makes every config lookup return null, or false for boolean methods.
        _oServer.init(proxy(ServletConfig.class, new HashMap<String, Object>()));
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> oType, final Map<String, Object> oAnswers)
    {
        return (T) Proxy.newProxyInstance(oType.getClassLoader(), new Class[] {oType}, (p, m, a) -> {
            // Answers are looked up by method name plus the first String argument, e.g.
            // getParameter("username") becomes "getParameter:username"; the plain method name is
            // the fallback.
            String stKey = m.getName() + (a != null && a.length > 0 && a[0] instanceof String ? ":" + a[0] : "");
            // sendError is recorded as "status" = "code message" before the lookup, which is how
            // request() learns of a refusal.
            if (m.getName().equals("sendError"))
                oAnswers.put("status", a[0] + " " + a[1]);
            // setAttribute stores its value under "getAttribute:<name>", so a later getAttribute
            // of the same name on the same session returns it.
            if (m.getName().equals("setAttribute"))
                oAnswers.put("getAttribute:" + a[0], a[1]);
            Object o = oAnswers.containsKey(stKey) ? oAnswers.get(stKey) : oAnswers.get(m.getName());
            // A proxy may not return null for a primitive boolean (that throws
            // NullPointerException), so unset boolean answers become false.
            if (o == null && m.getReturnType() == boolean.class)
                return false;
            return o;
        });
    }

    /** Serves one request of a new session; returns the status (or "200") and the body. */
    private static String request(String stUser, String stPassword) throws Exception
    {
        Map<String, Object> oSession = new HashMap<String, Object>();
        Map<String, Object> oReq = new HashMap<String, Object>();
        // Each call gets a new, empty session map, so no request starts already logged in.
        oReq.put("getSession", proxy(HttpSession.class, oSession));
        oReq.put("getParameter:username", stUser);
        oReq.put("getParameter:password", stPassword);
        Map<String, Object> oResp = new HashMap<String, Object>();
        StringWriter oOut = new StringWriter();
        oResp.put("getWriter", new PrintWriter(oOut));
        _oServer.process(proxy(HttpServletRequest.class, oReq), proxy(HttpServletResponse.class, oResp));
        // "200" is assumed whenever sendError was never called.
        return (oResp.containsKey("status") ? oResp.get("status") : "200") + "\n" + oOut;
    }

    @Test
    public void adminLogsInAndSeesTheWindow() throws Exception
    {
        String stOut = request("admin", "admin");
        assertTrue(stOut, stOut.startsWith("200\nTest\n"));
        assertTrue(stOut, stOut.contains("nextapp.echo.Label \"hello admin\""));
        // Once process returns, no AuthInstance is left current.
        assertEquals(null, AuthInstance.getAuthInstance());
    }

    @Test
    public void wrongPasswordUnknownUserAndDisabledLoginAreRefused() throws Exception
    {
        // A refusal writes no body, so the expected text is the status line followed by an empty
        // body.
        String stRefused = "401 " + AuthInstance.LOGIN_REFUSED_MSG + "\n";
        // The four cases are a wrong password, an unknown user, a disabled user with the right
        // password, and missing parameters; each one runs in its own new session.
        assertEquals(stRefused, request("admin", "wrong"));
        assertEquals(stRefused, request("nobody", "admin"));
        assertEquals(stRefused, request("offuser", "secret5"));
        assertEquals(stRefused, request(null, null));
    }
}
