/*
 * Exposes user, region, job-group and partition access control over the job server database, plus
 * password and LDAP login checks. Each method gets its own DbConnection from the
 * RemoteAppResourceProxy singleton and closes it in finally. Reads go through the View classes and
 * writes through the Action classes, and changes that succeed are recorded with the proxy's
 * logAction and a numeric code. The class holds no fields, so calls share no state. The rights
 * checks are built on the reads here: haveRightsToRegion uses getUserRegions and haveRightsToGroup
 * uses getAvailableJobGroups, while haveRightsToRegionCache reads the session instead.
 * updateJobGroup also pushes alert changes to a local cache and to the remote server interface.
 */
package dranovel.jobserver.access;

import java.rmi.RemoteException;
import java.security.SecureRandom;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import javax.mail.MessagingException;

import dranovel.common.db.DbConnection;
import dranovel.jobserver.core.acl.JobGroupAction;
import dranovel.jobserver.core.acl.JobGroupModel;
import dranovel.jobserver.core.acl.JobGroupView;
import dranovel.jobserver.core.acl.RegionView;
import dranovel.jobserver.core.acl.UserAction;
import dranovel.jobserver.core.acl.UserJobGroupAction;
import dranovel.jobserver.core.acl.UserModel;
import dranovel.jobserver.core.acl.UserPartitionAction;
import dranovel.jobserver.core.acl.UserRegionAction;
import dranovel.jobserver.core.acl.UserView;
import dranovel.jobserver.core.flow.GroupPartitionEmailCache;
import dranovel.jobserver.core.flow.PersWbMaster;
import dranovel.jobserver.core.flow.SystemEmailCache;
import dranovel.jobserver.core.flow.WbMgrInfo;
import dranovel.jobserver.util.DbPropUtil;
import dranovel.jobserver.util.ResourceFactory;
import dranovel.wgf.acl.UserThreadLocal;
import dranovel.wgf.base.AuthInstance;
import dranovel.wgf.base.WebLog;

/**
 * User Rights Management Class 
 */
public class UserAccess {

    /**
     * Returns every user as read by UserView.getAllUsers. The connection is taken for this call
     * only and released in finally, which is the pattern every method in this class follows.
     */
    public ArrayList getAllUsers() throws ServerTxException {
        DbConnection jdbcCon = null;
        
        try {
            jdbcCon = RemoteAppResourceProxy.getInstance().getDbConnection();
            
            return UserView.getAllUsers(jdbcCon);
        } catch (SQLException e) {
            // SQLException is wrapped so callers only deal with ServerTxException; checkPassword,
            // checkPasswordLDAP and getUserRightsInfo let it through unwrapped instead.
            throw new ServerTxException(e);
        }  finally {
            // The null check covers getDbConnection throwing before jdbcCon is assigned, so close
            // is only called on a connection that was actually obtained.
            if (jdbcCon != null) {
                jdbcCon.close();
            }
        }
    }
    
    /**
     * Looks up one user by name through UserView; what comes back for an unknown name is decided
     * by UserView.getUser, not here.
     */
    public UserModel getUser(String stUsername) throws ServerTxException {
        DbConnection jdbcCon = null;
        
        try {
            jdbcCon = RemoteAppResourceProxy.getInstance().getDbConnection();
            
            return UserView.getUser(jdbcCon, stUsername);
        } catch (SQLException e) {
            throw new ServerTxException(e);
        }  finally {
            if (jdbcCon != null) {
                jdbcCon.close();
            }
        }
    }
    
    /**
     * The shortcut matches only the exact, case-sensitive name "admin" and skips the database.
     * Everyone else is checked by UserView.checkUserJobRights. stUsername must not be null, since
     * equals is called on it first.
     */
    public boolean haveRightsToJob(String stUsername, long jobGroupId) 
    throws ServerTxException {
	 // admin always have rights
	 if (stUsername.equals("admin")) {
            return true;
        }
        
        DbConnection jdbcCon = null;
        
        try {
            jdbcCon = RemoteAppResourceProxy.getInstance().getDbConnection();
            
            return UserView.checkUserJobRights(jdbcCon, stUsername, jobGroupId);
        } catch (SQLException e) {
            throw new ServerTxException(e);
        }  finally {
            if (jdbcCon != null) {
                jdbcCon.close();
            }
        }
    }
    
    /**
     * The region list is read before the admin test, so the database is queried even for admin,
     * and a null list returns false for every name, admin included. Otherwise a user passes when
     * the list contains the region by equals, e.g. ["EU","US"] with "US" gives true.
     */
    public boolean haveRightsToRegion(String stUsername, String region) 
    throws ServerTxException {
        ArrayList aAuthRegions = getUserRegions(stUsername);
        if (aAuthRegions == null) return false;
        
        // admin should always be allowed access to region
	 if (stUsername.equals("admin")) {
            return true;
        } else if(aAuthRegions.contains(region)) {
            return true;
        }
        return false;
    }
    
    /**
     * Makes the same decision as haveRightsToRegion, but from the current session instead of the
     * database. The user and its rights list come from AuthInstance.getAuthInstance(), so an
     * active user session is required and ServerTxException is thrown without one.
     */
    public boolean haveRightsToRegionCache(String sSvrRgn) 
    throws ServerTxException {
        AuthInstance authInstance = AuthInstance.getAuthInstance();
        if (authInstance == null) {
            throw new ServerTxException("Not in a user session");
        }
        
        if (authInstance.getUser().getName().equals("admin")) {
            return true;
        }
        
        // A null rights list denies access; a non-null list allows only the region names it
        // contains.
        List aAuthRegions = authInstance.getUser().getAppsWithRights();
        if (aAuthRegions == null) {
            return false;
        } else if(aAuthRegions.contains(sSvrRgn)) {
            return true;
        }
        return false;
    }
    
    /**
     * Returns the regions RegionView associates with the user; haveRightsToRegion decides access
     * by searching this list.
     */
    public ArrayList getUserRegions(String stUsername) throws ServerTxException {
        DbConnection jdbcCon = null;
        
        try {
            jdbcCon = RemoteAppResourceProxy.getInstance().getDbConnection();
            
            return RegionView.getRegions(jdbcCon, stUsername);
        } catch (SQLException e) {
            throw new ServerTxException(e);
        }  finally {
            if (jdbcCon != null) {
                jdbcCon.close();
            }
        }
    }
    
    /**
     * Writes the user's region associations in one transaction: auto-commit is turned off before
     * addAssocation, and the commit comes before logAction, so a failed write or commit is never
     * logged.
     */
    public void setUserRegionRights(String stUsername, ArrayList aRegions) 
    throws ServerTxException {
        DbConnection jdbcCon = null;
        
        try {
            jdbcCon = RemoteAppResourceProxy.getInstance().getDbConnection();
            
            UserRegionAction regAction = new UserRegionAction(jdbcCon);
            jdbcCon.getJdbcConnection().setAutoCommit(false);
            regAction.addAssocation(stUsername, aRegions);
            jdbcCon.getJdbcConnection().commit();
            RemoteAppResourceProxy.getInstance().logAction(
            33, stUsername, null);
        } catch (SQLException e) {
            throw new ServerTxException(e);
        }  finally {
            if (jdbcCon != null) {
                jdbcCon.close();
            }
        }
    }
    
    /**
     * Reads a single job group by id through JobGroupView.
     */
    public JobGroupModel getJobGroupInfo(long jobGroupId) throws ServerTxException {
        DbConnection jdbcCon = null;
        
        try {
            jdbcCon = RemoteAppResourceProxy.getInstance().getDbConnection();
            
            return JobGroupView.getJobGroupInfo(jdbcCon, jobGroupId);
        } catch (SQLException e) {
            throw new ServerTxException(e);
        }  finally {
            if (jdbcCon != null) {
                jdbcCon.close();
            }
        }
    }
    
    /**
     * Returns the job groups JobGroupView considers available to the user; haveRightsToGroup
     * searches this list by name.
     */
    public ArrayList getAvailableJobGroups(String stUsername) 
    throws ServerTxException {
        DbConnection jdbcCon = null;
        
        try {
            jdbcCon = RemoteAppResourceProxy.getInstance().getDbConnection();
            
            return JobGroupView.getAvailableJobGroups(jdbcCon, stUsername);
        } catch (SQLException e) {
            throw new ServerTxException(e);
        }  finally {
            if (jdbcCon != null) {
                jdbcCon.close();
            }
        }
    }
    
    /**
     * Overload that also passes the region stReg to JobGroupView to narrow the result.
     */
    public ArrayList getAvailableJobGroups(String stUsername, String stReg) 
    throws ServerTxException {
        DbConnection jdbcCon = null;
        
        try {
            jdbcCon = RemoteAppResourceProxy.getInstance().getDbConnection();
            
            return JobGroupView.getAvailableJobGroups(jdbcCon, stUsername,
            stReg);
        } catch (SQLException e) {
            throw new ServerTxException(e);
        }  finally {
            if (jdbcCon != null) {
                jdbcCon.close();
            }
        }
    }
    
    /**
     * Returns the job groups associated with the user; getUserRightsInfo makes the same
     * JobGroupView call for users without all-groups rights.
     */
    public ArrayList getUserJobGroups(String stUsername) 
    throws ServerTxException {
        DbConnection jdbcCon = null;
        
        try {
            jdbcCon = RemoteAppResourceProxy.getInstance().getDbConnection();
            
            return JobGroupView.getJobGroup(jdbcCon, stUsername);
        } catch (SQLException e) {
            throw new ServerTxException(e);
        }  finally {
            if (jdbcCon != null) {
                jdbcCon.close();
            }
        }
    }
    
    /**
     * Returns the id produced by JobGroupAction. A result of -1 is returned without logging, and
     * any other id is logged with code 20 and the group name.
     */
    public long createJobGroup(String stJobGrp, String stDescr) 
    throws ServerTxException {
        DbConnection jdbcCon = null;
        long jgId = 0;
        
        try {
            jdbcCon = RemoteAppResourceProxy.getInstance().getDbConnection();
            
            JobGroupAction jgAction = new JobGroupAction(jdbcCon);
            jgId = jgAction.createJobGroup(stJobGrp, stDescr);
            if (jgId != -1) {
                RemoteAppResourceProxy.getInstance().logAction(
                20, stJobGrp, null);
            }
            return jgId;
        } catch (SQLException e) {
            throw new ServerTxException(e);
        }  finally {
            if (jdbcCon != null) {
                jdbcCon.close();
            }
        }
    }
    
    /**
     * Removes every job-group association of the user and logs code 31, the code every job-group
     * association change in this class uses. The connection's commit mode is left as obtained.
     */
    public void removeRightToAllJobGroups(String stUsername) throws ServerTxException {
        DbConnection jdbcCon = null;
        Object serverObj = null;
        
        try {
            jdbcCon = RemoteAppResourceProxy.getInstance().getDbConnection();
            
            UserJobGroupAction userJg = new UserJobGroupAction(jdbcCon);
            userJg.removeAllAssocation(stUsername);
            
            RemoteAppResourceProxy.getInstance().logAction(31, stUsername, null);
        } catch (SQLException e) {
            throw new ServerTxException(e);
        }  finally {
            if (jdbcCon != null) {
                jdbcCon.close();
            }
        }
    }
    
    /**
     * Partition counterpart of removeRightToAllJobGroups, logging code 32, the code shared by
     * every partition association change here.
     */
    public void removeRightToAllPartitions(String stUsername) throws ServerTxException {
        DbConnection jdbcCon = null;
        Object serverObj = null;
        
        try {
            jdbcCon = RemoteAppResourceProxy.getInstance().getDbConnection();
            
            UserPartitionAction userPt = new UserPartitionAction(jdbcCon);
            userPt.removeAllAssocation(stUsername);
            
            RemoteAppResourceProxy.getInstance().logAction(32, stUsername, null);
            
        } catch (SQLException e) {
            throw new ServerTxException(e);
        }  finally {
            if (jdbcCon != null) {
                jdbcCon.close();
            }
        }
    }
    
    /**
     * Grants all job groups inside an explicit transaction: auto-commit off, addAllAssocation,
     * commit, and only then code 31 is logged.
     */
    public void addRightToAllJobGroups(String stUsername) throws ServerTxException {
        DbConnection jdbcCon = null;
        Object serverObj = null;
        
        try {
            jdbcCon = RemoteAppResourceProxy.getInstance().getDbConnection();
            
            jdbcCon.getJdbcConnection().setAutoCommit(false);
            UserJobGroupAction userJg = new UserJobGroupAction(jdbcCon);
            userJg.addAllAssocation(stUsername);
            
            jdbcCon.getJdbcConnection().commit();
            
            RemoteAppResourceProxy.getInstance().logAction(31, stUsername, null);
        } catch (SQLException e) {
            throw new ServerTxException(e);
        }  finally {
            if (jdbcCon != null) {
                jdbcCon.close();
            }
        }
    }
    
    /**
     * Partition counterpart of addRightToAllJobGroups: same transaction order, logged with code
     * 32.
     */
    public void addRightToAllPartitions(String stUsername) throws ServerTxException {
        DbConnection jdbcCon = null;
        Object serverObj = null;
        
        try {
            jdbcCon = RemoteAppResourceProxy.getInstance().getDbConnection();
            
            jdbcCon.getJdbcConnection().setAutoCommit(false);
            UserPartitionAction userPt = new UserPartitionAction(jdbcCon);
            userPt.addAllAssocation(stUsername);
            jdbcCon.getJdbcConnection().commit();
            
            RemoteAppResourceProxy.getInstance().logAction(32, stUsername, null);
        } catch (SQLException e) {
            throw new ServerTxException(e);
        }  finally {
            if (jdbcCon != null) {
                jdbcCon.close();
            }
        }
    }
    
    /**
     * Returns JobGroupAction's status unchanged, and only 0 counts as success. Only on 0 are the
     * caches touched and code 21 logged. When changedPartitions is true, stAlertInfo is both split
     * into the local GroupPartitionEmailCache and sent whole to the remote server; the partition
     * argument goes only to the database update.
     */
    public int updateJobGroup(long jobGroupId, String stDesc, String stAlertInfo, 
    String partition, boolean changedPartitions) throws ServerTxException {
        DbConnection jdbcCon = null;
        int iRet = 0;
        
        try {
            jdbcCon = RemoteAppResourceProxy.getInstance().getDbConnection();
            
            JobGroupAction jdAction = new JobGroupAction(jdbcCon);
            iRet = jdAction.updateJobGroup(jobGroupId, stDesc, stAlertInfo, partition);
            if (iRet == 0 ) {
                if (changedPartitions) {
                    // update the job group's alert addresses here and in the server
                    ArrayList alPartition = new ArrayList();
                    // Splits stAlertInfo on commas and drops empty tokens, so "ops,dev,,qa" yields
                    // [ops, dev, qa]. stAlertInfo must not be null here, because StringTokenizer
                    // throws NullPointerException for null.
                    StringTokenizer st = new StringTokenizer(stAlertInfo, ",");
                    while (st.hasMoreTokens()) {
                        String parition = st.nextToken();
                        alPartition.add(parition);
                    }
                    // The local group cache is updated before the remote call, so a
                    // RemoteException leaves the cache already changed.
                    GroupPartitionEmailCache.getInstance().updateGroup(jobGroupId, alPartition);
                    // The remote side receives the raw comma-separated string, not the token list
                    // built above.
                    RemoteAppResourceProxy.getInstance().getEJServerInf().
                    updateJobGroupAlertAddresses(jobGroupId, stAlertInfo);                                    
                }
                RemoteAppResourceProxy.getInstance().logAction(21,
                String.valueOf(jobGroupId), null);
            }
            return iRet;
        } catch (SQLException e) {
            throw new ServerTxException(e);
        } catch (RemoteException e) {
            // A remote failure flags the proxy's server interface for reset before the error is
            // wrapped; this is the only catch in the class that does more than wrap.
            RemoteAppResourceProxy.getInstance().flagEJServerInfReset();
            throw new ServerTxException(e);
        } catch (ContainerException e) {
            throw new ServerTxException(e);
        } finally {
            if (jdbcCon != null) {
                jdbcCon.close();
            }
        }
    }
    
    /**
     * Deletes a job group and returns JobGroupAction's result as is; only a result of 0 is logged,
     * with code 22 and the id as text.
     */
    public int removeJobGroup(long jgId) throws ServerTxException {
        DbConnection jdbcCon = null;
        Object serverObj = null;
        int iRet = 0;
        
        try {
            jdbcCon = RemoteAppResourceProxy.getInstance().getDbConnection();
            
            JobGroupAction jdAction = new JobGroupAction(jdbcCon);
            iRet = jdAction.deleteJobGroup(jgId);
            if (iRet == 0) {
                RemoteAppResourceProxy.getInstance().logAction(22,
                String.valueOf(jgId), null);
            }
            return iRet;
        } catch (SQLException e) {
            throw new ServerTxException(e);
        } finally {
            if (jdbcCon != null) {
                jdbcCon.close();
            }
        }
    }
    
    /**
     * Returns UserAction's status, or -1 without opening a connection when the trimmed name equals
     * "admin-tool". Only status 0 is logged, with code 27.
     */
    public int createUser(UserModel userModel) throws ServerTxException {
        DbConnection jdbcCon = null;
        Object serverObj = null;
        int iRet = 0;
        // Use 32 bytes max for username in database. Truncate if necessary
	 userModel.stUsername =
         DbPropUtil.trimField(userModel.stUsername, 32);
        
        if ( userModel.stUsername.equals("admin-tool") ) {
            return -1;
        }
        
        try {
            jdbcCon = RemoteAppResourceProxy.getInstance().getDbConnection();
            
            UserAction jAdd = new UserAction(jdbcCon);
            // Names are stored in lower case, so "JSmith" is created as "jsmith", and the lowered
            // name is also what gets logged.
            if (userModel.stUsername != null) {
                userModel.stUsername = userModel.stUsername.toLowerCase();
            }
            iRet = jAdd.createUser(userModel);
            if (iRet == 0) {
                RemoteAppResourceProxy.getInstance().logAction(27,
                userModel.stUsername, null);
            }
            return iRet;
        } catch (SQLException e) {
            throw new ServerTxException(e);
        } finally {
            if (jdbcCon != null) {
                jdbcCon.close();
            }
        }
    }
    
    /**
     * Logs code 30 with the name when stUsername is set and code 29 otherwise; the update itself
     * is logged whatever UserAction.updateUser did.
     */
    public void updateUser(UserModel userModel) throws ServerTxException {
        DbConnection jdbcCon = null;
        Object serverObj = null;
        
        try {
            jdbcCon = RemoteAppResourceProxy.getInstance().getDbConnection();
            
            UserAction jAdd = new UserAction(jdbcCon);
            jAdd.updateUser(userModel);
            if (userModel.stUsername != null) {
                RemoteAppResourceProxy.getInstance().logAction(30,
                userModel.stUsername, null);
            } else {
                RemoteAppResourceProxy.getInstance().logAction(29,
                userModel.stUsername, null);
            }
        } catch (SQLException e) {
            throw new ServerTxException(e);
        } finally {
            if (jdbcCon != null) {
                jdbcCon.close();
            }
        }
    }
    
    /**
     * Returns whether UserView.hasPassword accepts the pair; how the password is compared is left
     * to UserView.
     */
    public boolean checkPassword(String stUser, String stPassword) throws SQLException {
        DbConnection jdbcCon = null;
        
        try {
            jdbcCon = RemoteAppResourceProxy.getInstance().getDbConnection();
            
            return UserView.hasPassword(jdbcCon, stUser, stPassword);
        } finally {
            if (jdbcCon != null) {
                jdbcCon.close();
            }
        }
    }
    
    /**
     * The local status from isUserAndNotDisabled decides the path: 2 rejects at once, 0 means no
     * local user, and any other value counts as an existing user. A user with no local row is
     * refused when only local users are allowed. Only the P1 protocol performs a login; with any
     * other protocol iRet stays false and false is returned. SQLException and JSAuthException
     * propagate unwrapped.
     */
    public boolean checkPasswordLDAP(String stUser, String pword, 
    String[] userAttExt)
    throws SQLException, JSAuthException {
        boolean iRet = false;
        DbConnection jdbcCon = null;

        try {
            jdbcCon = RemoteAppResourceProxy.getInstance().getDbConnection();

            // verify if the user exists or if the user is disabled
            int usrStatus = UserView.isUserAndNotDisabled(jdbcCon, stUser);

            if (usrStatus == 2) {
                // return false if user is disabled
                return false;
            } else {
                boolean bUserExist = true;
                if (usrStatus == 0){
                    bUserExist = false;
                }
                
                if (!bUserExist && 
                ResourceFactory.getInstance().isLdapAllowOnlyLocal()) {
                    // only local users are allowed, return false for LDAP users
                    return false;
                }
                
                LDAPHelper ldapHelp = null;
                String ldapLogDN = ResourceFactory.getInstance().getLdapLoginDN();
                String ldapLogPass = ResourceFactory.getInstance().getLdapPass();
                
                if(ResourceFactory.getInstance().getLdapJsProtocol() == ResourceFactory.LdapJsProtocol.P1) {
                    ldapHelp = new LDAPHelperP1();
                    // processLdapAuth gets three login attempts and the configured login DN and
                    // password. userAttExt must hold at least three entries, read at indexes 0 to
                    // 2, or ArrayIndexOutOfBoundsException is thrown. attSync is read afterwards
                    // for the values copied below.
                    int nLoginTry = 3;
                    LDAPEntrySyncAtt attSync = 
                    new LDAPEntrySyncAtt(userAttExt[0], userAttExt[1], userAttExt[2]);
                    
                    iRet = ldapHelp.processLdapAuth(stUser, pword, ldapLogDN, 
                    ldapLogPass, nLoginTry, attSync);
                    
                    // A local user is created only when LDAP accepted the login and no local row
                    // existed, so an existing user is never recreated.
                    if (iRet && !bUserExist) {
                        // User not exist yet, add to JS DB
                        UserModel user = new UserModel();
                        user.stUsername = stUser;
                        // The local password is a random non-negative number as text. Masking with
                        // Long.MAX_VALUE clears the sign bit, e.g. -5 becomes 9223372036854775803,
                        // so the string never starts with a minus sign.
                        user.stPassword = String.valueOf(new SecureRandom().nextLong() & Long.MAX_VALUE);
                        
                        // Each attribute is copied only when its name is configured and its value
                        // is not blank, so a value of "  " leaves the field unset.
                        if (attSync.getEmailAttName() != null && 
                        attSync.getEmailAttVal() != null && 
                        attSync.getEmailAttVal().trim().length() > 0) {
                            user.stEmail = attSync.getEmailAttVal();
                        }
                        
                        if (attSync.getFirstAttName() != null && 
                        attSync.getFirstAttVal() != null && 
                        attSync.getFirstAttVal().trim().length() > 0) {
                            user.stFirstname = attSync.getFirstAttVal();
                        }
                        
                        if (attSync.getLastAttName() != null && 
                        attSync.getLastAttVal() != null && 
                        attSync.getLastAttVal().trim().length() > 0) {
                            user.stLastname = attSync.getLastAttVal();
                        }
                        
                        // The user is created on the same connection. nRet only gates the audit
                        // log below; it does not gate the alert email or the returned result.
                        int nRet = new UserAction(jdbcCon).createUser(user);
                        
                        // The alert goes out only when an admin address and a non-blank mail
                        // server name are configured. A MessagingException is logged as a warning
                        // and does not fail the login.
                        if (ResourceFactory.getInstance().getLdapAdminEmail() != null &&
                        SystemEmailCache.getInstance().getEmailServerName() != null && 
                        SystemEmailCache.getInstance().getEmailServerName().trim().length() > 0) {
                            try {
                                SystemEmailCache.getInstance().sendMail(
                                    ResourceFactory.getInstance().getLdapAdminEmail(), 
                                    SystemEmailCache.getInstance().getReplyAddress(), 
                                    "JobServer: New LDAP user added: " + stUser, 
                                    "Sent from JobServer when new users are " +
                                    "authenticated and created for first " +
                                    "time. This may require granting " +
                                    "application rights for this " +
                                    "user.\n\nusername: " + stUser);
                            } catch(MessagingException me) {
                                WebLog.getInstance().logWarn("Not able to send LDAP new user " +
                                "alert email" + me);
                            }
                        }

                        if (nRet == 0) {
                            // The thread-local username is set to the new user before logAction.
                            // Code 27 is then logged with the note "LDAP created", the same code
                            // createUser uses.
                            UserThreadLocal.setUsername(stUser);
                            RemoteAppResourceProxy.getInstance().logAction(
                            27, user.stUsername, 
                            "LDAP created");
                        }
                    }
                }
            }
         } finally {
            if (jdbcCon != null) {
                jdbcCon.close();
            }
        }
       // iRet holds the LDAP outcome only, so it stays true even when creating the local user
       // failed.
       return iRet;
    }
    
    /**
     * Deletes the user inside an explicit transaction: auto-commit off, deleteUser, commit, and
     * only then code 28 is logged.
     */
    public void deleteUser(String stUsername) throws ServerTxException {
        DbConnection jdbcCon = null;
        Object serverObj = null;
        
        try {
            jdbcCon = RemoteAppResourceProxy.getInstance().getDbConnection();
            
            jdbcCon.getJdbcConnection().setAutoCommit(false);
            UserAction jAdd = new UserAction(jdbcCon);
            jAdd.deleteUser(stUsername);
            jdbcCon.getJdbcConnection().commit();
            
            RemoteAppResourceProxy.getInstance().logAction(28,
            stUsername, null);
        } catch (SQLException e) {
            throw new ServerTxException(e);
        } finally {
            if (jdbcCon != null) {
                jdbcCon.close();
            }
        }
    }
    
    /**
     * Removes the listed job groups from the user's associations and logs code 31; no explicit
     * transaction is started here.
     */
    public void deleteUserJobGroupAssocation(String stUsername, ArrayList aJobGrps)
    throws ServerTxException {
        DbConnection jdbcCon = null;
        Object serverObj = null;
        
        try {
            jdbcCon = RemoteAppResourceProxy.getInstance().getDbConnection();
            
            UserJobGroupAction userJg = new UserJobGroupAction(jdbcCon);
            userJg.deleteAssocation(stUsername, aJobGrps);
            
            RemoteAppResourceProxy.getInstance().logAction(31, stUsername, null);
        } catch (SQLException e) {
            throw new ServerTxException(e);
        } finally {
            if (jdbcCon != null) {
                jdbcCon.close();
            }
        }
    }
    
    /**
     * Partition counterpart of deleteUserJobGroupAssocation, logged with code 32.
     */
    public void deleteUserPartitionAssocation(String stUsername, ArrayList aPartitions)
    throws ServerTxException {
        DbConnection jdbcCon = null;
        Object serverObj = null;
        
        try {
            jdbcCon = RemoteAppResourceProxy.getInstance().getDbConnection();
            
            UserPartitionAction userPt = new UserPartitionAction(jdbcCon);
            userPt.deleteAssocation(stUsername, aPartitions);
            
            RemoteAppResourceProxy.getInstance().logAction(32, stUsername, null);
        } catch (SQLException e) {
            throw new ServerTxException(e);
        } finally {
            if (jdbcCon != null) {
                jdbcCon.close();
            }
        }
    }
    
    /**
     * Adds the listed job groups to the user's associations and logs code 31, under the
     * connection's own commit mode.
     */
    public void addUserJobGroupAssocation(String stUsername, ArrayList aJobGrps)
    throws ServerTxException {
        DbConnection jdbcCon = null;
        Object serverObj = null;
        
        try {
            jdbcCon = RemoteAppResourceProxy.getInstance().getDbConnection();
            
            UserJobGroupAction userJg = new UserJobGroupAction(jdbcCon);
            userJg.addAssocation(stUsername, aJobGrps);
            
            RemoteAppResourceProxy.getInstance().logAction(31, stUsername, null);
        } catch (SQLException e) {
            throw new ServerTxException(e);
        } finally {
            if (jdbcCon != null) {
                jdbcCon.close();
            }
        }
    }
    
    /**
     * Partition counterpart of addUserJobGroupAssocation, logged with code 32.
     */
    public void addUserPartitionAssocation(String stUsername, ArrayList aPartitions)
    throws ServerTxException {
        DbConnection jdbcCon = null;
        Object serverObj = null;
        
        try {
            jdbcCon = RemoteAppResourceProxy.getInstance().getDbConnection();
            
            UserPartitionAction userPt = new UserPartitionAction(jdbcCon);
            userPt.addAssocation(stUsername, aPartitions);

            RemoteAppResourceProxy.getInstance().logAction(32, stUsername, null);
        } catch (SQLException e) {
            throw new ServerTxException(e);
        } finally {
            if (jdbcCon != null) {
                jdbcCon.close();
            }
        }
    }
    
    /**
     * Builds a UserRightsInfo snapshot: three flags from the user's fields, the region list every
     * time, and the partition and group lists only when the matching all-flag is false. A user
     * with all partitions therefore keeps oParitionList at UserRightsInfo's default. The user must
     * exist, because its fields are read straight from getUser's result.
     */
    public UserRightsInfo getUserRightsInfo(String stUsername) 
    throws SQLException {
        DbConnection jdbcCon = null;
        Object serverObj = null;
        UserRightsInfo usrRegiInfo = new UserRightsInfo();
        
        try {
            jdbcCon = RemoteAppResourceProxy.getInstance().getDbConnection();
            
            UserModel user = UserView.getUser(jdbcCon, stUsername);
            // Any value other than UserModel.ON counts as off, so the user is treated as enabled
            // only when iEnabled equals ON.
            if (user.iEnabled.equals(UserModel.ON)) {
                usrRegiInfo.bIsDisabled = false;
            } else {
                usrRegiInfo.bIsDisabled = true;
            }
            
            if (user.iAllPartitions.equals(UserModel.ON)) {
                usrRegiInfo.bAllPartitions = true;
            } else {
                usrRegiInfo.bAllPartitions = false;
            }
            
            if (user.iAllJobGroups.equals(UserModel.ON)) {
                usrRegiInfo.bAllGroups = true;
            } else {
                usrRegiInfo.bAllGroups = false;
            }
            
            usrRegiInfo.oRegionList = RegionView.getRegions(jdbcCon, stUsername);

            if (!usrRegiInfo.bAllPartitions) {
                // Partition names come from PersWbMaster on the same connection, not from a View
                // class.
                usrRegiInfo.oParitionList = new PersWbMaster().getPartitionUserList(jdbcCon, stUsername);
            }
            
            if (!usrRegiInfo.bAllGroups) {
                usrRegiInfo.oGroupList =
                JobGroupView.getJobGroup(jdbcCon, stUsername);
            }
            return usrRegiInfo;
        } finally {
            if (jdbcCon != null) {
                jdbcCon.close();
            }
        }
    }
    
    /**
     *  To verify if the user (stUsername) have rights to the JobGroup
     * (stGroupUsed)
     *
     *  Returns : boolean - Yes if have rights
     *
     * @param stUsername  The Username
     * @param stGroupUsed The JobGroup
     * @exception ServerTxException includes the ParentException
     */
    public boolean haveRightsToGroup(String stUsername, String stGroupUsed)
    throws ServerTxException {
        // The flag starts as unauthorized, so a null list or no matching name returns false.
        boolean bUnauthorize = true;
        
        List aJobGroups = getAvailableJobGroups(stUsername);
        if (aJobGroups != null) {
            for (Iterator itrJobGroup = aJobGroups.iterator();
                itrJobGroup.hasNext();) {
                JobGroupModel currJobGroup = (JobGroupModel) itrJobGroup.next();
                // The match is exact and case-sensitive on stName. There is no admin shortcut
                // here, so admin passes only when getAvailableJobGroups lists the group.
                if (currJobGroup.stName.equals(stGroupUsed)) {
                    bUnauthorize = false;
                    break;
                }
            }
        }
        return ( ! bUnauthorize );
    }
    
    /**
     *  To verify if the user (stUsername) have rights to the Partition
     * (stRegionUsed)
     *
     * Returns : boolean - Yes if have rights
     *
     * @param stUsername The Username
     * @param stRegionUsed The Partition
     * @exception ServerTxException includes the ParentException
     */
    public boolean haveRightsToPartition(String stUsername, String stRegionUsed)
    throws ServerTxException {
        boolean bUnauthorize = true;
        
        // Partition rights come from DomainProcAccess's read-only list of WbMgrInfo entries, and
        // the partition is accepted when one entry has exactly that name.
        DomainProcAccess dpAccess = new DomainProcAccess();
        List aJobRunners = dpAccess.getDpInfoListRO(stUsername);
        if (aJobRunners != null) {
            for (Iterator itrRcts = aJobRunners.iterator(); itrRcts.hasNext();) {
                WbMgrInfo currRct = (WbMgrInfo) itrRcts.next();
                if (currRct.getName().equals(stRegionUsed)) {
                    bUnauthorize = false;
                    break;
                }
            }
        }
        return ( ! bUnauthorize );
    }
}
