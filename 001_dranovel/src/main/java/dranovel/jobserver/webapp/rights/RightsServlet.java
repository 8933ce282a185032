/*
 * Serves the rights web application through the request handling inherited from AuthEchoServer.
 * Each new Echo instance is a RightsInstance built with an edit-profile flag read from the
 * "iseditprofile" servlet init parameter, and the static block calls Installer.register once when
 * the class loads, before any instance is built.
 */
package dranovel.jobserver.webapp.rights;

import echopoint.ui.Installer;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nextapp.echo.EchoInstance;

import dranovel.wgf.base.AuthEchoServer;

/**
 * <code>RightsServlet</code> extends <code>AuthEchoServer</code>.
 */
public class RightsServlet extends AuthEchoServer {
   static {
      Installer.register();
   }

    public EchoInstance newInstance(){
        String isEditProfileStr = getServletConfig().getInitParameter("iseditprofile");
        boolean isEditProfile = false;
        // Only the exact, case-sensitive text "true" turns edit mode on, so a missing parameter or
        // "TRUE" leaves it off.
        if (isEditProfileStr != null && isEditProfileStr.equals("true")){
            isEditProfile = true;
        }
        return new RightsInstance(this, isEditProfile);

    }

    public void process(HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException {
        super.process(req, resp);

    }



}
