package dranovel.jobserver.access;

/**
 * An LDAP authentication could not be carried out (configuration, security provider or directory
 * error), as opposed to a plain wrong password.
 */
public class JSAuthException extends Exception {

    private static final long serialVersionUID = 1L;

    public JSAuthException(String stMsg) {
        super(stMsg);
    }

    public JSAuthException(String stMsg, Throwable oCause) {
        super(stMsg, oCause);
    }

    public JSAuthException(Throwable oCause) {
        super(oCause);
    }
}
