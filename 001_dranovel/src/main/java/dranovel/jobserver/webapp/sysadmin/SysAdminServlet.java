package dranovel.jobserver.webapp.sysadmin;

import echopoint.ui.Installer;

import nextapp.echo.EchoInstance;

import dranovel.wgf.base.AuthEchoServer;

/**
 * The System Admin module's servlet: each session of a logged-in user gets its own
 * SysAdminInstance (partition dashboard, advanced partition options, Mesos admin).
 */
public class SysAdminServlet extends AuthEchoServer {
    static {
        Installer.register();
    }

    public EchoInstance newInstance() {
        return new SysAdminInstance(this);
    }
}
