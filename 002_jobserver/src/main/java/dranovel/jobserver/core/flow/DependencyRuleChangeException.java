package dranovel.jobserver.core.flow;

/**
 * A dependency rule could not be added or changed. It crosses RMI (EJServerInf.addRule and
 * changeDependRule), so it stays Serializable as every Exception is.
 */
public class DependencyRuleChangeException extends Exception {

    private static final long serialVersionUID = 1L;

    public DependencyRuleChangeException(String stMsg) {
        super(stMsg);
    }

    public DependencyRuleChangeException(String stMsg, Throwable oCause) {
        super(stMsg, oCause);
    }
}
