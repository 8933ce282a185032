package dranovel.jobserver.core.log;

import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The log of a process's startup: each message is written, with its time and level, to the print
 * stream given to initInstance (the JobServer's EJS-DATA/startup-log/<host>/startup-log.txt, or
 * System.out of an external job JVM). getInstance() is null until initInstance has run.
 */
public class StartupLog {

	private static StartupLog _oSelf = null;

	private final PrintStream _oOut;

	private StartupLog(PrintStream oOut) {
		_oOut = oOut;
	}

	/**
	 * Makes the log write to oOut from now on; a later call replaces the stream.
	 */
	public static synchronized void initInstance(PrintStream oOut) {
		_oSelf = new StartupLog(oOut);
	}

	public static StartupLog getInstance() {
		return _oSelf;
	}

	public void logMsg(String stMsg) {
		write("INFO", stMsg, null);
	}

	public void logWarn(String stMsg) {
		write("WARNING", stMsg, null);
	}

	public void logWarn(String stMsg, Throwable t) {
		write("WARNING", stMsg, t);
	}

	public void logError(String stMsg) {
		write("ERROR", stMsg, null);
	}

	public void logError(String stMsg, Throwable t) {
		write("ERROR", stMsg, t);
	}

	/**
	 * One line per message, then the stack trace when there is one. The stream is flushed after
	 * each message so the file shows the startup as it happens.
	 */
	private synchronized void write(String stLevel, String stMsg, Throwable t) {
		_oOut.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + " " + stLevel + ": " + stMsg);
		if (t != null) {
			t.printStackTrace(_oOut);
		}
		_oOut.flush();
	}
}
