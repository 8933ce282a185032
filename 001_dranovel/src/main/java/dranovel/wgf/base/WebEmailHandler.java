package dranovel.wgf.base;

import java.util.logging.Level;

import dranovel.jobserver.util.EmailHandler;
import dranovel.jobserver.util.MailAlertHelper;
import dranovel.wgf.acl.UserThreadLocal;

/**
 * The web server's alert handler: an error or a warning of the web tier becomes a web application
 * alert e-mail, naming the user of the request that raised it. The mail goes out through the
 * LazyProcessor queue.
 */
public class WebEmailHandler extends EmailHandler {

    public WebEmailHandler() {
        setLevel(Level.WARNING);
    }

    /**
     * SEVERE sends the alert as an error, WARNING as a warning; other levels send nothing.
     */
    @Override
    public void publish(Level oLevel, String stMesg, Throwable t) {
        if (oLevel.equals(Level.SEVERE)) {
            MailAlertHelper.sendWebAppEmailAlert(UserThreadLocal.getUsername(), stMesg, t, true);
        } else if (oLevel.equals(Level.WARNING)) {
            MailAlertHelper.sendWebAppEmailAlert(UserThreadLocal.getUsername(), stMesg, t, false);
        }
    }
}
