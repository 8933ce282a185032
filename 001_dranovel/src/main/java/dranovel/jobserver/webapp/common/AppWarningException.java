package dranovel.jobserver.webapp.common;

/**
 * A warning a screen shows in its error label: the action was done, with a reservation.
 */
public class AppWarningException extends AppBaseException {

    public AppWarningException(String stMsg) {
        super(stMsg);
    }

    public AppWarningException(Throwable oCause) {
        super(oCause);
    }
}
