package dranovel.jobserver.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import dranovel.jobserver.client.JVMStarterClient;
import dranovel.jobserver.core.log.SysLog;

/**
 * Reads the commands the JobServer writes to an external job JVM's stdin (JobVMThread): the line
 * "kill" ends the JVM with JVMStarterClient.EXITED_FROM_KILL, the line "shutdown" with
 * EXITED_FROM_SHUTDOWN; the JobServer records the run's end from that exit value. Other lines are
 * ignored. The thread ends when the pipe closes, and never keeps the JVM alive (daemon).
 */
public class StdInProcessReaderThread extends Thread {

	public static final String CMD_KILL = "kill";
	public static final String CMD_SHUTDOWN = "shutdown";

	private final InputStream _oIn;

	public StdInProcessReaderThread(InputStream oIn) {
		super("StdInProcessReaderThread");
		_oIn = oIn;
		setDaemon(true);
	}

	@Override
	public void run() {
		BufferedReader oReader = new BufferedReader(new InputStreamReader(_oIn));
		try {
			String stLine = null;
			while ((stLine = oReader.readLine()) != null) {
				stLine = stLine.trim();
				if (stLine.equals(CMD_KILL)) {
					exitJvm("Kill requested by the JobServer", JVMStarterClient.EXITED_FROM_KILL);
				} else if (stLine.equals(CMD_SHUTDOWN)) {
					exitJvm("Shutdown requested by the JobServer", JVMStarterClient.EXITED_FROM_SHUTDOWN);
				}
			}
		} catch (IOException e) {
			// The pipe broke: the JobServer side is gone, so no command can come any more.
			System.err.println("Reading the JobServer's commands failed: " + e);
		}
	}

	private void exitJvm(String stReason, int iExitCode) {
		if (SysLog.getInstance() != null) {
			SysLog.getInstance().logMsg(stReason + " - external JVM exiting with " + iExitCode);
		}
		System.out.flush();
		System.err.flush();
		System.exit(iExitCode);
	}
}
