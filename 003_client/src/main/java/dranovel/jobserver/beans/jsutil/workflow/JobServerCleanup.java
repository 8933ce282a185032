/*
 * Runs as a workflow tasklet that takes one pooled database connection and applies the rules of
 * its JobServerCleanupInput in a fixed order: the optional HSQL backup, then the audit trail, the
 * engine server logs and the finished job runs. Each rule turns its day count into a cutoff time
 * with cutOff and is skipped when the count is negative. Where a log lives both on disk and in a
 * table, the rows are read first to find the files, the files are deleted, and only then are the
 * rows deleted. An SQLException ends the run as a TaskletFailureException, and the connection is
 * closed in every case.
 */
package dranovel.jobserver.beans.jsutil.workflow;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.nortera.bundle.workflow.Tasklet;
import org.nortera.bundle.workflow.TaskletFailureException;
import org.nortera.bundle.workflow.TaskletInputContext;
import org.nortera.bundle.workflow.TaskletOutputContext;

import dranovel.common.db.DbConnection;
import dranovel.common.util.DirectoryUtil;
import dranovel.jobserver.beans.jsutil.client.JobServerCleanupInput;
import dranovel.jobserver.core.flow.StatusTable;
import dranovel.jobserver.core.log.SysLog;
import dranovel.jobserver.util.ResourceFactory;
import dranovel.jobserver.util.Schema;

/**
 * JobServer environment maintenance: backs up an HSQL database when the input asks for it (into
 * EJS-DATA/db/backup), then deletes the audit trail records, the engine server logs (js_engstatus
 * rows and their sys-log files) and the finished job runs (their rows and logs) older than the
 * input's number of days. A rule of -1 (a blank field) is skipped.
 */
public class JobServerCleanup implements Tasklet {

	/** Finished runs: completed, failed, terminated, terminated not to retry. */
	private static final String FINISHED_RUN = " WHERE dtexitwp < ? AND iexitstatus IN (" + StatusTable.COMPLETED + "," + StatusTable.FAILURE
			+ "," + StatusTable.TERMINATED + "," + StatusTable.TERMINATED_NOT_RETRY + ")";

	public void onExecute(TaskletInputContext context, TaskletOutputContext outputContext) {
		JobServerCleanupInput inputBean = (JobServerCleanupInput) context.getInputBean();
		if (inputBean == null) {
			// A job whose tasklet input was never saved hands over a null bean, so the run fails
			// here rather than applying no rules at all.
			throw new TaskletFailureException("No cleanup rules: the tasklet's input was never saved");
		}
		Logger oLog = Logger.getLogger("myLogger");
		ResourceFactory oRf = ResourceFactory.getInstance();
		// This is the base of the per-job folders: a run's files are found under this path plus
		// the job id, as built in the job-run rule below.
		String stRunDir = oRf.getRootPath() + ResourceFactory.FILESEP + ResourceFactory.EJS_LOG_DIR_ROOT + ResourceFactory.FILESEP
				+ ResourceFactory.EJ_DATA_DIR + ResourceFactory.FILESEP + ResourceFactory.PERM_DIR + ResourceFactory.FILESEP;
		DbConnection oDbCon = null;
		try {
			oDbCon = oRf.getPool().getDbConnection();
			Connection oCon = oDbCon.getJdbcConnection();
			// A backup asked for on any other database type is passed over without a log message.
			if (inputBean.isBackupDatabase() && ResourceFactory.HSQL.equals(oRf.getDatabaseType())) {
				// HSQL writes the backup, a .tar.gz named after the database and the time, into this folder
				String stBackupDir = oRf.getRootPath() + ResourceFactory.FILESEP + ResourceFactory.EJS_LOG_DIR_ROOT + ResourceFactory.FILESEP
						+ "db" + ResourceFactory.FILESEP + "backup" + ResourceFactory.FILESEP;
				Statement oStmt = oCon.createStatement();
				// BLOCKING makes HSQL suspend other database operations until the backup is
				// written.
				oStmt.execute("BACKUP DATABASE TO '" + stBackupDir + "' BLOCKING");
				oStmt.close();
				oLog.log(Level.INFO, "Database backed up to " + stBackupDir);
			}
			// Zero days is valid and puts the cutoff at the present moment, so every audit record
			// dated before now is deleted.
			if (inputBean.getAuditTrailDays() >= 0) {
				PreparedStatement oStmt = oCon.prepareStatement("DELETE FROM " + Schema.ATRAIL + " WHERE dtAction < ?");
				oStmt.setTimestamp(1, new Timestamp(cutOff(inputBean.getAuditTrailDays())));
				oLog.log(Level.INFO, "Audit trail records deleted: " + oStmt.executeUpdate());
				oStmt.close();
			}
			if (inputBean.getServerLoggingDays() >= 0) {
				Timestamp oCutOff = new Timestamp(cutOff(inputBean.getServerLoggingDays()));
				// the running container's log stays
				long lCurrentId = SysLog.getInstance().getEJSID();
				PreparedStatement oStmt = oCon.prepareStatement("SELECT idrun FROM " + Schema.JS_LOG + " WHERE dtexit < ? AND idrun <> ?");
				oStmt.setTimestamp(1, oCutOff);
				oStmt.setLong(2, lCurrentId);
				ResultSet oRs = oStmt.executeQuery();
				while (oRs.next()) {
					// The ids are read before the delete so their sys-log files can be located; a
					// file that is already gone makes delete return false and is passed over.
					new File(oRf.getSysLogFilePath(oRs.getLong(1))).delete();
				}
				oStmt.close();
				oStmt = oCon.prepareStatement("DELETE FROM " + Schema.JS_LOG + " WHERE dtexit < ? AND idrun <> ?");
				oStmt.setTimestamp(1, oCutOff);
				oStmt.setLong(2, lCurrentId);
				oLog.log(Level.INFO, "Engine server logs deleted: " + oStmt.executeUpdate());
				oStmt.close();
			}
			if (inputBean.getJobLoggingDays() >= 0) {
				long lCutOff = cutOff(inputBean.getJobLoggingDays());
				PreparedStatement oStmt = oCon.prepareStatement("SELECT idrun, idjob FROM " + Schema.JOB_LOG + FINISHED_RUN);
				oStmt.setLong(1, lCutOff);
				ResultSet oRs = oStmt.executeQuery();
				while (oRs.next()) {
					// the run's tasklet logs and its tasklet_output folders
					String stJobDir = stRunDir + oRs.getLong(2) + ResourceFactory.FILESEP;
					// Removes the run's folder under RUN_LOG_DIR, then the folder named after the
					// run id directly under the job's folder.
					DirectoryUtil.deleteDirList(new File(stJobDir + ResourceFactory.RUN_LOG_DIR + ResourceFactory.FILESEP + oRs.getLong(1)));
					DirectoryUtil.deleteDirList(new File(stJobDir + oRs.getLong(1)));
				}
				oStmt.close();
				for (String stTable : new String[] {Schema.TB_LOG, Schema.JOBRUN_DATA, Schema.MESOS_JOBRUN}) {
					// These child tables are cleared first because their subquery picks the runs
					// out of JOB_LOG; deleting the JOB_LOG rows first would leave these rows
					// unmatched.
					oStmt = oCon.prepareStatement("DELETE FROM " + stTable + " WHERE idrun IN (SELECT idrun FROM " + Schema.JOB_LOG + FINISHED_RUN + ")");
					oStmt.setLong(1, lCutOff);
					oStmt.executeUpdate();
					oStmt.close();
				}
				// The run rows go last, with the same cutoff and status filter.
				oStmt = oCon.prepareStatement("DELETE FROM " + Schema.JOB_LOG + FINISHED_RUN);
				oStmt.setLong(1, lCutOff);
				oLog.log(Level.INFO, "Job runs deleted with their logs: " + oStmt.executeUpdate());
				oStmt.close();
			}
		} catch (SQLException e) {
			throw new TaskletFailureException("Cleanup failed", e);
		} finally {
			if (oDbCon != null) {
				oDbCon.close();
			}
		}
		// This rule only writes a note, and it runs after the connection is already closed.
		if (inputBean.getWebserverLogDays() >= 0) {
			oLog.log(Level.INFO, "Web server log: nothing cleaned, the web tier writes no log files of its own (it logs to its servlet container's log)");
		}
	}

	/** The time in ms of iDays days ago. */
	private static long cutOff(int iDays) {
		// The 24L makes the product a long: 30 days gives 30 × 86,400,000 = 2,592,000,000 ms,
		// which is past the int maximum.
		return System.currentTimeMillis() - iDays * 24L * 3600L * 1000L;
	}
}
