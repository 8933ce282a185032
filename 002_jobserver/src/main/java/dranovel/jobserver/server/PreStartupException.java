package dranovel.jobserver.server;

/**
 * The container could not be prepared for its startup (folders, files, state), before any engine
 * part was started.
 */
public class PreStartupException extends Exception {

	private static final long serialVersionUID = 1L;

	public PreStartupException(String stMsg) {
		super(stMsg);
	}
}
