package dranovel.jobserver.access;

/**
 * The web service of an agent (or of the JobServer's web server) did not answer: no connection,
 * a time-out or a failed call.
 */
public class WSStateException extends Exception {

    private static final long serialVersionUID = 1L;

    public WSStateException(String stMsg) {
        super(stMsg);
    }

    public WSStateException(String stMsg, Throwable oCause) {
        super(stMsg, oCause);
    }
}
