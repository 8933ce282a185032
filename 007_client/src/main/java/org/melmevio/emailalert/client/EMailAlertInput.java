package org.melmevio.emailalert.client;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * Input of the e-mail alert tasklet: when to send (always, or only after an error of any or of a
 * source tasklet), whether to add the tasklet report summary, the SMTP server (the JobServer's
 * default or this one: host, port (-1: the default port), security, login), the addresses, and the
 * subject and body of the success and the error mail.
 */
public class EMailAlertInput implements IsSerializable {

	/** How the connection to the SMTP server is secured. */
	public enum SMTPSecurityType { NONE, SSL, TLS }

	private boolean sendEmailWhenErrorOnly = false;
	private boolean sendEmailWhenErrorIsSourceTasklet = false;
	private boolean sendTaskletReportSummary = false;
	private boolean useDefaultSMTPServer = true;
	private String mailHost = null;
	private String username = null;
	private String password = null;
	private String fromAddress = null;
	private String[] toAddress = null;
	private String subject = null;
	private String bodyText = null;
	private String subjectError = null;
	private String bodyTextError = null;
	private int port = -1;
	private SMTPSecurityType securityType = SMTPSecurityType.NONE;

	public boolean isSendEmailWhenErrorOnly() {
		return sendEmailWhenErrorOnly;
	}

	public void setSendEmailWhenErrorOnly(boolean aSendEmailWhenErrorOnly) {
		sendEmailWhenErrorOnly = aSendEmailWhenErrorOnly;
	}

	public boolean isSendEmailWhenErrorIsSourceTasklet() {
		return sendEmailWhenErrorIsSourceTasklet;
	}

	public void setSendEmailWhenErrorIsSourceTasklet(boolean aSendEmailWhenErrorIsSourceTasklet) {
		sendEmailWhenErrorIsSourceTasklet = aSendEmailWhenErrorIsSourceTasklet;
	}

	public boolean isSendTaskletReportSummary() {
		return sendTaskletReportSummary;
	}

	public void setSendTaskletReportSummary(boolean aSendTaskletReportSummary) {
		sendTaskletReportSummary = aSendTaskletReportSummary;
	}

	public boolean isUseDefaultSMTPServer() {
		return useDefaultSMTPServer;
	}

	public void setUseDefaultSMTPServer(boolean aUseDefaultSMTPServer) {
		useDefaultSMTPServer = aUseDefaultSMTPServer;
	}

	public String getMailHost() {
		return mailHost;
	}

	public void setMailHost(String aMailHost) {
		mailHost = aMailHost;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String aUsername) {
		username = aUsername;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String aPassword) {
		password = aPassword;
	}

	public String getFromAddress() {
		return fromAddress;
	}

	public void setFromAddress(String aFromAddress) {
		fromAddress = aFromAddress;
	}

	public String[] getToAddress() {
		return toAddress;
	}

	public void setToAddress(String[] aToAddress) {
		toAddress = aToAddress;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String aSubject) {
		subject = aSubject;
	}

	public String getBodyText() {
		return bodyText;
	}

	public void setBodyText(String aBodyText) {
		bodyText = aBodyText;
	}

	public String getSubjectError() {
		return subjectError;
	}

	public void setSubjectError(String aSubjectError) {
		subjectError = aSubjectError;
	}

	public String getBodyTextError() {
		return bodyTextError;
	}

	public void setBodyTextError(String aBodyTextError) {
		bodyTextError = aBodyTextError;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int aPort) {
		port = aPort;
	}

	public SMTPSecurityType getSecurityType() {
		return securityType;
	}

	public void setSecurityType(SMTPSecurityType aSecurityType) {
		securityType = aSecurityType;
	}
}
