package dranovel.jobserver.access;

/**
 * A call to the JobServer (over RMI, or on the database) failed; the cause is kept. It crosses RMI,
 * so it stays Serializable.
 */
public class ServerTxException extends Exception {

    private static final long serialVersionUID = 1L;

    public ServerTxException(String stMsg) {
        super(stMsg);
    }

    public ServerTxException(Throwable oCause) {
        super(oCause);
    }

    public ServerTxException(String stMsg, Throwable oCause) {
        super(stMsg, oCause);
    }
}
