/*
 * Defines the string keys of the rights regions, grouped by web UI application, and reads which of
 * them a user holds. getRegions returns the stRegion values of the user's js_user_region rows.
 * JobGroupView checks a region against that list with contains, so a key matches only when its
 * stored text is exactly equal.
 */
package dranovel.jobserver.core.acl;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import dranovel.common.db.DbConnection;
import dranovel.jobserver.util.Schema;

/**
 * The rights regions: each names one application of the web UI or one action inside it. A user
 * holds a region when a js_user_region row links the two (UserRegionAction writes them).
 */
public class RegionView
{
	// Job editor
	public static final String REGION_JOB_EDITOR = "job_editor";
	/**
	 * The value, not the constant's name, is what is stored and compared; changing the text of any
	 * key leaves rows granted under the old text without effect.
	 */
	public static final String REGION_JOB_EDITOR_DELETE = "job_editor_delete";
	public static final String REGION_JOB_EDITOR_RETIRE = "job_editor_retire";
	public static final String REGION_JOB_EDITOR_RUN = "job_editor_run";
	public static final String REGION_JOB_EDITOR_TRACK = "job_editor_track";
	public static final String REGION_JOB_EDITOR_IMPORT = "job_editor_import";
	public static final String REGION_JOB_EDITOR_EXPORT = "job_editor_export";

	// Job scheduler
	public static final String REGION_JOB_SCHEDULER = "job_scheduler";
	public static final String REGION_SCHED_EDITOR = "sched_editor";
	public static final String REGION_SCHED_VIEWER = "sched_viewer";
	public static final String REGION_SCHED_RUNJOB = "sched_runjob";
	public static final String REGION_SCHED_FORECAST = "sched_forecast";
	public static final String REGION_SCHED_STATS = "sched_stats";
	public static final String REGION_SCHED_TRACK = "sched_track";
	public static final String REGION_SCHED_DASH_VIEW = "sched_dash_view";
	public static final String REGION_SCHED_DASH_EDIT = "sched_dash_edit";

	// Tasklet (job bean) manager and job tracker
	public static final String REGION_JOB_BEAN_MGR = "job_bean_mgr";
	public static final String REGION_JOBMGR_EDITOR = "jobmgr_editor";
	public static final String REGION_JOBMGR_VIEWER = "jobmgr_viewer";
	public static final String REGION_JOB_TRACKER = "job_tracker";
	public static final String REGION_JOB_TRACKER_KILL = "job_tracker_kill";
	public static final String REGION_JOB_TRACKER_DEL = "job_tracker_del";

	// App builder
	public static final String REGION_APP_BUILDER = "app_builder";
	public static final String REGION_APP_EDIT = "app_edit";
	public static final String REGION_APP_RUN = "app_run";
	public static final String REGION_APP_IMPORT = "app_import";
	public static final String REGION_APP_EXPORT = "app_export";

	// System administration
	public static final String REGION_JOB_SYSADMIN = "job_sysadmin";
	public static final String REGION_SERVERCONTROL = "servercontrol";
	public static final String REGION_SYSLOG = "syslog";
	public static final String REGION_PARTITION = "partition";
	public static final String REGION_PARTITION_EDIT = "partition_edit";
	public static final String REGION_PARTITION_ADV = "partition_adv";
	public static final String REGION_MESOSADMIN_VIEW = "mesosadmin_view";
	public static final String REGION_MESOSADMIN_EDIT = "mesosadmin_edit";
	public static final String REGION_JOBGROUP = "jobgroup";
	public static final String REGION_DEPENDRULE = "dependrule";
	public static final String REGION_SCHEDULER_ADMIN = "scheduler_admin";
	public static final String REGION_TIMEZONE = "timezone";
	public static final String REGION_ALERTS = "alerts";
	public static final String REGION_AGENT_VIEW = "agent_view";
	public static final String REGION_AGENT_EDIT = "agent_edit";
	public static final String REGION_EXPORT_IMPORT = "export_import";
	public static final String REGION_REMOTE_EXPORT_API = "remote_export_api";

	// Rights, audit trail and configuration
	public static final String REGION_JOB_RIGHTS = "job_rights";
	public static final String REGION_JOB_AUDITTRAIL = "job_audittrail";
	public static final String REGION_JOB_CONFIG = "job_config";

	/**
	 * The regions granted to the user, sorted; empty when there are none.
	 */
	public static ArrayList<String> getRegions(DbConnection con, String stUsername) throws SQLException
	{
		// Declared before the try so the finally block can close it; it stays null when preparing
		// the statement throws, which the null check covers.
		PreparedStatement stmt = null;
		// Created up front, so a name with no rows gets an empty list rather than null.
		ArrayList<String> regions = new ArrayList<String>();
		try
		{
			// The database sorts in its own collation, so the order may differ from Java String
			// ordering.
			stmt = con.getJdbcConnection().prepareStatement("SELECT stRegion FROM " + Schema.USER_REGION
				+ " WHERE stUsername=? ORDER BY stRegion");
			stmt.setString(1, stUsername);
			ResultSet rs = stmt.executeQuery();
			while (rs.next())
			{
				regions.add(rs.getString(1));
			}
		}
		finally
		{
			// Closing the statement also closes rs under JDBC rules; this runs when the query
			// throws too, and the connection itself is left open for the caller.
			if (stmt != null)
				stmt.close();
		}
		// No DISTINCT is used, so each row gives one entry; UserRegionAction.addAssocation stores
		// each region once per user, so lists it writes carry no repeats.
		return regions;
	}
}
