package dranovel.jobserver.core.flow;

/**
 * A schedule rule computed a next run that is not later than the previous one.
 */
public class SchedBadNextDateException extends SchedNextDateCalcException {

    private static final long serialVersionUID = 1L;

    public SchedBadNextDateException(String stMsg) {
        super(stMsg);
    }
}
