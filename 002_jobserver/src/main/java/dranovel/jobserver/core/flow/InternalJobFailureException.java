package dranovel.jobserver.core.flow;

/**
 * The engine could not record the state of a job run (its job-run log row), for example when a
 * run ends and its exit status cannot be written.
 */
public class InternalJobFailureException extends Exception {

    private static final long serialVersionUID = 1L;

    public InternalJobFailureException(String stMsg) {
        super(stMsg);
    }

    public InternalJobFailureException(String stMsg, Throwable oCause) {
        super(stMsg, oCause);
    }
}
