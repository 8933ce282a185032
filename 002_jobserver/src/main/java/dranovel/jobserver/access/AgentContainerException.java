package dranovel.jobserver.access;

/**
 * The agent's container behind its web service is not reachable or failed the request.
 */
public class AgentContainerException extends Exception {

    private static final long serialVersionUID = 1L;

    public AgentContainerException(String stMsg) {
        super(stMsg);
    }

    public AgentContainerException(String stMsg, Throwable oCause) {
        super(stMsg, oCause);
    }
}
