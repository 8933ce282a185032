package dranovel.jobserver.access;

/**
 * A .jobx file could not be imported: it is not a job export document, holds the other kind
 * (job or app), or names an unknown run status. Nothing of it was stored.
 */
public class JobImportException extends Exception
{
	private static final long serialVersionUID = 1L;

	public JobImportException(String stMsg)
	{
		super(stMsg);
	}

	public JobImportException(String stMsg, Throwable oCause)
	{
		super(stMsg, oCause);
	}
}
