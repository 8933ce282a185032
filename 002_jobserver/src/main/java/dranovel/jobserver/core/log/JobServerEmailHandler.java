/*
 * Sends log records out as system email alerts. Both publish methods end in sendTheMail, which
 * mails SEVERE records with a true flag and WARNING records with a false flag, passing on the
 * message and throwable. Every other level is dropped.
 */
package dranovel.jobserver.core.log;

import java.util.logging.Level;
import java.util.logging.LogRecord;

import dranovel.jobserver.util.EmailHandler;
import dranovel.jobserver.util.MailAlertHelper;

public class JobServerEmailHandler extends EmailHandler{

	public JobServerEmailHandler() {
		setLevel(Level.INFO);
	}

	/**
	 *  Extends the email handler to make it email when the log level is greater than info.
	 *  
	 */
	@Override
	public void publish(Level oLevel, String stMesg, Throwable t) {
		LogRecord rec = new LogRecord(oLevel, stMesg);
		rec.setThrown(t);
		sendTheMail(oLevel, stMesg, t);
	}

	@Override
	public void publish(LogRecord record) {
		sendTheMail(record.getLevel(), record.getMessage(), record.getThrown());
	}
	
	private void sendTheMail(Level oLevel, String stMesg, Throwable thrown){
		// Level.equals compares level values, so only values equal to SEVERE or WARNING send mail;
		// INFO, FINE and custom levels in between send nothing.
		if(oLevel.equals(Level.SEVERE)){
			MailAlertHelper.sendSystemEmailAlert(stMesg, thrown, true);			
		}else if (oLevel.equals(Level.WARNING)){
			MailAlertHelper.sendSystemEmailAlert(stMesg, thrown, false);	
		}
	}
}
