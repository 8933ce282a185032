package dranovel.jobserver.util;

/**
 * A tasklet bundle could not be loaded: its folder or tasklet.properties is missing or not
 * valid, or a class it names cannot be loaded or created.
 */
public class TBClassloadException extends Exception
{
    private static final long serialVersionUID = 1L;

    public TBClassloadException(String stMsg)
    {
        super(stMsg);
    }

    public TBClassloadException(String stMsg, Throwable oCause)
    {
        super(stMsg, oCause);
    }
}
