package dranovel.jobserver.webapp.common;

/**
 * A message that ends an action without it being an error, shown like one.
 */
public class AppMsgControlException extends AppBaseException {

    public AppMsgControlException(String stMsg) {
        super(stMsg);
    }
}
