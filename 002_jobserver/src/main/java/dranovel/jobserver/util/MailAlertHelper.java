/*
 * Each method wraps its alert details and the current time in an EmailPack and hands it to
 * LazyProcessor.getInstance().add. The four senders differ only in which EmailPack constructor
 * they use, which sets what the pack carries: a web-app message, a system exception, or a job
 * state.
 */
package dranovel.jobserver.util;

import java.util.Date;

import dranovel.jobserver.core.flow.EmailPack;
import dranovel.jobserver.core.flow.LazyProcessor;
import dranovel.jobserver.core.flow.WbState;

public class MailAlertHelper {
	/**
	 * Private constructor: the class is used only through its static methods.
	 */
	private MailAlertHelper () {}
	public static void sendWebAppEmailAlert(String subject, String msgBody, Throwable e, boolean appendEx) {
		Date d = new Date();
		EmailPack pack = new EmailPack(subject, msgBody, e, d, appendEx);
		LazyProcessor.getInstance().add(pack);
	}
	public static void sendSystemEmailAlert(String subject, Throwable e, boolean prependCal) {
		Date d = new Date();
		EmailPack pack = new EmailPack(subject, e, d, prependCal);
		LazyProcessor.getInstance().add(pack);
	}

	public static void sendJobEmailAlert(WbState state, String subject, Throwable e) {
		Date d = new Date();
		EmailPack pack = new EmailPack(state, subject, e, d);
		LazyProcessor.getInstance().add(pack);
	}
	
	/**
	 * Builds the pack from the job state and time alone, with no subject or exception, for a
	 * manual run that has completed.
	 */
	public static void sendJobEmailAlertManualRunJobComplete(WbState state) {
		Date d = new Date();
		EmailPack pack = new EmailPack(state, d);
		LazyProcessor.getInstance().add(pack);
	}	
}
