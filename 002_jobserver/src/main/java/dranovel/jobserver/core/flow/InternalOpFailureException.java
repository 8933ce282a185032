package dranovel.jobserver.core.flow;

/**
 * The engine could not record the state of a tasklet of a job run (its tasklet-run log row).
 */
public class InternalOpFailureException extends Exception {

    private static final long serialVersionUID = 1L;

    public InternalOpFailureException(String stMsg) {
        super(stMsg);
    }

    public InternalOpFailureException(String stMsg, Throwable oCause) {
        super(stMsg, oCause);
    }
}
