package dranovel.jobserver.webapp.sched;

import echopoint.ui.Installer;

import nextapp.echo.EchoInstance;

import dranovel.wgf.base.AuthEchoServer;

/**
 * The Job Scheduler module's servlet: each session of a logged-in user gets its own SchedInstance.
 */
public class SchedServlet extends AuthEchoServer {
	static {
		Installer.register();
	}

	public EchoInstance newInstance() {
		return new SchedInstance(this);
	}
}
