package dranovel.wgf.acl;

import java.io.Serializable;
import java.util.List;

/**
 * The logged-in user of a web session: name, the password until it is checked, and the rights
 * loaded after login. The application supplies the subclass that checks the password and loads the
 * rights (webapp.sys.UserImpl).
 */
public abstract class User implements Serializable {

    private static final long serialVersionUID = 1L;

    protected String username = null;
    protected String password = null;

    protected boolean _bIsAdmin = false;
    protected boolean _bAllPartitions = false;
    protected boolean _bAllGroups = false;
    protected boolean _bIsDisabled = false;

    /** Ids of the partitions the user may use, when not all of them. */
    protected List _oParitionList = null;
    /** Ids of the job groups the user may use, when not all of them. */
    protected List _oGroupList = null;
    /** The rights regions (RegionView.REGION_*) granted to the user. */
    protected List _oRegionList = null;

    public User(String username, String password) {
        this.username = username;
        this.password = password;
    }

    /**
     * Checks the name and password given at construction.
     */
    public abstract boolean isValidUser() throws Exception;

    /**
     * Loads the flags and lists of rights for the user.
     */
    public abstract void loadRightsInfo() throws Exception;

    public String getName() {
        return username;
    }

    /** True when the user's login is disabled (known once the rights are loaded). */
    public boolean isDisabled() {
        return _bIsDisabled;
    }

    public boolean isRightsAllGroups() {
        return _bAllGroups;
    }

    public boolean isRightsAllPartitions() {
        return _bAllPartitions;
    }

    /**
     * The regions (applications and their actions) the user has rights to; null before the rights
     * are loaded.
     */
    public List getAppsWithRights() {
        return _oRegionList;
    }
}
