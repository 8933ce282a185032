package dranovel.wgf.base;

import nextapp.echo.EchoInstance;

import dranovel.wgf.acl.User;
import dranovel.wgf.acl.UserThreadLocal;

/**
 * One web session of a logged-in user. The web tier binds the session to the thread that serves
 * its request (setAuthInstance), so code below the screens can reach the session's user through
 * getAuthInstance(); outside a request it returns null.
 */
public abstract class AuthInstance extends EchoInstance {

    /** The message a refused login gets: wrong name or password, or a disabled login. */
    public static final String LOGIN_REFUSED_MSG = "Invalid username/password";

    private static final ThreadLocal<AuthInstance> _oCurrent = new ThreadLocal<AuthInstance>();

    private final AuthEchoServer _oServer;
    private User _oUser = null;

    public AuthInstance(AuthEchoServer oServer) {
        _oServer = oServer;
    }

    /** The servlet that made this instance. */
    public AuthEchoServer getServer() {
        return _oServer;
    }

    /**
     * Logs the user in: the user's password must check out and the login must not be disabled;
     * then the user's rights are loaded and the user becomes this session's user. Returns false,
     * leaving the session as it was, when the login is refused.
     */
    public boolean login(User oUser) throws Exception {
        if (!oUser.isValidUser()) {
            return false;
        }
        oUser.loadRightsInfo();
        if (oUser.isDisabled()) {
            return false;
        }
        setUser(oUser);
        return true;
    }

    /**
     * The session bound to the current thread, or null outside a user session.
     */
    public static AuthInstance getAuthInstance() {
        return _oCurrent.get();
    }

    /**
     * Binds the session to the current thread, and its user's name for the audit trail; null
     * unbinds both.
     */
    public static void setAuthInstance(AuthInstance oInstance) {
        if (oInstance == null) {
            _oCurrent.remove();
            UserThreadLocal.setUsername(null);
        } else {
            _oCurrent.set(oInstance);
            UserThreadLocal.setUsername(oInstance._oUser == null ? null : oInstance._oUser.getName());
        }
    }

    /**
     * The logged-in user; null before the login.
     */
    public User getUser() {
        return _oUser;
    }

    /**
     * Sets the logged-in user. When this session is the one bound to the current thread, the
     * thread's user name follows.
     */
    public void setUser(User oUser) {
        _oUser = oUser;
        if (_oCurrent.get() == this) {
            UserThreadLocal.setUsername(oUser == null ? null : oUser.getName());
        }
    }

    /**
     * The jobs the user has chosen in this module, for screens it embeds (the tracker tracks them);
     * null in a module that has no job selection. Modules that keep one override this.
     */
    public long[] getSelectedJobs() {
        return null;
    }

    /**
     * The one job chosen in this module, for screens that work on a single job (run it by hand);
     * -1 in a module that has no job selection. Modules that keep one override this.
     */
    public long getSelectedJob() {
        return -1;
    }

    /** The name of the job getSelectedJob() gives; null in a module that has no job selection. */
    public String getSelectedJobName() {
        return null;
    }
}
