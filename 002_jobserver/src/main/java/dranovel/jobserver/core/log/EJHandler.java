package dranovel.jobserver.core.log;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

/**
 * Bridges java.util.logging to the JobServer's system log in an external job JVM: added to the
 * root logger, it takes the records of every logger of that JVM (tasklets, libraries) and relays
 * them raw, that is without raising alerts, through an ExternalJVMJobServerLogHandler. A record
 * logged while this thread is already relaying (for example by the RMI runtime) is dropped, so a
 * relay can never call itself.
 */
public class EJHandler extends Handler {

	private static final ThreadLocal<Boolean> _oInRelay = new ThreadLocal<Boolean>();

	private final ExternalJVMJobServerLogHandler _oTarget;

	public EJHandler(ExternalJVMJobServerLogHandler oTarget) {
		_oTarget = oTarget;
		setFormatter(new SimpleFormatter());
		setLevel(Level.INFO);
	}

	/**
	 * Relays the record's message, with its parameters filled in and its logger's name in front.
	 */
	@Override
	public void publish(LogRecord record) {
		if (!isLoggable(record) || Boolean.TRUE.equals(_oInRelay.get())) {
			return;
		}
		_oInRelay.set(Boolean.TRUE);
		try {
			String stMsg = getFormatter().formatMessage(record);
			if (record.getLoggerName() != null && record.getLoggerName().length() > 0) {
				stMsg = "[" + record.getLoggerName() + "] " + stMsg;
			}
			_oTarget.relay(record.getLevel(), stMsg, record.getThrown(), true);
		} finally {
			_oInRelay.remove();
		}
	}

	@Override
	public void flush() {
		_oTarget.flush();
	}

	@Override
	public void close() {
		setLevel(Level.OFF);
		_oTarget.close();
	}
}
