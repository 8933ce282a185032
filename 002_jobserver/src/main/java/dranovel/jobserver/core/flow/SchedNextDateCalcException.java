package dranovel.jobserver.core.flow;

/**
 * A schedule rule could not find a valid next run date (for example its exclude ranges or skip
 * fallback never let it settle). Unchecked: it leaves updateNextRun through the rule hierarchy.
 */
public class SchedNextDateCalcException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public SchedNextDateCalcException(String stMsg) {
        super(stMsg);
    }
}
