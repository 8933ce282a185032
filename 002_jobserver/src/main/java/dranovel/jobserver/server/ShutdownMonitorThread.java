package dranovel.jobserver.server;

/**
 * Ends the JobServer container process from a thread of its own, so that the remote call that
 * asked for it (EJServerImp.shutdownContainer, or a failed EJServerImp.startServer) still returns
 * its answer first. After a short pause it hands over to ServerContainer.endContainer, which closes
 * the logs, the engine status row and the pool, and exits.
 */
public class ShutdownMonitorThread extends Thread {

	/** The idle container was asked to stop: exit status 0. */
	public static final int REASON_CONTAINER_STOP = 1;

	/** The engine failed to start: exit status 3. */
	public static final int REASON_STARTUP_FAILED = 2;

	/** Time given to the remote reply before the process ends. */
	private static final long REPLY_DELAY_MS = 2000;

	private final int _iReason;

	public ShutdownMonitorThread(int iReason) {
		super("ShutdownMonitorThread");
		_iReason = iReason;
	}

	@Override
	public void run() {
		try {
			Thread.sleep(REPLY_DELAY_MS);
		} catch (InterruptedException e) {
			// Interrupted while waiting: the container ends now, without the rest of the pause.
			System.err.println("ShutdownMonitorThread interrupted - ending the container now");
		}
		ServerContainer.getInstance().endContainer(_iReason);
	}
}
