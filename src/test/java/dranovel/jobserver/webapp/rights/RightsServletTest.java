/*
 * Builds the servlet's ServletConfig, HttpServletRequest, HttpSession and HttpServletResponse as
 * dynamic proxies that answer from maps. It calls process once with admin's name and password and
 * checks the written text for the title line and the quoted labels of the rights window.
 */
package dranovel.jobserver.webapp.rights;

import static org.junit.Assert.assertTrue;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.junit.Test;

import dranovel.jobserver.TestContainer;

/**
 * The rights module as a logged-in administrator opens it: RightsServlet makes the session's
 * RightsInstance, the login passes and the answer is the rights window's component tree.
 */
public class RightsServletTest
{
    /**
     * Each call is answered from oAnswers by "method:firstStringArgument" first, then by the
     * method name alone. setAttribute stores its value under getAttribute:name so a later
     * getAttribute reads it back, and an unanswered boolean method returns false instead of null.
     * Unlike EchoDriver.proxy, sendError is not recorded, so the outcome is judged from the body
     * alone.
     */
    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> oType, final Map<String, Object> oAnswers)
    {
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

    @Test
    public void adminOpensTheRightsScreen() throws Exception
    {
        TestContainer.access();
        RightsServlet oServlet = new RightsServlet();
        oServlet.init(proxy(ServletConfig.class, new HashMap<String, Object>()));
        Map<String, Object> oReq = new HashMap<String, Object>();
        // A fresh session map for this request; the servlet's setAttribute calls land in it
        // through the proxy.
        oReq.put("getSession", proxy(HttpSession.class, new HashMap<String, Object>()));
        oReq.put("getParameter:username", "admin");
        oReq.put("getParameter:password", "admin");
        Map<String, Object> oResp = new HashMap<String, Object>();
        StringWriter oOut = new StringWriter();
        oResp.put("getWriter", new PrintWriter(oOut));
        oServlet.process(proxy(HttpServletRequest.class, oReq), proxy(HttpServletResponse.class, oResp));
        String stOut = oOut.toString();
        assertTrue(stOut, stOut.startsWith("JobServer User Rights\n"));
        assertTrue(stOut, stOut.contains("\"User Rights Management\""));
        assertTrue(stOut, stOut.contains("\"User: admin\""));
        assertTrue(stOut, stOut.contains("nextapp.echo.SelectField \"-- Select User --\""));
    }
}
