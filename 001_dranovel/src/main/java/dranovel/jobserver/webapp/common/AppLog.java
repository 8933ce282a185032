package dranovel.jobserver.webapp.common;

import nextapp.echo.Color;
import nextapp.echo.Label;

import dranovel.wgf.base.WebLog;

/**
 * Shows a failure to the user in a screen's message label and writes it to the web log. Messages
 * for the user (AppBaseException) go to the log as plain lines; any other failure with its stack.
 */
public class AppLog {

    public static void logMsg(Label oLabel, Exception e) {
        logMsg(null, oLabel, e);
    }

    /** As logMsg(Label, Exception), with the prefix put before the message. */
    public static void logMsg(String stPrefix, Label oLabel, Exception e) {
        String stMsg = e.getMessage() == null ? e.toString() : e.getMessage();
        if (stPrefix != null) {
            stMsg = stPrefix + stMsg;
        }
        show(oLabel, stMsg);
        WebLog oLog = WebLog.getInstance();
        if (oLog != null) {
            if (e instanceof AppBaseException) {
                oLog.logMsg(stMsg);
            } else {
                oLog.logError(stMsg, e);
            }
        }
    }

    /** Shows an error text with no exception behind it. */
    public static void logMsgError(Label oLabel, String stMsg) {
        show(oLabel, stMsg);
        WebLog oLog = WebLog.getInstance();
        if (oLog != null) {
            oLog.logError(stMsg);
        }
    }

    private static void show(Label oLabel, String stMsg) {
        if (oLabel instanceof AppErrorLabel) {
            ((AppErrorLabel) oLabel).showText(stMsg);
        } else {
            oLabel.setForeground(Color.RED);
            oLabel.setText(stMsg);
            oLabel.setVisible(true);
        }
    }
}
