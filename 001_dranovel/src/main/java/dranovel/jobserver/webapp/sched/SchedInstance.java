package dranovel.jobserver.webapp.sched;

import nextapp.echo.ContentPane;
import nextapp.echo.Window;

import dranovel.jobserver.core.acl.RegionView;
import dranovel.jobserver.webapp.common.EJobTitlePane;
import dranovel.wgf.base.AuthEchoServer;
import dranovel.wgf.base.AuthInstance;

/**
 * The Job Scheduler module of one user: a window with the product's title bar over the job tab
 * (ConfigSchedTab), where jobs are found, run by hand and given their schedule rules.
 */
public class SchedInstance extends AuthInstance {
	private ConfigSchedTab _oSchedTab = null;

	public SchedInstance(AuthEchoServer server) {
		super(server);
	}

	@Override
	public Window init() {
		Window oRefused = EJobTitlePane.noRightsWindow(this, "Job Scheduler", "sched2", RegionView.REGION_JOB_SCHEDULER);
		if (oRefused != null) {
			return oRefused;
		}
		ContentPane oAppPane = new ContentPane();
		_oSchedTab = new ConfigSchedTab(this);
		oAppPane.add(_oSchedTab);
		return EJobTitlePane.moduleWindow(this, "Job Scheduler", "sched2", oAppPane);
	}

	/** The job tab of this module. */
	public ConfigSchedTab getSchedTab() {
		return _oSchedTab;
	}

	@Override
	public long getSelectedJob() {
		return _oSchedTab.getSelectedJob();
	}

	@Override
	public String getSelectedJobName() {
		return _oSchedTab.getSelectedJobName();
	}
}
