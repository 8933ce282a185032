package dranovel.jobserver.beans.jsutil.client;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * Input of the JobServer cleanup tasklet: how many days of audit trail, server logs, job logs and
 * web server logs to keep (-1: skip that rule), and whether to back up the standard (HSQL)
 * database.
 */
public class JobServerCleanupInput implements IsSerializable {
	private int auditTrailDays = -1;
	private int serverLoggingDays = -1;
	private int jobLoggingDays = -1;
	private int webserverLogDays = -1;
	private boolean backupDatabase = false;

	public int getAuditTrailDays() {
		return auditTrailDays;
	}

	public void setAuditTrailDays(int aAuditTrailDays) {
		auditTrailDays = aAuditTrailDays;
	}

	public int getServerLoggingDays() {
		return serverLoggingDays;
	}

	public void setServerLoggingDays(int aServerLoggingDays) {
		serverLoggingDays = aServerLoggingDays;
	}

	public int getJobLoggingDays() {
		return jobLoggingDays;
	}

	public void setJobLoggingDays(int aJobLoggingDays) {
		jobLoggingDays = aJobLoggingDays;
	}

	public int getWebserverLogDays() {
		return webserverLogDays;
	}

	public void setWebserverLogDays(int aWebserverLogDays) {
		webserverLogDays = aWebserverLogDays;
	}

	public boolean isBackupDatabase() {
		return backupDatabase;
	}

	public void setBackupDatabase(boolean aBackupDatabase) {
		backupDatabase = aBackupDatabase;
	}
}
