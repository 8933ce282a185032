package dranovel.wgf.acl;

import java.io.Serializable;
import java.util.List;

/**
 * <p/>
 * Helper class, which represents a user and its applications it may execute.
 */
final public class AuthKey implements Serializable {

    private User user = null;

    private List _oAppNameList = null;

    public AuthKey(User oUser, List aAppNameList) {

        user = oUser;

        _oAppNameList = aAppNameList;

    }

    private AuthKey() {
    }

    public User getUser() {
        return user;
    }

    public List getApplicationList() {
        return _oAppNameList;
    }

    /**
     * Admin users and the Editprofile application always pass. Otherwise the application name must
     * be in the list, compared by equals.
     */
    public boolean isAppAuthorized(String app) {
        if (user.getName().equals("admin"))
            return true;
        if (app.equals("Editprofile")) // Every user may edit his own profile
            return true;
        if (_oAppNameList.indexOf(app) == -1)
            return false;
        return true;
    }
}
