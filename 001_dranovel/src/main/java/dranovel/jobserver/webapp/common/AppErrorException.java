package dranovel.jobserver.webapp.common;

/**
 * An error of the user's input or action that a screen shows in its error label.
 */
public class AppErrorException extends AppBaseException {

    public AppErrorException(String stMsg) {
        super(stMsg);
    }
}
