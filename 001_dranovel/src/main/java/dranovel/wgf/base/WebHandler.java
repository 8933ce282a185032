package dranovel.wgf.base;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import javax.servlet.http.HttpServlet;

/**
 * The web server's log handler for the system log and the container logger: each record goes,
 * with its level in front, to the servlet container's log through the given servlet.
 */
public class WebHandler extends Handler {

    private final HttpServlet _oServlet;

    public WebHandler(HttpServlet oServlet) {
        _oServlet = oServlet;
        setLevel(Level.INFO);
    }

    @Override
    public void publish(LogRecord record) {
        if (!isLoggable(record)) {
            return;
        }
        String stMsg = record.getLevel() + ": " + record.getMessage();
        if (record.getThrown() != null) {
            _oServlet.log(stMsg, record.getThrown());
        } else {
            _oServlet.log(stMsg);
        }
    }

    /**
     * The servlet log writes each record as it comes; nothing is held here.
     */
    @Override
    public void flush() {
    }

    @Override
    public void close() {
        setLevel(Level.OFF);
    }
}
