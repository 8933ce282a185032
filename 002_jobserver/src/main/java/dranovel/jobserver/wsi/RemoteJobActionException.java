package dranovel.jobserver.wsi;

/**
 * A job action asked for through the open web service could not be carried out (unknown job group
 * or job, no run with that id, no rights, or a server failure). It travels back to the web service
 * client, so it stays Serializable.
 */
public class RemoteJobActionException extends Exception {

	private static final long serialVersionUID = 1L;

	public RemoteJobActionException(String stMsg) {
		super(stMsg);
	}

	public RemoteJobActionException(String stMsg, Throwable oCause) {
		super(stMsg, oCause);
	}
}
