package dranovel.jobserver.webapp.common;

/**
 * A message of a screen for its user: the common base of the errors and warnings that the screens
 * show in their message labels (AppLog.logMsg).
 */
public class AppBaseException extends Exception {

    public AppBaseException(String stMsg) {
        super(stMsg);
    }

    public AppBaseException(Throwable oCause) {
        super(oCause.getMessage(), oCause);
    }
}
