package dranovel.jobserver.core.log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import dranovel.common.util.Debug;
import dranovel.jobserver.util.EmailHandler;
import dranovel.jobserver.util.ResourceFactory;

/**
 * The system log of a process (singleton). Every message goes to up to three places:
 * <ul>
 * <li>the process's system log file, EJS-DATA/sys-log/sys-log-&lt;id&gt;.txt, when the instance
 * was made with a log id (the JobServer uses its engine run id);</li>
 * <li>the log handler given to initInstance, when there is one (the web server's handler, or the
 * external job JVM's handler that relays to the JobServer);</li>
 * <li>the e-mail handler, for errors and warnings, so that they become system alert e-mails.</li>
 * </ul>
 * The *Raw methods never reach the e-mail handler: the mail path logs its own failures through
 * them, and must not feed them back into itself. getInstance() is null until initInstance has run.
 */
public class SysLog {

	/**
	 * What an external job JVM relays to the JobServer's system log (EJServerInf.syslogProxy).
	 */
	public static enum EXT_JVM_LOG_MODE { ERROR, WARNING, INFO }

	/**
	 * Logger name of the records of the normal log methods; only these may raise alerts.
	 */
	public static final String LOGGER_NAME = "dranovel.jobserver.syslog";

	/**
	 * Logger name of the records of the *Raw and debug methods.
	 */
	public static final String RAW_LOGGER_NAME = "dranovel.jobserver.syslog.raw";

	private static SysLog _oSelf = null;

	private final Handler _oLogHandler;
	private final EmailHandler _oEmailHandler;
	private final long _lEJSID;
	private PrintWriter _oFileOut = null;

	private SysLog(Handler oLogHandler, EmailHandler oEmailHandler, long lEJSID, PrintWriter oFileOut) {
		_oLogHandler = oLogHandler;
		_oEmailHandler = oEmailHandler;
		_lEJSID = lEJSID;
		_oFileOut = oFileOut;
	}

	/**
	 * A system log without a file of its own (the web server's): messages go to the two handlers,
	 * and getEJSID() is -1.
	 */
	public static synchronized void initInstance(Handler oLogHandler, EmailHandler oEmailHandler) {
		replace(new SysLog(oLogHandler, oEmailHandler, -1, null));
	}

	/**
	 * A system log that also writes (appends) to the file of log id lEJSID, as
	 * ResourceFactory.getSysLogFilePath names it; the folder is made when missing. Either handler
	 * may be null. A previous instance is replaced and its file closed.
	 */
	public static synchronized void initInstance(Handler oLogHandler, EmailHandler oEmailHandler, long lEJSID)
			throws IOException {
		File oFile = new File(ResourceFactory.getInstance().getSysLogFilePath(lEJSID));
		File oDir = oFile.getParentFile();
		if (oDir != null && !oDir.isDirectory() && !oDir.mkdirs()) {
			throw new IOException("Could not make SYS_LOG_DIR=" + oDir.getPath());
		}
		PrintWriter oOut = new PrintWriter(new FileWriter(oFile, true), true);
		replace(new SysLog(oLogHandler, oEmailHandler, lEJSID, oOut));
	}

	private static void replace(SysLog oNew) {
		SysLog oOld = _oSelf;
		_oSelf = oNew;
		if (oOld != null) {
			oOld.closeFile();
		}
	}

	public static SysLog getInstance() {
		return _oSelf;
	}

	/**
	 * Flushes the handlers and closes the file; getInstance() is null afterwards. The handlers
	 * themselves stay open for their owners.
	 */
	public static synchronized void closeInstance() {
		if (_oSelf != null) {
			if (_oSelf._oLogHandler != null) {
				_oSelf._oLogHandler.flush();
			}
			if (_oSelf._oEmailHandler != null) {
				_oSelf._oEmailHandler.flush();
			}
			_oSelf.closeFile();
			_oSelf = null;
		}
	}

	/**
	 * True for a record of the normal log methods, false for a raw or debug one or for a record
	 * that did not come from a system log at all.
	 */
	public static boolean isAlertRecord(LogRecord oRecord) {
		return LOGGER_NAME.equals(oRecord.getLoggerName());
	}

	/**
	 * The log id given to initInstance: the JobServer's engine run id.
	 */
	public long getEJSID() {
		return _lEJSID;
	}

	/**
	 * Written only while debugging is switched on (Debug.getDebug()).
	 */
	public void logDebug(String stMsg) {
		if (Debug.getDebug()) {
			log(Level.FINE, stMsg, null, true);
		}
	}

	public void logMsg(String stMsg) {
		log(Level.INFO, stMsg, null, false);
	}

	public void logWarn(String stMsg) {
		log(Level.WARNING, stMsg, null, false);
	}

	public void logWarn(String stMsg, Throwable t) {
		log(Level.WARNING, stMsg, t, false);
	}

	public void logWarnRaw(String stMsg) {
		log(Level.WARNING, stMsg, null, true);
	}

	public void logWarnRaw(String stMsg, Throwable t) {
		log(Level.WARNING, stMsg, t, true);
	}

	public void logError(String stMsg) {
		log(Level.SEVERE, stMsg, null, false);
	}

	public void logError(String stMsg, Throwable t) {
		log(Level.SEVERE, stMsg, t, false);
	}

	public void logError(Throwable t) {
		log(Level.SEVERE, String.valueOf(t), t, false);
	}

	public void logErrorRaw(String stMsg, Throwable t) {
		log(Level.SEVERE, stMsg, t, true);
	}

	private void log(Level oLevel, String stMsg, Throwable t, boolean bRaw) {
		LogRecord oRecord = new LogRecord(oLevel, stMsg);
		oRecord.setLoggerName(bRaw ? RAW_LOGGER_NAME : LOGGER_NAME);
		oRecord.setThrown(t);

		writeToFile(oRecord);

		if (_oLogHandler != null && _oLogHandler.isLoggable(oRecord)) {
			_oLogHandler.publish(oRecord);
		}
		// Only errors and warnings of the normal methods become alerts.
		if (!bRaw && _oEmailHandler != null && (oLevel == Level.SEVERE || oLevel == Level.WARNING)
				&& _oEmailHandler.isLoggable(oRecord)) {
			_oEmailHandler.publish(oLevel, stMsg, t);
		}
	}

	/**
	 * One line per message (time, level, thread, text), then the stack trace when there is one.
	 */
	private synchronized void writeToFile(LogRecord oRecord) {
		if (_oFileOut == null) {
			return;
		}
		_oFileOut.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(oRecord.getMillis()))
				+ " " + levelName(oRecord.getLevel()) + " [" + Thread.currentThread().getName() + "] "
				+ oRecord.getMessage());
		if (oRecord.getThrown() != null) {
			oRecord.getThrown().printStackTrace(_oFileOut);
		}
	}

	private static String levelName(Level oLevel) {
		if (oLevel == Level.SEVERE) {
			return "ERROR";
		} else if (oLevel == Level.WARNING) {
			return "WARNING";
		} else if (oLevel == Level.INFO) {
			return "INFO";
		}
		return "DEBUG";
	}

	private synchronized void closeFile() {
		if (_oFileOut != null) {
			_oFileOut.close();
			_oFileOut = null;
		}
	}
}
