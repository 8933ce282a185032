package dranovel.jobserver.access;

/**
 * The JobServer container is not in the state the request needs (not running, shutting down,
 * the scheduler missing). Callers that can read the database instead fall back to it.
 */
public class ServerStateException extends Exception {

    private static final long serialVersionUID = 1L;

    public ServerStateException(String stMsg) {
        super(stMsg);
    }

    public ServerStateException(String stMsg, Throwable oCause) {
        super(stMsg, oCause);
    }
}
