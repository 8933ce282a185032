package dranovel.wgf.base;

import dranovel.wgf.acl.User;
import dranovel.wgf.acl.UserThreadLocal;

/**
 * One web session of a logged-in user. The web tier binds the session to the thread that serves
 * its request (setAuthInstance), so code below the screens can reach the session's user through
 * getAuthInstance(); outside a request it returns null.
 */
public class AuthInstance {

    private static final ThreadLocal<AuthInstance> _oCurrent = new ThreadLocal<AuthInstance>();

    private User _oUser = null;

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
}
