package dranovel.wgf.base;

import javax.servlet.http.HttpServlet;

/**
 * The web tier's log (singleton): messages go, with their level in front, to the servlet
 * container's log through the servlet given to initInstance. getInstance() is null until
 * initInstance has run and after closeInstance.
 */
public class WebLog {

    private static WebLog _oSelf = null;

    private final HttpServlet _oServlet;

    private WebLog(HttpServlet oServlet) {
        _oServlet = oServlet;
    }

    public static synchronized void initInstance(HttpServlet oServlet) {
        _oSelf = new WebLog(oServlet);
    }

    public static WebLog getInstance() {
        return _oSelf;
    }

    public static synchronized void closeInstance() {
        _oSelf = null;
    }

    public void logMsg(String stMsg) {
        _oServlet.log("INFO: " + stMsg);
    }

    public void logWarn(String stMsg) {
        _oServlet.log("WARNING: " + stMsg);
    }

    public void logWarn(String stMsg, Throwable t) {
        _oServlet.log("WARNING: " + stMsg, t);
    }

    public void logError(String stMsg) {
        _oServlet.log("ERROR: " + stMsg);
    }

    public void logError(String stMsg, Throwable t) {
        _oServlet.log("ERROR: " + stMsg, t);
    }

    public void logError(Throwable t) {
        _oServlet.log("ERROR: " + t, t);
    }
}
