package dranovel.jobserver.server;

/**
 * The startup sequence of a container or of its engine failed. The cause has usually been logged
 * where it happened, so the no-argument form carries no text of its own.
 */
public class StartupException extends Exception {

	private static final long serialVersionUID = 1L;

	public StartupException() {
		super("Startup sequence failed");
	}

	public StartupException(Throwable oCause) {
		super(oCause);
	}
}
