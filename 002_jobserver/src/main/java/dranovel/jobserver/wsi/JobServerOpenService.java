/*
 * Declares the operations a client uses against the job server: container status and heartbeat
 * checks, reading and searching run reports, changing a job's state, triggering runs, toggling
 * scheduling and exporting jobs. Jobs are addressed by group and name, most state-changing calls
 * also take a user, and the report and export calls declare RemoteJobActionException.
 */
package dranovel.jobserver.wsi;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import dranovel.jobserver.util.FileBufferWrapper;

public interface JobServerOpenService {

	public int jobserverContainerStatus();

	public void webserverHeartBeat();

	/**
	 * Get JobRunReport.
	 */
	public JobRunReport getJobRunReport(String jobGroup, String jobName, long runId) throws RemoteJobActionException;

	/**
	 * Search JobRunReports by various parameters. The number of job runs returned is limited by maxResults.
	 */
	public List<JobRunReport> searchJobRunReport(
			String jobGroup, String jobName, String user, String status, String host, int maxResults,
			boolean includeLog, boolean includeOutput, boolean includeErrors, boolean includeDetails, boolean includeAll,
			Date from, Date to
	)
			throws RemoteJobActionException;

	public int pauseJob(String jobGroup, String jobName, String user);

	public int stopJob(String jobGroup, String jobName, String user);

	public int activateJob(String jobGroup, String jobName, String user);

	/**
	 * Unlike the other state calls here, copyJob returns a long, as the triggerJob overloads do.
	 */
	public long copyJob(String jobGroup, String jobName, String user);

	public int retireJob(String jobGroup, String jobName, String user);

	public int deleteJob(String jobGroup, String jobName, String user);

	public long triggerJob(String jobGroup, String jobName, String user);

	/**
	 * Adds a parameter map and a map of named file buffers to the plain trigger.
	 */
	public long triggerJob(String jobGroup, String jobName, String user, Map<String, Object> parameters,
			Map<String, FileBufferWrapper> files);

	/**
	 * Adds a from/to Calendar pair to the parameters-and-files form.
	 */
	public long triggerJob(String jobGroup, String jobName, String user, Map<String, Object> parameters,
			Map<String, FileBufferWrapper> files, Calendar from, Calendar to);

	public int setJobSchedulingSuspended(String jobGroup, String jobName, String user);

	public int setJobSchedulingAllowed(String jobGroup, String jobName, String user);

	/**
	 * Adds a from/to Calendar pair to the three-argument form.
	 */
	public int setJobSchedulingAllowed(String jobGroup, String jobName, String user, Calendar from, Calendar to);

	/**
	 * Unlike exportJobGroup and exportJobPartition, this one is keyed by a run id and returns a
	 * single JobExportInfo rather than a list.
	 */
	public JobExportInfo exportJob(String jobGroup, String jobName, long runId) throws RemoteJobActionException;

	public List<JobExportInfo> exportJobGroup(String jobGroup, String jobName, String user)
			throws RemoteJobActionException;

	public List<JobExportInfo> exportJobPartition(String jobGroup, String jobName, String user)
			throws RemoteJobActionException;


}
