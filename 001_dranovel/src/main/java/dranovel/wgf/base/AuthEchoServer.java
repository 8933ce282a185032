package dranovel.wgf.base;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nextapp.echoservlet.EchoServer;

import dranovel.jobserver.webapp.sys.UserImpl;

/**
 * An Echo servlet whose instances (AuthInstance) belong to a logged-in user. A request of a session
 * without a user must carry the parameters "username" and "password"; a refused login answers 401
 * with AuthInstance.LOGIN_REFUSED_MSG. While a request is served, the session's instance (and its
 * user's name) is bound to the thread.
 */
public abstract class AuthEchoServer extends EchoServer {

    public void process(HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException {
        AuthInstance oInstance = (AuthInstance) getInstance(req);
        AuthInstance.setAuthInstance(oInstance);
        try {
            if (oInstance.getUser() == null) {
                String stUser = req.getParameter("username");
                String stPassword = req.getParameter("password");
                boolean bLoggedIn = false;
                if (stUser != null && stPassword != null) {
                    try {
                        bLoggedIn = oInstance.login(new UserImpl(stUser, stPassword));
                    } catch (Exception e) {
                        throw new ServletException("Login failed for " + stUser, e);
                    }
                }
                if (!bLoggedIn) {
                    resp.sendError(HttpServletResponse.SC_UNAUTHORIZED, AuthInstance.LOGIN_REFUSED_MSG);
                    return;
                }
            }
            super.process(req, resp);
        } finally {
            AuthInstance.setAuthInstance(null);
        }
    }
}
