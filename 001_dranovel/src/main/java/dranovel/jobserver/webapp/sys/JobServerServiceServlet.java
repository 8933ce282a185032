/*
 * Serves remote job actions and run reports over Hessian. Most actions first resolve a group and
 * job name to a job id with findJob, then hand the id to the JobServer through server(), call
 * JobAccess, or query the job tables directly. The act helper folds the lookup and the action's
 * outcome into the int codes, while copyJob, triggerJob and setRules apply the same codes by hand.
 * Reports come from search, which builds one parameterised query from the filters given and then
 * fills in each run's tasklet data through addTasklets. Once preStopWebServer sets _bStopping,
 * every later findJob lookup answers as if no job existed.
 */
package dranovel.jobserver.webapp.sys;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import com.caucho.hessian.server.HessianServlet;

import dranovel.common.db.DbConnection;
import dranovel.jobserver.access.JobAccess;
import dranovel.jobserver.access.LogAccess;
import dranovel.jobserver.access.RemoteAppResourceProxy;
import dranovel.jobserver.access.ServerAccess;
import dranovel.jobserver.core.flow.dba.DepRuleModel;
import dranovel.jobserver.core.flow.dba.JobClone;
import dranovel.jobserver.core.flow.dba.JobModelRaw;
import dranovel.jobserver.core.log.CompressLogHandler;
import dranovel.jobserver.core.view.OpStatusModel;
import dranovel.jobserver.server.EJServerInf;
import dranovel.jobserver.util.FileBufferWrapper;
import dranovel.jobserver.util.JobServerService;
import dranovel.jobserver.util.ResourceFactory;
import dranovel.jobserver.util.Schema;
import dranovel.jobserver.wsi.JobExportInfo;
import dranovel.jobserver.wsi.JobRunReport;
import dranovel.jobserver.wsi.RemoteJobActionException;

/**
 * The web server's Hessian service at /jobserver/simplesoa (ServerAccess's simpleWebService* calls
 * and outside clients): a job is named by its group's and its own name. The int actions answer 0
 * when done, -1 when there is no such job (or the web server is stopping), and -2 when the
 * JobServer refused or failed; copy and trigger answer the new job or run id instead of 0.
 */
public class JobServerServiceServlet extends HessianServlet implements JobServerService {

	private static final long serialVersionUID = 1L;

	/**
	 * Indexed by the exit status stored in the run log. search turns a status name into its index
	 * for the filter, and an index back into its name for the report; an exit status outside the
	 * array, such as 9, is shown as its number "9".
	 */
	private static final String[] STATUS_NAMES = { "Queued", "Running", "Completed", "Failure", "Terminated",
			"Pending Approval", "Terminated (no retry)", "Terminated (retried)", "Starting on Mesos" };

	/** Set by preStopWebServer: from then on no new work is taken. */
	private volatile boolean _bStopping = false;

	/** The container's ping answer (1 running, 2 idle), or -1 when it does not answer. */
	public int jobserverContainerStatus() {
		try {
			// Any failure to reach the container maps to -1, not only a refused ping.
			return new ServerAccess().ping();
		} catch (Exception e) {
			return -1;
		}
	}

	/** Answering is the heartbeat: the caller learns that this web server is up. */
	public void webserverHeartBeat() {
	}

	public void preStopWebServer() {
		_bStopping = true;
	}

	public JobRunReport getJobRunReport(String jobGroup, String jobName, long runId) throws RemoteJobActionException {
		// maxResults 1 with every include flag set returns the one run with its log, output,
		// errors and details. A group or name that does not belong to the run also gives an empty
		// list and so the exception.
		List<JobRunReport> oList = search(jobGroup, jobName, runId, null, null, null, 1, true, true, true, true, null, null);
		if (oList.isEmpty())
			throw new RemoteJobActionException("No run " + runId + " of job " + jobGroup + "/" + jobName);
		return oList.get(0);
	}

	/**
	 * The runs that match every filter given (null or blank: any; jobName may hold * wildcards;
	 * from and to bound the run's start), newest first; includeAll adds log, output, errors and
	 * details.
	 */
	public List<JobRunReport> searchJobRunReport(String jobGroup, String jobName, String user, String status,
			String host, int maxResults, boolean includeLog, boolean includeOutput, boolean includeErrors,
			boolean includeDetails, boolean includeAll, Date from, Date to) throws RemoteJobActionException {
		// includeAll is folded into each flag here, so search sees only four switches, and runId
		// -1 turns the run filter off.
		return search(jobGroup, jobName, -1, user, status, host, maxResults, includeLog || includeAll,
				includeOutput || includeAll, includeErrors || includeAll, includeDetails || includeAll, from, to);
	}

	public int pauseJob(String jobGroup, String jobName, String user) {
		// These JobServer answers go through act: 0 stays 0 and any other value becomes -2.
		return act(jobGroup, jobName, lJobId -> server().pauseJob(lJobId));
	}

	public int stopJob(String jobGroup, String jobName, String user) {
		return act(jobGroup, jobName, lJobId -> server().stopJob(lJobId));
	}

	public int activateJob(String jobGroup, String jobName, String user) {
		return act(jobGroup, jobName, lJobId -> server().activateJobFromPaused(lJobId));
	}

	/** A pending copy of the job, handed to the scheduler; returns its id. */
	public long copyJob(String jobGroup, String jobName, String user) {
		long lJobId = findJob(jobGroup, jobName);
		// A negative code from findJob is passed on as it is, before any connection is opened.
		if (lJobId < 0)
			return lJobId;
		DbConnection oDbCon = null;
		try {
			oDbCon = RemoteAppResourceProxy.getInstance().getDbConnection();
			JobClone oClone = new JobClone(oDbCon, lJobId);
			// execute makes the copy, and only then is getClonedJobId read; that id alone goes to
			// updateJob in an otherwise empty JobModelRaw.
			oClone.execute();
			JobModelRaw oRaw = new JobModelRaw();
			oRaw.lJobId = oClone.getClonedJobId();
			server().updateJob(oRaw, 1);
			return oRaw.lJobId;
		} catch (Exception e) {
			// A failure anywhere in copying or in the server call answers -2.
			return -2;
		} finally {
			if (oDbCon != null)
				oDbCon.close();
		}
	}

	public int retireJob(String jobGroup, String jobName, String user) {
		return act(jobGroup, jobName, lJobId -> {
			// These actions return 0 themselves, so act answers 0 unless the JobAccess call
			// throws.
			new JobAccess().retireJobTX(lJobId);
			return 0;
		});
	}

	public int deleteJob(String jobGroup, String jobName, String user) {
		return act(jobGroup, jobName, lJobId -> {
			new JobAccess().deleteJobTX(lJobId);
			return 0;
		});
	}

	public long triggerJob(String jobGroup, String jobName, String user) {
		// The shorter overloads pass null for what they lack, so every trigger goes through the
		// same code.
		return triggerJob(jobGroup, jobName, user, null, null, null, null);
	}

	public long triggerJob(String jobGroup, String jobName, String user, Map<String, Object> parameters,
			Map<String, FileBufferWrapper> files) {
		return triggerJob(jobGroup, jobName, user, parameters, files, null, null);
	}

	/** Runs the job now for the user, with its input properties and files; returns the run id. */
	public long triggerJob(String jobGroup, String jobName, String user, Map<String, Object> parameters,
			Map<String, FileBufferWrapper> files, Calendar from, Calendar to) {
		long lJobId = findJob(jobGroup, jobName);
		if (lJobId < 0)
			return lJobId;
		try {
			// runJobTX takes the to time before the from time; each Calendar becomes a Date or
			// stays null.
			return new JobAccess().runJobTX(lJobId, to == null ? null : to.getTime(), from == null ? null : from.getTime(),
					user, null, -1, parameters, files);
		} catch (Exception e) {
			return -2;
		}
	}

	public int setJobSchedulingSuspended(String jobGroup, String jobName, String user) {
		// Suspending passes no window, so from and to are null in each rule.
		return setRules(jobGroup, jobName, DepRuleModel.STATE_SUSPENDED, null, null);
	}

	public int setJobSchedulingAllowed(String jobGroup, String jobName, String user) {
		return setRules(jobGroup, jobName, DepRuleModel.STATE_ALLOWED, null, null);
	}

	public int setJobSchedulingAllowed(String jobGroup, String jobName, String user, Calendar from, Calendar to) {
		return setRules(jobGroup, jobName, DepRuleModel.STATE_ALLOWED, from, to);
	}

	/** The job (of the run, when runId is not -1) as an import reads it. */
	public JobExportInfo exportJob(String jobGroup, String jobName, long runId) throws RemoteJobActionException {
		// With a run id the job comes from the run log, and group and name are not used; queryLong
		// answers -1 when the run is missing, which throws below.
		long lJobId = runId != -1 ? queryLong("SELECT idjob FROM " + Schema.JOB_LOG + " WHERE idrun=?", runId)
				: findJob(jobGroup, jobName);
		if (lJobId < 0)
			throw new RemoteJobActionException("No job " + jobGroup + "/" + jobName);
		// A one-element list lets the single export and the group exports share the same path.
		return export(List.of(lJobId)).get(0);
	}

	/** Every job of the group. */
	public List<JobExportInfo> exportJobGroup(String jobGroup, String jobName, String user)
			throws RemoteJobActionException {
		// Only the group name filters here; jobName and user are not used, and an unknown group
		// gives an empty list.
		return export(queryLongs("SELECT j.idjob FROM " + Schema.JOB + " j, " + Schema.JOBGROUP
				+ " g WHERE j.idjobgroup=g.idJobGroup AND g.stName=? ORDER BY j.idjob", jobGroup));
	}

	/** Every job of the partition that the named job runs in. */
	public List<JobExportInfo> exportJobPartition(String jobGroup, String jobName, String user)
			throws RemoteJobActionException {
		long lJobId = findJob(jobGroup, jobName);
		if (lJobId < 0)
			throw new RemoteJobActionException("No job " + jobGroup + "/" + jobName);
		// The subquery reads the named job's iresourcegrp, so the list includes that job itself.
		return export(queryLongs("SELECT idjob FROM " + Schema.JOB + " WHERE iresourcegrp=(SELECT iresourcegrp FROM "
				+ Schema.JOB + " WHERE idjob=?) ORDER BY idjob", lJobId));
	}

	/** An action on one job: its answer, 0 when done. */
	private interface JobAction {
		/**
		 * A non-zero answer is taken as refusal, and a thrown exception as failure; act maps both
		 * to -2.
		 */
		int run(long lJobId) throws Exception;
	}

	private int act(String jobGroup, String jobName, JobAction oAction) {
		long lJobId = findJob(jobGroup, jobName);
		if (lJobId < 0)
			return (int) lJobId;
		try {
			// The action's own non-zero code is not passed on: a JobServer answer of 3, for
			// example, becomes -2.
			return oAction.run(lJobId) == 0 ? 0 : -2;
		} catch (Exception e) {
			return -2;
		}
	}

	private static EJServerInf server() throws Exception {
		// Fetched anew on each call, so every action asks RemoteAppResourceProxy for the current
		// server interface.
		return RemoteAppResourceProxy.getInstance().getEJServerInf();
	}

	/** The id of the job of that group and name, -1 when there is none (also while the web server stops), or -2 when the lookup fails. */
	private long findJob(String jobGroup, String jobName) {
		// While stopping, the lookup answers "no such job" without touching the database.
		if (_bStopping)
			return -1;
		try {
			// queryLong gives the first id found, or -1 when the group and name pair matches no
			// job.
			return queryLong("SELECT j.idjob FROM " + Schema.JOB + " j, " + Schema.JOBGROUP
					+ " g WHERE j.idjobgroup=g.idJobGroup AND g.stName=? AND j.stname=?", jobGroup, jobName);
		} catch (RemoteJobActionException e) {
			return -2;
		}
	}

	/** The job's dependency rules get the state (and the window of an allowed one). */
	private int setRules(String jobGroup, String jobName, int iState, Calendar from, Calendar to) {
		long lJobId = findJob(jobGroup, jobName);
		if (lJobId < 0)
			return (int) lJobId;
		DbConnection oDbCon = null;
		try {
			oDbCon = RemoteAppResourceProxy.getInstance().getDbConnection();
			// The job names up to three dependency rules in stDepend1 to stDepend3. IN over those
			// columns picks each one that exists in the rules table, and a null column matches no
			// rule under SQL comparison.
			PreparedStatement oStmt = oDbCon.getJdbcConnection().prepareStatement("SELECT d.stname, d.stdescr FROM "
					+ Schema.DEPEND + " d, " + Schema.JOB + " j WHERE j.idjob=? AND d.stname IN (j.stDepend1, j.stDepend2, j.stDepend3)");
			try {
				oStmt.setLong(1, lJobId);
				ResultSet oRs = oStmt.executeQuery();
				// Each rule keeps its name and description and gets the new state and window; a
				// job with no rules answers 0 with nothing changed.
				while (oRs.next())
					server().changeDependRule(new DepRuleModel(oRs.getString(1), oRs.getString(2), iState,
							from == null ? null : from.getTime(), to == null ? null : to.getTime()));
			} finally {
				// Closing in finally frees the statement even when changeDependRule throws, and
				// closing it also closes its result set.
				oStmt.close();
			}
			return 0;
		} catch (Exception e) {
			return -2;
		} finally {
			if (oDbCon != null)
				oDbCon.close();
		}
	}

	private List<JobExportInfo> export(List<Long> arJobIds) throws RemoteJobActionException {
		List<JobExportInfo> oList = new ArrayList<JobExportInfo>();
		try {
			for (long lJobId : arJobIds) {
				JobExportInfo oInfo = new JobAccess().exportJobTX(lJobId, false);
				// A job for which exportJobTX answers null is left out, so the list can be shorter
				// than the ids given.
				if (oInfo == null)
					continue;
				// Group and partition names come from separate lookups, each on its own
				// connection; when there is no row the name is null.
				oInfo.setJobGroup(queryString("SELECT g.stName FROM " + Schema.JOB + " j, " + Schema.JOBGROUP
						+ " g WHERE j.idjobgroup=g.idJobGroup AND j.idjob=?", lJobId));
				oInfo.setPartition(queryString("SELECT r.stname FROM " + Schema.JOB + " j, " + Schema.PARTITION
						+ " r WHERE j.iresourcegrp=r.id AND j.idjob=?", lJobId));
				oList.add(oInfo);
			}
		} catch (Exception e) {
			// Any failure drops the whole export, not just the one job.
			throw new RemoteJobActionException("Not able to export", e);
		}
		return oList;
	}

	private List<JobRunReport> search(String jobGroup, String jobName, long runId, String user, String status,
			String host, int maxResults, boolean bLog, boolean bOutput, boolean bErrors, boolean bDetails, Date from,
			Date to) throws RemoteJobActionException {
		// The column order fixes the indexes read below, from 1 for idrun through 15 for iwarn.
		StringBuilder oSql = new StringBuilder("SELECT w.idrun, w.idjob, j.stname, g.stName, w.stuser, w.iexitstatus,"
				+ " w.stnodename, w.dtsched, w.dtrun, w.dtexitwp, w.stfailmsg, w.iuserexitvalue, w.stuserexitmsg,"
				+ " w.ierror, w.iwarn FROM " + Schema.JOB_LOG + " w, " + Schema.JOB + " j, " + Schema.JOBGROUP
				+ " g WHERE w.idjob=j.idjob AND j.idjobgroup=g.idJobGroup");
		List<Object> oArgs = new ArrayList<Object>();
		if (blank(jobGroup) == false) {
			oSql.append(" AND g.stName=?");
			oArgs.add(jobGroup);
		}
		if (blank(jobName) == false) {
			oSql.append(" AND j.stname LIKE ?");
			// Only * is translated, so 'load*' becomes 'load%'; a % or _ sent by the caller
			// already acts as a LIKE wildcard.
			oArgs.add(jobName.replace("*", "%"));
		}
		if (runId != -1) {
			oSql.append(" AND w.idrun=?");
			oArgs.add(runId);
		}
		if (blank(user) == false) {
			oSql.append(" AND w.stuser=?");
			oArgs.add(user);
		}
		if (blank(status) == false) {
			oSql.append(" AND w.iexitstatus=?");
			// A status name not in STATUS_NAMES gives indexOf -1, and that -1 is bound as the
			// filter value.
			oArgs.add(List.of(STATUS_NAMES).indexOf(status));
		}
		if (blank(host) == false) {
			oSql.append(" AND w.stnodename=?");
			oArgs.add(host);
		}
		if (from != null) {
			oSql.append(" AND w.dtrun>=?");
			// from and to are bound as epoch milliseconds, the same form in which date() reads
			// dtrun with getLong.
			oArgs.add(from.getTime());
		}
		if (to != null) {
			oSql.append(" AND w.dtrun<=?");
			oArgs.add(to.getTime());
		}
		oSql.append(" ORDER BY w.idrun DESC");
		List<JobRunReport> oList = new ArrayList<JobRunReport>();
		DbConnection oDbCon = null;
		try {
			oDbCon = RemoteAppResourceProxy.getInstance().getDbConnection();
			PreparedStatement oStmt = oDbCon.getJdbcConnection().prepareStatement(oSql.toString());
			// Arguments are bound in the order their clauses were appended, so each ? gets its own
			// value.
			for (int i = 0; i < oArgs.size(); i++)
				oStmt.setObject(i + 1, oArgs.get(i));
			// setMaxRows caps the rows returned, and 0 means no limit in JDBC; with ORDER BY idrun
			// DESC the newest runs are the ones kept.
			oStmt.setMaxRows(maxResults);
			ResultSet oRs = oStmt.executeQuery();
			while (oRs.next()) {
				JobRunReport oReport = new JobRunReport();
				oReport.setRunId(oRs.getLong(1));
				oReport.setJobId(oRs.getLong(2));
				oReport.setJobName(oRs.getString(3));
				oReport.setJobGroup(oRs.getString(4));
				oReport.setUser(oRs.getString(5));
				oReport.setExitStatus(oRs.getInt(6));
				oReport.setStatus(oReport.getExitStatus() >= 0 && oReport.getExitStatus() < STATUS_NAMES.length
						? STATUS_NAMES[oReport.getExitStatus()] : String.valueOf(oReport.getExitStatus()));
				oReport.setHost(oRs.getString(7));
				oReport.setScheduled(date(oRs, 8));
				oReport.setStarted(date(oRs, 9));
				oReport.setEnded(date(oRs, 10));
				oReport.setFailMsg(oRs.getString(11));
				int iUserExit = oRs.getInt(12);
				// Calling wasNull right after getInt tells a missing user exit value, which
				// becomes null, from a real 0.
				oReport.setUserExitValue(oRs.wasNull() ? null : iUserExit);
				oReport.setUserExitMsg(oRs.getString(13));
				oReport.setError(oRs.getInt(14) != 0);
				oReport.setWarn(oRs.getInt(15) != 0);
				oList.add(oReport);
			}
			// The run statement is closed before the tasklet queries, which run on the same
			// connection, one report at a time.
			oStmt.close();
			for (JobRunReport oReport : oList)
				addTasklets(oDbCon.getJdbcConnection(), oReport, bLog, bOutput, bErrors, bDetails);
		} catch (Exception e) {
			throw new RemoteJobActionException("Not able to read the runs", e);
		} finally {
			if (oDbCon != null)
				oDbCon.close();
		}
		return oList;
	}

	/** Log, output beans, errors and status lines of the run's tasklets, each tasklet under a title line. */
	private void addTasklets(Connection oCon, JobRunReport oReport, boolean bLog, boolean bOutput, boolean bErrors,
			boolean bDetails) throws Exception {
		// With every flag off no tasklet data is read, so a plain search stays a single query.
		if (!(bLog || bOutput || bErrors || bDetails))
			return;
		StringBuilder oLog = new StringBuilder(), oOutput = new StringBuilder(), oErrors = new StringBuilder(),
				oDetails = new StringBuilder();
		for (OpStatusModel oTask : new LogAccess().getTaskBeanStatusModel(oReport.getRunId(), oReport.getJobId(), -1)) {
			// A title line such as "[42 extract]" is built from the tasklet's id and name.
			String stTitle = "[" + oTask.lIdOp + " " + oTask.stTaskName + "]\n";
			oDetails.append(stTitle).append("status=").append(oTask.iExitStatus).append(" reason=")
					.append(oTask.iExitReason).append(" started=").append(oTask.dtEnter).append(" ended=")
					.append(oTask.dtExit).append('\n');
			if (oTask.stFailMsg != null)
				oErrors.append(stTitle).append(oTask.stFailMsg).append('\n');
			// The tasklet's log file, found from the job, run and tasklet ids, is read whole
			// through CompressLogHandler; unlike the other parts, it gets no newline after it.
			oLog.append(stTitle).append(CompressLogHandler.read(ResourceFactory.getInstance().getTaskLogFilePath(
					oReport.getJobId(), oReport.getRunId(), oTask.lIdOp)));
			// One output-bean query runs per tasklet, and only its first row is read.
			PreparedStatement oStmt = oCon.prepareStatement("SELECT cloutputbean FROM " + Schema.JOBRUN_DATA
					+ " WHERE idrun=? AND idtask=?");
			try {
				oStmt.setLong(1, oReport.getRunId());
				oStmt.setLong(2, oTask.lIdOp);
				ResultSet oRs = oStmt.executeQuery();
				if (oRs.next() && oRs.getString(1) != null)
					oOutput.append(stTitle).append(oRs.getString(1)).append('\n');
			} finally {
				oStmt.close();
			}
		}
		// All four parts are built whatever the flags say, but only the ones asked for are set on
		// the report.
		if (bLog)
			oReport.setLog(oLog.toString());
		if (bOutput)
			oReport.setOutput(oOutput.toString());
		if (bErrors)
			oReport.setErrors(oErrors.toString());
		if (bDetails)
			oReport.setDetails(oDetails.toString());
	}

	private static Date date(ResultSet oRs, int iCol) throws SQLException {
		long lMillis = oRs.getLong(iCol);
		// A null column or a value of 0 or below gives null, so 0 yields no date at all rather
		// than one in 1970.
		return oRs.wasNull() || lMillis <= 0 ? null : new Timestamp(lMillis);
	}

	private static boolean blank(String st) {
		return st == null || st.trim().length() == 0;
	}

	private static long queryLong(String stSql, Object... oArgs) throws RemoteJobActionException {
		List<Long> oList = queryLongs(stSql, oArgs);
		// Answers the first row's value, or -1 when there are no rows, which callers read as "not
		// found".
		return oList.isEmpty() ? -1 : oList.get(0);
	}

	private static List<Long> queryLongs(String stSql, Object... oArgs) throws RemoteJobActionException {
		List<Long> oList = new ArrayList<Long>();
		for (String st : query(stSql, oArgs))
			oList.add(Long.valueOf(st));
		return oList;
	}

	private static String queryString(String stSql, Object... oArgs) throws RemoteJobActionException {
		List<String> oList = query(stSql, oArgs);
		return oList.isEmpty() ? null : oList.get(0);
	}

	private static List<String> query(String stSql, Object... oArgs) throws RemoteJobActionException {
		DbConnection oDbCon = null;
		try {
			// Each call takes and closes its own connection, so these lookups never share one with
			// search.
			oDbCon = RemoteAppResourceProxy.getInstance().getDbConnection();
			PreparedStatement oStmt = oDbCon.getJdbcConnection().prepareStatement(stSql);
			try {
				for (int i = 0; i < oArgs.length; i++)
					oStmt.setObject(i + 1, oArgs[i]);
				ResultSet oRs = oStmt.executeQuery();
				List<String> oList = new ArrayList<String>();
				while (oRs.next())
					oList.add(oRs.getString(1));
				return oList;
			} finally {
				oStmt.close();
			}
		} catch (SQLException e) {
			throw new RemoteJobActionException("Database failure", e);
		} finally {
			if (oDbCon != null)
				oDbCon.close();
		}
	}
}
