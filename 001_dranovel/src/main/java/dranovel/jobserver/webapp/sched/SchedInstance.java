package dranovel.jobserver.webapp.sched;

import nextapp.echo.ContainerPane;
import nextapp.echo.ContentPane;
import nextapp.echo.Window;

import dranovel.jobserver.webapp.common.EJobTitlePane;
import dranovel.jobserver.webapp.common.LookFeel;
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
		Window oWindow = new Window("JobServer Job Scheduler");

		ContainerPane oMainContainer = new ContainerPane();
		oMainContainer.setOrientation(1);

		ContainerPane oMainTitle = new ContainerPane();
		oMainTitle.add(new EJobTitlePane(this, "Job Scheduler", "sched2", "sched2"));

		ContentPane oAppPane = new ContentPane();
		oAppPane.setBackground(LookFeel.APP_BG_COLOR);
		_oSchedTab = new ConfigSchedTab(this);
		oAppPane.add(_oSchedTab);

		ContainerPane oAppContainer = new ContainerPane();
		oAppContainer.setOrientation(0);
		oAppContainer.add(oAppPane);

		oMainContainer.add(oMainTitle);
		oMainContainer.add(oAppContainer);
		oWindow.setContent(oMainContainer);
		return oWindow;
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
