package dranovel.jobserver.access;

/**
 * The RMI object of a container (JobServer or agent) could not be looked up: the container is
 * down or its registry does not answer.
 */
public class ContainerException extends Exception {

    private static final long serialVersionUID = 1L;

    public ContainerException(String stMsg) {
        super(stMsg);
    }

    public ContainerException(String stMsg, Throwable oCause) {
        super(stMsg, oCause);
    }
}
