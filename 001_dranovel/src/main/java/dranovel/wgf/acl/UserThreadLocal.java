package dranovel.wgf.acl;

/**
 * The name of the user whose request the current thread is serving. The web tier sets it for each
 * request; the audit trail (RemoteAppResourceProxy.logAction) reads it. Null when no user is bound.
 */
public final class UserThreadLocal {

    private static final ThreadLocal<String> _oUsername = new ThreadLocal<String>();

    private UserThreadLocal() {
    }

    public static String getUsername() {
        return _oUsername.get();
    }

    /**
     * Binds the user name to the current thread; null unbinds it.
     */
    public static void setUsername(String stUsername) {
        if (stUsername == null) {
            _oUsername.remove();
        } else {
            _oUsername.set(stUsername);
        }
    }
}
