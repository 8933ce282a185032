package dranovel.jobserver.core.flow;

/**
 * Some interrupted job runs could not be put back for retry. The runs that could be retried were
 * queued; the message lists the ones that failed. Startup goes on after it.
 */
public class RetryJobException extends Exception {

    private static final long serialVersionUID = 1L;

    public RetryJobException(String stMsg) {
        super(stMsg);
    }
}
