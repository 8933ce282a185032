package dranovel.jobserver.webapp.editor;

import echopoint.ui.Installer;

import nextapp.echo.EchoInstance;

import dranovel.wgf.base.AuthEchoServer;

/**
 * The editor's servlet: each session of a logged-in user gets its own EditorInstance. The init
 * parameter "isappeditor" set to "true" makes it the App (weblet) editor, otherwise it is the Job
 * (tasklet) editor.
 */
public class EditorServlet extends AuthEchoServer {
	static {
		Installer.register();
	}

	public EchoInstance newInstance() {
		return new EditorInstance(this, "true".equals(getServletConfig().getInitParameter("isappeditor")));
	}
}
