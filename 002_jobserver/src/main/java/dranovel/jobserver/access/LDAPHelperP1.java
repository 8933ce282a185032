/*
 * Checks a user's LDAP login using settings from the ResourceFactory singleton. processLdapAuth
 * builds the search filter from the configured filter and the escaped uid, then picks one of four
 * connect-and-bind routes by the configured security mode. Each route opens its connection through
 * LDAPHelper, binds as the service user (or by SASL EXTERNAL for client certificates), hands the
 * connection to findDN and disconnects in every case. findDN finds the user's entry, tests the
 * password by binding as that entry's DN or by comparing an attribute, and on success copies
 * email, first and last name values into the caller's LDAPEntrySyncAtt, which serves as the
 * output.
 */
package dranovel.jobserver.access;

import com.novell.ldap.LDAPAttribute;
import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPEntry;
import com.novell.ldap.LDAPException;
import com.novell.ldap.LDAPSearchResults;

import java.io.UnsupportedEncodingException;

import dranovel.jobserver.util.ResourceFactory;
import dranovel.wgf.base.WebLog;

public class LDAPHelperP1 extends LDAPHelper {

	@Override
    public boolean processLdapAuth(String uid, String pwd, String ldapServiceUser, String ldapServicePassword, int ldapVersion, LDAPEntrySyncAtt ldapAtts) throws JSAuthException {

        // Stays false when the security mode matches none of the four branches below, so an
        // unrecognised mode denies the login.
        boolean bValidAuth = false;

        // determine if we do search or direct DN processing
        String ldapUserDn = null;

        String ldapUserPasswordAttribute = null;
        // bUseSearch true together with the null password attribute above sends findDN down the
        // search route, where the password is tested by binding as the entry found.
        boolean bUseSearch = true;

        ResourceFactory.getInstance().getLdapDefaultDomain();

        // determine if we use compare or simple bind
        String ldapSearchBase = ResourceFactory.getInstance().getLdapSearchBase();
        String ldapSearchFilter = ResourceFactory.getInstance().getLdapSearchFilter();

        // Null when no sync attribute names were given. It is passed to the search as the list of
        // attributes to return.
        String[] ar_attNames = ldapAtts.getAttNames();

        // A search base is required and, when present, so is a filter. Either one missing ends the
        // login with JSAuthException before any connection is opened.
        if (ldapSearchBase != null) {
            if (ldapSearchFilter == null) {
                throw new JSAuthException("LDAP: No search filter is defined");
            }

            // substitute username in filter
            ldapSearchFilter = ldapSearchFilter.replace("%v", escapeFilterValue(uid));

            if (ResourceFactory.getInstance().isLdapVerboseMode() == true) {
                WebLog.getInstance().logMsg("LDAP: Parsed SearchFilter: " + ldapSearchFilter);
            }
        } else {
            throw new JSAuthException("LDAP: SearchBase not set");
        }

        // Reads the security mode again for each test. CLIENT_CERT is the only route that does not
        // use the service user and password.
        if (ResourceFactory.getInstance().getLdapSecurity() == ResourceFactory.LdapSecurity.BASIC) {
            bValidAuth = simpleBind(ldapServiceUser, ldapServicePassword, ldapVersion, ldapUserDn, pwd, bUseSearch, ar_attNames, ldapSearchBase, ldapSearchFilter, ldapUserPasswordAttribute, uid, ldapAtts);
        } else if (ResourceFactory.getInstance().getLdapSecurity() == ResourceFactory.LdapSecurity.SECURE_SSL) {
            bValidAuth = secureSslBind(ldapServiceUser, ldapServicePassword, ldapVersion, ldapUserDn, pwd, bUseSearch, ar_attNames, ldapSearchBase, ldapSearchFilter, ldapUserPasswordAttribute, uid, ldapAtts);
        } else if (ResourceFactory.getInstance().getLdapSecurity() == ResourceFactory.LdapSecurity.SECURE_TLS) {
            bValidAuth = secureTlsBind(ldapServiceUser, ldapServicePassword, ldapVersion, ldapUserDn, pwd, bUseSearch, ar_attNames, ldapSearchBase, ldapSearchFilter, ldapUserPasswordAttribute, uid, ldapAtts);
        } else if (ResourceFactory.getInstance().getLdapSecurity() == ResourceFactory.LdapSecurity.CLIENT_CERT) {
            bValidAuth = secureClientCertBind(ldapUserDn, pwd, bUseSearch, ar_attNames, ldapSearchBase, ldapSearchFilter, ldapUserPasswordAttribute, uid, ldapAtts);
        }

        return bValidAuth;
    }

    // escapes the RFC 4515 filter special characters in an assertion value
    private static String escapeFilterValue(String value) {
        if (value == null) {
            return null;
        }
        // Works one char at a time, so a backslash added by a replacement is never escaped again.
        // For example, (a) becomes \28a\29 and a\b becomes a\5cb.
        StringBuilder sb = new StringBuilder();
        for (char c : value.toCharArray()) {
            switch (c) {
                case '\\':
                    sb.append("\\5c");
                    break;
                case '*':
                    sb.append("\\2a");
                    break;
                case '(':
                    sb.append("\\28");
                    break;
                case ')':
                    sb.append("\\29");
                    break;
                case '\0':
                    sb.append("\\00");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }

    private boolean simpleBind(String ldapServiceUser, String ldapServicePassword, int ldapVersion, String ldapUserDn, String pwd, boolean bUseSearch, String[] ar_attNames, String ldapSearchBase, String ldapSearchFilter, String ldapUserPasswordAttribute, String uid, LDAPEntrySyncAtt ldapAtts) throws JSAuthException {

        int matchFound = 0;
        LDAPConnection ldc = null;
        boolean bValidAuth = false;

        try {
            ldc = this.getLdapConnection();

            // The service bind happens only when both name and password are set. Otherwise findDN
            // searches on a connection that has not been bound first.
            if ((ldapServiceUser != null) & (ldapServicePassword != null)) {
                ldc.bind(ldapVersion, ldapServiceUser, ldapServicePassword.getBytes("UTF8"));

                // A bind that returns without an LDAPException but leaves the connection unbound
                // still counts as a failure.
                if (ldc.isBound() == false) {
                    throw new JSAuthException("LDAP: Service user account bind failed");
                }

                if (ResourceFactory.getInstance().isLdapVerboseMode() == true) {
                    WebLog.getInstance().logMsg("LDAP: Bind to LDAP server succeeded");
                }
            }

            bValidAuth = this.findDN(ldc, ldapUserDn, pwd, bUseSearch, ar_attNames, ldapSearchBase, ldapSearchFilter, ldapUserPasswordAttribute, uid, ldapAtts);

            // disconnect
            ldc.disconnect();
            // Clearing ldc after a normal disconnect keeps the finally block from disconnecting
            // twice, so that block acts only when an exception skipped this point.
            ldc = null;
        } catch (LDAPException ex) {
            // Any LDAPException from connecting, the service bind or the search becomes a
            // JSAuthException with the server's message. A rejected user password does not reach
            // here, because findDN catches it and returns false.
            throw new JSAuthException("LDAP Error Code: " + ex.getLDAPErrorMessage(), ex);
        } catch (UnsupportedEncodingException ex) {
            throw new JSAuthException(ex);
        } finally {

            if (ldc != null) {
                try {
                    ldc.disconnect();
                } catch (LDAPException ex) {
                    WebLog.getInstance().logWarn("Problem disconnecting: LDAP Error Code: " + ex.getLDAPErrorMessage(), ex);
                }
            }
        }

        return bValidAuth;
    }

    /**
    * Secure LDAP over SSL (bind through ssl keys)
    *
    * @param ldapServiceUser String
    * @param ldapServicePassword String
    * @param ldapVersion int
    * @param ldapUserDn String
    * @param pwd String
    * @param bUseSearch boolean
    * @param ar_attNames String[]
    * @param ldapSearchBase String
    * @param ldapSearchFilter String
    * @param ldapUserPasswordAttribute String
    * @param uid String
    * @param ldapAtts LDAPEntrySyncAtt
    * @throws JSAuthException
    * @return boolean
    */
    private boolean secureSslBind(String ldapServiceUser, String ldapServicePassword, int ldapVersion, String ldapUserDn, String pwd, boolean bUseSearch, String[] ar_attNames, String ldapSearchBase, String ldapSearchFilter, String ldapUserPasswordAttribute, String uid, LDAPEntrySyncAtt ldapAtts) throws JSAuthException {
        int matchFound = 0;
        LDAPConnection ldc = null;
        boolean bValidAuth = false;

        try {
            ldc = this.getSslLdapConnection();
            // Unlike simpleBind, the service bind here is unconditional, so SSL mode needs both
            // service user and password configured.
            ldc.bind(ldapVersion, ldapServiceUser, ldapServicePassword.getBytes("UTF8"));

            if (ldc.isBound() == false) {
                throw new JSAuthException("LDAP: Service user account bind failed");
            }

            if (ResourceFactory.getInstance().isLdapVerboseMode() == true) {
                WebLog.getInstance().logMsg("LDAP: Bind to LDAP server succeeded");
            }

            bValidAuth = findDN(ldc, ldapUserDn, pwd, bUseSearch, ar_attNames, ldapSearchBase, ldapSearchFilter, ldapUserPasswordAttribute, uid, ldapAtts);

            // disconnect
            ldc.disconnect();
            ldc = null;
        } catch (LDAPException ex) {
            throw new JSAuthException("LDAP Error Code: " + ex.getLDAPErrorMessage(), ex);
        } catch (UnsupportedEncodingException ex) {
            throw new JSAuthException(ex);
        } finally {

            if (ldc != null) {
                try {
                    ldc.disconnect();
                } catch (LDAPException ex) {
                    WebLog.getInstance().logWarn("Problem disconnecting: LDAP Error Code: " + ex.getLDAPErrorMessage(), ex);
                }
            }
        }

        return bValidAuth;
    }

    /**
    * Secure LDAP over TLS (bind through ssl keys)
    *
    * @param ldapServiceUser String
    * @param ldapServicePassword String
    * @param ldapVersion int
    * @param ldapUserDn String
    * @param pwd String
    * @param bUseSearch boolean
    * @param ar_attNames String[]
    * @param ldapSearchBase String
    * @param ldapSearchFilter String
    * @param ldapUserPasswordAttribute String
    * @param uid String
    * @param ldapAtts LDAPEntrySyncAtt
    * @throws JSAuthException
    * @return boolean
    */
    private boolean secureTlsBind(String ldapServiceUser, String ldapServicePassword, int ldapVersion, String ldapUserDn, String pwd, boolean bUseSearch, String[] ar_attNames, String ldapSearchBase, String ldapSearchFilter, String ldapUserPasswordAttribute, String uid, LDAPEntrySyncAtt ldapAtts) throws JSAuthException {
        int matchFound = 0;
        LDAPConnection ldc = null;
        boolean bValidAuth = false;

        try {
            ldc = this.getTlsLdapConnection();
            // This bind already travels over the connection that getTlsLdapConnection upgraded
            // with startTLS.
            ldc.bind(ldapVersion, ldapServiceUser, ldapServicePassword.getBytes("UTF8"));

            if (ldc.isBound() == false) {
                throw new JSAuthException("LDAP: Service user account bind failed");
            }

            if (ResourceFactory.getInstance().isLdapVerboseMode() == true) {
                WebLog.getInstance().logMsg("LDAP: Bind to LDAP server succeeded");
            }

            bValidAuth = this.findDN(ldc, ldapUserDn, pwd, bUseSearch, ar_attNames, ldapSearchBase, ldapSearchFilter, ldapUserPasswordAttribute, uid, ldapAtts);

            // disconnect
            ldc.disconnect();
            ldc = null;
        } catch (LDAPException ex) {
            throw new JSAuthException("LDAP Error Code: " + ex.getLDAPErrorMessage(), ex);
        } catch (UnsupportedEncodingException ex) {
            throw new JSAuthException(ex);
        } finally {

            if (ldc != null) {
                try {
                    ldc.disconnect();
                } catch (LDAPException ex) {
                    WebLog.getInstance().logWarn("Problem disconnecting: LDAP Error Code: " + ex.getLDAPErrorMessage(), ex);
                }
            }
        }

        return bValidAuth;
    }

    /**
    * Secure LDAP (bind through client X.509 Certificate) using EXTERNAL SASL mechanism
    *
    * @param ldapUserDn String
    * @param pwd String
    * @param bUseSearch boolean
    * @param ar_attNames String[]
    * @param ldapSearchBase String
    * @param ldapSearchFilter String
    * @param ldapUserPasswordAttribute String
    * @param uid String
    * @param ldapAtts LDAPEntrySyncAtt
    * @throws JSAuthException
    * @return boolean
    */
    private boolean secureClientCertBind(String ldapUserDn, String pwd, boolean bUseSearch, String[] ar_attNames, String ldapSearchBase, String ldapSearchFilter, String ldapUserPasswordAttribute, String uid, LDAPEntrySyncAtt ldapAtts) throws JSAuthException {
        int matchFound = 0;
        LDAPConnection ldc = null;
        boolean bValidAuth = false;

        try {
            ldc = this.getSaslLdapConnection();
            // EXTERNAL makes the server take the identity from the client certificate sent in the
            // TLS handshake, which is why no DN or password is passed.
            String[] mechanisms = {"EXTERNAL"};

            ldc.bind((String) null, (String) null, mechanisms, null, null);

            // Even without credentials, the connection must end up bound, or the login fails with
            // JSAuthException.
            if (ldc.isBound() == false) {
                throw new JSAuthException("LDAP: Service user account bind failed");
            }

            if (ResourceFactory.getInstance().isLdapVerboseMode() == true) {
                WebLog.getInstance().logMsg("LDAP: Bind to LDAP server succeeded");
            }

            bValidAuth = this.findDN(ldc, ldapUserDn, pwd, bUseSearch, ar_attNames, ldapSearchBase, ldapSearchFilter, ldapUserPasswordAttribute, uid, ldapAtts);

            // Only this route logs the final authentication result in verbose mode.
            if (ResourceFactory.getInstance().isLdapVerboseMode() == true) {
                WebLog.getInstance().logMsg("LDAP: User authentication status: " + bValidAuth);
            }

            // disconnect
            ldc.disconnect();
            ldc = null;
        } catch (LDAPException ex) {
            throw new JSAuthException("LDAP Error Code: " + ex.getLDAPErrorMessage(), ex);
        } catch (UnsupportedEncodingException ex) {
            throw new JSAuthException(ex);
        } finally {

            if (ldc != null) {
                try {
                    ldc.disconnect();
                } catch (LDAPException ex) {
                    WebLog.getInstance().logWarn("Problem disconnecting: LDAP Error Code: " + ex.getLDAPErrorMessage(), ex);
                }
            }
        }

        return bValidAuth;
    }

    /**
     * Returns false when the password is empty, no entry matches or the server rejects the
     * password. Errors from the search, a compare or a read propagate as LDAPException for the
     * caller to wrap.
     */
    private boolean findDN(LDAPConnection ldc, String ldapUserDn, String pwd, boolean bUseSearch, String[] ar_attNames, String ldapSearchBase, String ldapSearchFilter, String ldapUserPasswordAttribute, String uid, LDAPEntrySyncAtt ldapAtts) throws LDAPException, UnsupportedEncodingException, JSAuthException {
        boolean bValidAuth = false;

        // an empty password would turn the user bind into an anonymous bind
        if (pwd != null && pwd.isEmpty()) {
            return false;
        }

        // Direct route: ldapUserDn is taken as the entry's DN exactly as given, with no lookup.
        if (bUseSearch == false) {
            if (ResourceFactory.getInstance().isLdapVerboseMode() == true) {
                WebLog.getInstance().logMsg("LDAP: DN non search start");
            }

            // A real attribute name selects a server-side compare of pwd against that attribute;
            // null or BIND_FOR_PASSWORD selects a bind as the user instead.
            if ((ldapUserPasswordAttribute != null) && (ldapUserPasswordAttribute.equals(BIND_FOR_PASSWORD) == false)) {

                // simple compare via direct users
                if (ResourceFactory.getInstance().isLdapVerboseMode() == true) {
                    WebLog.getInstance().logMsg("LDAP: Direct DN compare: " + ldapUserDn);
                }

                // compare is true only when the entry at ldapUserDn holds a value equal to pwd in
                // that attribute, so the stored value is never sent back.
                bValidAuth = ldc.compare(ldapUserDn, new LDAPAttribute(ldapUserPasswordAttribute, pwd));

                if (bValidAuth == true) {

                    if (ResourceFactory.getInstance().isLdapVerboseMode() == true) {
                        WebLog.getInstance().logMsg("LDAP: Direct DN compare match found");
                    }
                } else {

                    if (ResourceFactory.getInstance().isLdapVerboseMode() == true) {
                        WebLog.getInstance().logMsg("LDAP: Direct DN compare NO match");
                    }
                }
            } else {
                // bind (PER USER! NEVER AS SERVICE USER!
                try {
                    if (ResourceFactory.getInstance().isLdapVerboseMode() == true) {
                        WebLog.getInstance().logMsg("LDAP: Direct DN: " + ldapUserDn);
                    }

                    // A wrong password surfaces as an LDAPException from this bind. It is logged
                    // with its result code and mapped to false instead of being rethrown.
                    ldc.bind(LDAPConnection.LDAP_V3, ldapUserDn, pwd.getBytes("UTF8"));

                    bValidAuth = true;

                    if (ResourceFactory.getInstance().isLdapVerboseMode() == true) {
                        WebLog.getInstance().logMsg("LDAP: Direct DN search match found");
                    }
                } catch (LDAPException ex) {
                    WebLog.getInstance().logMsg("Auth for LDAP failed (no DN search): " + "Username:" + uid + ", LDAP Error Code: " + ex.getResultCode());
                    bValidAuth = false;
                }
            }

            if ((bValidAuth == true)) {
                LDAPEntry le = ldc.read(ldapUserDn);

                if (le != null) {
                }
            }
        } else {
            //
            // We must do a search with the supplied filter
            //

            if (ResourceFactory.getInstance().isLdapVerboseMode() == true) {
                WebLog.getInstance().logMsg("LDAP: DN search start");
            }

            // Scope defaults to the whole subtree including the base entry. BASE and ONE narrow
            // it, and SUBTREE maps to the subordinate-subtree scope, which leaves out the base
            // entry itself.
            int ldapScope = LDAPConnection.SCOPE_SUB;

            if (ResourceFactory.getInstance().getLdapUserSearchScope() == ResourceFactory.LdapUserSearchScope.BASE) {
                ldapScope = LDAPConnection.SCOPE_BASE;
            } else if (ResourceFactory.getInstance().getLdapUserSearchScope() == ResourceFactory.LdapUserSearchScope.ONE) {
                ldapScope = LDAPConnection.SCOPE_ONE;
            } else if (ResourceFactory.getInstance().getLdapUserSearchScope() == ResourceFactory.LdapUserSearchScope.SUBTREE) {
                ldapScope = LDAPConnection.SCOPE_SUBORDINATESUBTREE;
            }

            // Requests the sync attribute names held by the LDAPEntrySyncAtt, so the entry used
            // later for email and names carries those attributes. The final false asks for values,
            // not just attribute types.
            LDAPSearchResults ldapSearchResults = ldc.search(ldapSearchBase, ldapScope, ldapSearchFilter,
                                                             ar_attNames, // return
                                                             // specified
                                                             // attributes
                                                             false);

            LDAPEntry entry = null;

            // With no hit, bValidAuth stays false and the attribute copy below is skipped. With
            // hits, only the first entry is taken and any further matches are ignored.
            if (ldapSearchResults.hasMore() == false) {

                if (ResourceFactory.getInstance().isLdapVerboseMode() == true) {
                    WebLog.getInstance().logMsg("LDAP: DN search - no matching search results found");
                }
            } else {

                // MATCH
                entry = ldapSearchResults.next();

                //
                // Now that the search has found the entry, we can now
                // authenticate
                //
                if ((ldapUserPasswordAttribute != null) && (ldapUserPasswordAttribute.equals(BIND_FOR_PASSWORD) == false)) {

                    if (ResourceFactory.getInstance().isLdapVerboseMode() == true) {
                        WebLog.getInstance().logMsg("LDAP: Entry dump: " + entry.toString());
                    }

                    LDAPAttribute ldapUserPasswordAttributeObj = new LDAPAttribute(ldapUserPasswordAttribute, pwd);

                    // The compare runs on the server against the found entry's DN rather than the
                    // uid, because the filter may match on a different attribute than the DN is
                    // built from.
                    bValidAuth = ldc.compare(entry.getDN(), ldapUserPasswordAttributeObj);

                    if (bValidAuth == true) {

                        if (ResourceFactory.getInstance().isLdapVerboseMode() == true) {
                            WebLog.getInstance().logMsg("LDAP: DN search compare match");
                        }

                        bValidAuth = true;
                    } else {

                        if (ResourceFactory.getInstance().isLdapVerboseMode() == true) {
                            WebLog.getInstance().logMsg("LDAP: DN search compare NO match");
                        }
                    }
                } else {
                    // bind (PER USER IMPERSONATION! NEVER AS SERVICE USER!
                    try {
                        // this should test password against entity from system
                        // search
                        ldc.bind(LDAPConnection.LDAP_V3, entry.getDN(), pwd.getBytes("UTF8"));
                        // Reaching here means the server accepted the entry's DN with pwd. From
                        // this point the connection is bound as that user, not as the service
                        // account.
                        bValidAuth = true;

                        if (ResourceFactory.getInstance().isLdapVerboseMode() == true) {
                            WebLog.getInstance().logMsg("LDAP: DN search match");
                        }

                        bValidAuth = true;
                    } catch (LDAPException ex) {
                        // A rejected user bind is logged with the filter, the uid and the result
                        // code, and yields false instead of an exception.
                        WebLog.getInstance().logMsg("Auth for " + ldapSearchFilter + " LDAP user authentication bind (via DN search): " + "Username:" + uid + ", LDAP Code: " + ex.getResultCode());
                        bValidAuth = false;
                    }
                }
            }

            //
            // Load additional attributes when authentication successful
            //
            if (bValidAuth == true) {

                if (ResourceFactory.getInstance().isLdapVerboseMode() == true) {
                    WebLog.getInstance().logMsg("LDAP: Entry dump: " + entry.toString());
                }

                // entry is non-null here because bValidAuth turns true only after a search hit.
                // The values come from that search result, so no further read is made under the
                // user's bind.
                LDAPAttribute le = null;

                // EMAIL ATTRIBUTE
                if (ldapAtts.getEmailAttName() != null) {
                    // Each of the three values is copied only when its name was configured and the
                    // entry has that attribute. A missing attribute leaves whatever value ldapAtts
                    // already held unchanged.
                    le = entry.getAttribute(ldapAtts.getEmailAttName());

                    if (le != null) {
                        String emailVal = le.getStringValue();
                        ldapAtts.setEmailAttVal(emailVal);
                    } else {

                        if (ResourceFactory.getInstance().isLdapVerboseMode() == true) {
                            WebLog.getInstance().logMsg("LDAP: email att not found: " + ldapAtts.getEmailAttName());
                        }
                    }
                }

                // FIRSTNAME ATTRIBUTE
                if (ldapAtts.getFirstAttName() != null) {
                    le = entry.getAttribute(ldapAtts.getFirstAttName());

                    if (le != null) {
                        String firstVal = le.getStringValue();
                        ldapAtts.setFirstAttVal(firstVal);
                    } else {

                        if (ResourceFactory.getInstance().isLdapVerboseMode() == true) {
                            WebLog.getInstance().logMsg("LDAP: firstname att not found: " + ldapAtts.getFirstAttName());
                        }
                    }
                }

                // LASTNAME ATTRIBUTE
                if (ldapAtts.getLastAttName() != null) {
                    le = entry.getAttribute(ldapAtts.getLastAttName());

                    if (le != null) {
                        String lastVal = le.getStringValue();
                        ldapAtts.setLastAttVal(lastVal);
                    } else {

                        if (ResourceFactory.getInstance().isLdapVerboseMode() == true) {
                            WebLog.getInstance().logMsg("LDAP: lastname att not found: " + ldapAtts.getLastAttName());
                        }
                    }
                }
            }
        }

        return bValidAuth;
    }

    /**
     * Does nothing: each bind route already disconnects its own connection before returning or in
     * its finally block.
     */
    @Override
    public void postLdapProcess() {
    }
}
