package dranovel.jobserver.access;

/**
 * A change was stored but the running server did not take it (the server is not running
 * normally): it takes the stored change at its next start.
 */
public class InternalAppWarningException extends Exception
{
	private static final long serialVersionUID = 1L;

	public InternalAppWarningException(String stMsg)
	{
		super(stMsg);
	}
}
