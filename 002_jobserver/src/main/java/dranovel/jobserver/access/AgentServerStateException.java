package dranovel.jobserver.access;

/**
 * The agent's server is not in the state the request needs (idle, shutting down, no such
 * partition server).
 */
public class AgentServerStateException extends Exception {

    private static final long serialVersionUID = 1L;

    public AgentServerStateException(String stMsg) {
        super(stMsg);
    }

    public AgentServerStateException(String stMsg, Throwable oCause) {
        super(stMsg, oCause);
    }
}
