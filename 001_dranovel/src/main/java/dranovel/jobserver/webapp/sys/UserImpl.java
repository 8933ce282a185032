/*
 * Authenticates a user and loads that user's access rights for the User base class, using
 * UserAccess for both. The user named admin is always checked with the local password check and
 * given every right without a lookup. Other users go through LDAP when ResourceFactory enables it.
 */
package dranovel.jobserver.webapp.sys;

import dranovel.jobserver.access.UserAccess;
import dranovel.jobserver.access.UserRightsInfo;
import dranovel.jobserver.util.ResourceFactory;
import dranovel.wgf.acl.User;

public final class UserImpl extends User {
    
public UserImpl(String username, String password) {
    
    super(username, password);
    
}

@Override
public boolean isValidUser() throws Exception {
    
    boolean bValidUser = false;
    
    UserAccess oUserAccess = new UserAccess();
    
    // A null username throws NullPointerException here, as it does in loadRightsInfo.
    if (ResourceFactory.getInstance().isLdapAuth() && !username.equals("admin")) {

        bValidUser = oUserAccess.checkPasswordLDAP(username, password, ResourceFactory.getInstance().getLdapSyncAttributes());

    } else {

        bValidUser = oUserAccess.checkPassword(username, password);
        
    }

    //make sure the password never remains available
    password = null;
    
    // password was set to null just above, so a second call would check a null password.
    return bValidUser;
    
}

@Override
public void loadRightsInfo() throws Exception {
    
    if (username.equals("admin")) {
        
        // Only the flags are set for admin; the partition, group and region lists are left as they
        // were.
        _bIsAdmin = true;
        _bAllPartitions = true;
        _bAllGroups = true;
        _bIsDisabled = false;
        
    } else {
    
        //load the user rights information
        UserAccess oUserAccess = new UserAccess();
        UserRightsInfo oURInfo =  oUserAccess.getUserRightsInfo(username);
        
        _bIsDisabled = oURInfo.bIsDisabled;
        _bAllPartitions = oURInfo.bAllPartitions;
        _bAllGroups = oURInfo.bAllGroups;
        _oParitionList = oURInfo.oParitionList;
        _oGroupList = oURInfo.oGroupList;
        _oRegionList = oURInfo.oRegionList;
    
    }
    
}

}
