package dranovel.jobserver.core.flow;

/**
 * A partition has no free slot for a job run: its pool is full, or no node (and not the local
 * agent) can take the run. The run stays where it is (queue or retry list) and is tried again.
 */
public class NoCapacityException extends Exception {

    private static final long serialVersionUID = 1L;

    public NoCapacityException(String stMsg) {
        super(stMsg);
    }
}
