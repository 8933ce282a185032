package dranovel.jobserver.util;

/** A stored password could not be encoded or decoded. */
public class PWShuffleException extends Exception
{
    private static final long serialVersionUID = 1L;

    public PWShuffleException(String stMsg, Throwable oCause)
    {
        super(stMsg, oCause);
    }
}
