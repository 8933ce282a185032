package dranovel.jobserver.core.log;

import java.rmi.RemoteException;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import dranovel.jobserver.access.RemoteAppResourceProxy;
import dranovel.jobserver.server.EJServerInf;
import dranovel.jobserver.util.ResourceFactory;

/**
 * The log handler of an external job JVM: it relays each record over RMI to the system log of the
 * JobServer container (EJServerInf.syslogProxy), marked with this JVM's run id. Only records of
 * the system log's normal methods may raise alerts there; every other record is relayed raw. When
 * the container cannot be reached, the record goes to System.err instead, which the JobServer
 * reads from the child process and logs when the run ends.
 */
public class ExternalJVMJobServerLogHandler extends Handler {

	private final long _lRunID;

	/**
	 * Relays INFO and above. ResourceFactory must be configured for the external JVM first.
	 */
	public ExternalJVMJobServerLogHandler() {
		_lRunID = ResourceFactory.getInstance().getExternalJVMRunID();
		setLevel(Level.INFO);
	}

	@Override
	public void publish(LogRecord record) {
		if (!isLoggable(record)) {
			return;
		}
		relay(record.getLevel(), record.getMessage(), record.getThrown(), !SysLog.isAlertRecord(record));
	}

	/**
	 * Sends one message to the container's system log: SEVERE as an error, WARNING as a warning,
	 * anything else as a plain message. bRaw keeps it from becoming an alert.
	 */
	public void relay(Level oLevel, String stMsg, Throwable t, boolean bRaw) {
		SysLog.EXT_JVM_LOG_MODE oMode = SysLog.EXT_JVM_LOG_MODE.INFO;
		if (oLevel == Level.SEVERE) {
			oMode = SysLog.EXT_JVM_LOG_MODE.ERROR;
		} else if (oLevel == Level.WARNING) {
			oMode = SysLog.EXT_JVM_LOG_MODE.WARNING;
		}
		String stRelayMsg = "External JVM job run id " + _lRunID + ": " + stMsg;

		try {
			EJServerInf oServer = RemoteAppResourceProxy.getInstance().getEJServerInf();
			oServer.syslogProxy(oMode, bRaw, stRelayMsg, t);
		} catch (RemoteException e) {
			// The kept stub is stale (or the throwable could not be sent); look it up afresh next time.
			RemoteAppResourceProxy.getInstance().flagEJServerInfReset();
			writeLocal(oMode, stRelayMsg, t, e);
		} catch (Exception e) {
			writeLocal(oMode, stRelayMsg, t, e);
		}
	}

	private void writeLocal(SysLog.EXT_JVM_LOG_MODE oMode, String stMsg, Throwable t, Exception oRelayFailure) {
		synchronized (System.err) {
			System.err.println(oMode + ": " + stMsg + " (not relayed to the JobServer: " + oRelayFailure + ")");
			if (t != null) {
				t.printStackTrace(System.err);
			}
		}
	}

	/**
	 * Relayed records are sent at once; only the local fallback stream can hold output.
	 */
	@Override
	public void flush() {
		System.err.flush();
	}

	/**
	 * Nothing is relayed after closing.
	 */
	@Override
	public void close() {
		setLevel(Level.OFF);
		flush();
	}
}
