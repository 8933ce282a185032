/*
 * Runs as a workflow tasklet whose onExecute works out once whether a problem occurred, then uses
 * that flag both to skip sending and to pick the error or the success subject and body. The steps
 * run in order: require the input, compute the flag, return early when there is no problem or no
 * recipient, build the body, get or build the mail Session, resolve the sender, then send. A send
 * failure becomes a TaskletFailureException and fails the tasklet; the early returns only log.
 */
package org.melmevio.emailalert.workflow;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.Authenticator;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;

import org.melmevio.emailalert.client.EMailAlertInput;
import org.nortera.bundle.workflow.JobContext;
import org.nortera.bundle.workflow.Tasklet;
import org.nortera.bundle.workflow.TaskletFailureException;
import org.nortera.bundle.workflow.TaskletInputContext;
import org.nortera.bundle.workflow.TaskletOutputContext;
import org.nortera.bundle.workflow.TaskletOutputSummary;

import dranovel.common.util.MailTool;
import dranovel.jobserver.core.flow.SystemEmailCache;

/**
 * Sends the configured e-mail: the error subject and body when a previously run tasklet (any, or
 * only the SOURCE tasklets) had a failure, error or warning, else the success ones; in the error
 * only modes nothing is sent without such a problem. The mail goes through the container's SMTP
 * server or the custom one of the input, with the tasklet report summary when asked. A blank From
 * is the sender of the JobServer's own alerts.
 */
public class EMailAlert implements Tasklet {

	public void onExecute(TaskletInputContext context, TaskletOutputContext outputContext) {
		final EMailAlertInput inputBean = (EMailAlertInput) context.getInputBean();
		// An input that was never saved fails the tasklet instead of sending nothing.
		if (inputBean == null) {
			throw new TaskletFailureException("No e-mail to send: the tasklet's input was never saved");
		}
		Logger oLog = Logger.getLogger("myLogger");
		JobContext oJob = context.getJobContext();

		boolean bProblem;
		// Source mode reads only the association flags; otherwise the job's error or warning flag,
		// or any summary marked failure, counts as a problem.
		if (inputBean.isSendEmailWhenErrorIsSourceTasklet()) {
			bProblem = context.isAssociationFailure() || context.isAssociationError() || context.isAssociationWarning();
		} else {
			bProblem = oJob.isError() || oJob.isWarning();
			// ORs every summary's failure flag. Example: the job has no error or warning, and the
			// second of three summaries failed, so bProblem is true.
			for (TaskletOutputSummary oSummary : oJob.getTaskletOutputSummaryList()) {
				bProblem = bProblem || oSummary.isFailure();
			}
		}
		// With both flags off, a mail is sent either way, and bProblem only picks the texts.
		if ((inputBean.isSendEmailWhenErrorOnly() || inputBean.isSendEmailWhenErrorIsSourceTasklet()) && !bProblem) {
			oLog.log(Level.INFO, "No error, failure or warning in the previously run tasklets: no e-mail sent");
			return;
		}
		// Checked after the problem test, so an empty list only logs a warning and the tasklet
		// still succeeds.
		if (inputBean.getToAddress() == null || inputBean.getToAddress().length == 0) {
			oLog.log(Level.WARNING, "No To addresses: no e-mail sent");
			return;
		}

		StringBuilder oBody = new StringBuilder(nvl(bProblem ? inputBean.getBodyTextError() : inputBean.getBodyText()));
		if (inputBean.isSendTaskletReportSummary()) {
			oBody.append("\n\nTasklet Report Summary:\n");
			// Appends one line per summary.
			for (TaskletOutputSummary oSummary : oJob.getTaskletOutputSummaryList()) {
				oBody.append("id=").append(oSummary.getID()).append(" name=").append(oSummary.getName())
					.append(" start=").append(oSummary.getStartTime()).append(" finish=").append(oSummary.getFinishTime())
					.append(" failure=").append(oSummary.isFailure()).append(" error=").append(oSummary.isError())
					.append(" warning=").append(oSummary.isWarning()).append(" status code=").append(oSummary.getCustomStatusCode())
					.append(" status message=").append(oSummary.getCustomStatusMessage()).append("\n");
			}
		}

		Session oSession;
		if (inputBean.isUseDefaultSMTPServer()) {
			oSession = oJob.getWorkflowContainer().getEmailSession();
		} else {
			Authenticator oAuth = null;
			// Authenticates only for a non-blank username; the username is trimmed and a null
			// password is sent as empty.
			if (inputBean.getUsername() != null && inputBean.getUsername().trim().length() > 0) {
				oAuth = new Authenticator() {
					protected PasswordAuthentication getPasswordAuthentication() {
						return new PasswordAuthentication(inputBean.getUsername().trim(), nvl(inputBean.getPassword()));
					}
				};
			}
			// NONE, or a null type, keeps SECURITY_NONE.
			int iSecurity = MailTool.SECURITY_NONE;
			if (inputBean.getSecurityType() == EMailAlertInput.SMTPSecurityType.SSL) {
				iSecurity = MailTool.SECURITY_SSL;
			} else if (inputBean.getSecurityType() == EMailAlertInput.SMTPSecurityType.TLS) {
				iSecurity = MailTool.SECURITY_TLS;
			}
			oSession = MailTool.createSession(inputBean.getMailHost(), oAuth, inputBean.getPort(), iSecurity);
		}
		// A list {"a","b"} becomes "a,b".
		String stTo = String.join(",", inputBean.getToAddress());
		String stFrom = inputBean.getFromAddress();
		if (stFrom == null || stFrom.trim().length() == 0) {
			// the sender of the JobServer's own alerts
			stFrom = SystemEmailCache.getInstance().getReplyAddress();
		}
		try {
			MailTool.sendEmailRaw2(oSession, stTo, stFrom,
					nvl(bProblem ? inputBean.getSubjectError() : inputBean.getSubject()), oBody.toString());
		} catch (MessagingException e) {
			throw new TaskletFailureException("Not able to send the e-mail to " + stTo, e);
		}
		oLog.log(Level.INFO, (bProblem ? "Error" : "Success") + " e-mail sent to " + stTo);
	}

	/**
	 * Turns null into "", so the body builder and the subject never get null.
	 */
	private static String nvl(String st) {
		return st == null ? "" : st;
	}
}
