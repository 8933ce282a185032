package dranovel.wgf.base;

import javax.servlet.http.HttpServlet;

/**
 * The web application's start settings (singleton). The web tier finds its EJS_HOME in the JVM
 * property EJS_HOME; when the servlet container was started without it, initInstance takes it from
 * the servlet's or the web application's init parameter EJS_HOME, else from the environment
 * variable EJS_HOME, and sets the JVM property from it.
 */
public class WebAppConfig {

    private static WebAppConfig _oSelf = null;

    private final String _stEjsHome;

    private WebAppConfig(String stEjsHome) {
        _stEjsHome = stEjsHome;
    }

    public static synchronized void initInstance(HttpServlet oServlet) {
        String stHome = System.getProperty("EJS_HOME");
        if (stHome == null) {
            stHome = oServlet.getServletConfig().getInitParameter("EJS_HOME");
        }
        if (stHome == null) {
            stHome = oServlet.getServletContext().getInitParameter("EJS_HOME");
        }
        if (stHome == null) {
            stHome = System.getenv("EJS_HOME");
        }
        if (stHome != null) {
            System.setProperty("EJS_HOME", stHome);
        }
        _oSelf = new WebAppConfig(stHome);
    }

    public static synchronized void closeInstance() {
        _oSelf = null;
    }
}
