package dranovel.jobserver.webapp.track;

import echopoint.ui.Installer;

import nextapp.echo.EchoInstance;

import dranovel.wgf.base.AuthEchoServer;

/**
 * The Job Tracker module's servlet: each session of a logged-in user gets its own TrackInstance.
 */
public class TrackServlet extends AuthEchoServer {
    static {
        Installer.register();
    }

    public EchoInstance newInstance() {
        return new TrackInstance(this);
    }
}
