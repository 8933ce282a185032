/*
 * Opens connections to the LDAP server configured in ResourceFactory in plain, SSL, StartTLS and
 * StartTLS-with-SASL forms, for subclasses that do the actual login in processLdapAuth. Every
 * factory method goes through setupLDAPConnection for host and port. The secure ones first install
 * a JSSE or SASL security provider and set javax.net.ssl system properties once per process,
 * guarded by static flags. The TLS forms connect on the plain port and then upgrade the same
 * connection with startTLS, disconnecting if the upgrade fails.
 */
package dranovel.jobserver.access;

import com.novell.ldap.LDAPConnection;
import com.novell.ldap.LDAPException;
import com.novell.ldap.LDAPJSSESecureSocketFactory;
import com.novell.ldap.LDAPJSSEStartTLSFactory;
import com.novell.sasl.client.SaslProvider;
import com.sun.net.ssl.internal.ssl.Provider;

import java.security.Security;

import dranovel.jobserver.util.ResourceFactory;

public abstract class LDAPHelper {

    /**
     * Marker for the password attribute setting: given in place of a real attribute name, it makes
     * the subclass check the password by binding as the user instead of by an LDAP compare.
     */
    protected static final String BIND_FOR_PASSWORD = "@user-bind@";

    /**
     * Shared by all instances and set to true only after the provider and store properties were
     * installed without error, so a failed load is tried again on the next call.
     */
    private static boolean bSecureSslProviderLoaded = false;
    private static boolean bSecureSaslProviderLoaded = false;
    /**
     * Socket timeout applied to every connection, either through the constructor or through
     * setSocketTimeOut.
     */
    private static int LDAPSocketTimeout = 2000;

    public LDAPHelper() {
    }

    public abstract boolean processLdapAuth(String uid, String pwd, String ldapServiceUser, String ldapServicePassword, int ldapVersion, LDAPEntrySyncAtt ldapAtts) throws JSAuthException;

    public abstract void postLdapProcess();

    public LDAPConnection getLdapConnection() throws LDAPException {
        LDAPConnection ldc = new LDAPConnection(LDAPSocketTimeout);
        setupLDAPConnection(ldc);
        return ldc;
    }

    public LDAPConnection getSslLdapConnection() throws JSAuthException, LDAPException {
        loadSslProvider(); // one time setup
        LDAPJSSESecureSocketFactory ssf = new LDAPJSSESecureSocketFactory();
        LDAPConnection ldc = new LDAPConnection(ssf);
        ldc.setSocketTimeOut(LDAPSocketTimeout);
        setupLDAPConnection(ldc);
        return ldc;
    }

    /**
     * Connects on the plain port (389 unless a port is configured) and upgrades to TLS before
     * returning, so any bind made afterwards is encrypted.
     */
    public LDAPConnection getTlsLdapConnection() throws JSAuthException, LDAPException {
        loadSslProvider(); // one time setup
        LDAPJSSEStartTLSFactory ssf = new LDAPJSSEStartTLSFactory();
        LDAPConnection ldc = new LDAPConnection(ssf);
        ldc.setSocketTimeOut(LDAPSocketTimeout);
        setupLDAPConnection(ldc);
        startTLSOrDisconnect(ldc);
        return ldc;
    }

    /**
     * Follows the same connect-and-upgrade order as getTlsLdapConnection but loads the SASL
     * provider and client keystore properties, so a SASL EXTERNAL bind can present the client
     * certificate.
     */
    public LDAPConnection getSaslLdapConnection() throws JSAuthException, LDAPException {
        loadSaslProvider(); // one time setup
        LDAPJSSEStartTLSFactory ssf = new LDAPJSSEStartTLSFactory();
        LDAPConnection ldc = new LDAPConnection(ssf);
        ldc.setSocketTimeOut(LDAPSocketTimeout);
        setupLDAPConnection(ldc);
        startTLSOrDisconnect(ldc);
        return ldc;
    }

    /**
     * Port rule: 389 by default (TLS and client-certificate mode start TLS on it), 636 for SSL. A
     * configured port other than -1 overrides both, so TLS with port 1389 connects to 1389.
     */
    private void setupLDAPConnection(LDAPConnection ldc) throws LDAPException {
        int ourPort = 389;

        if (ResourceFactory.getInstance().getLdapSecurity() == ResourceFactory.LdapSecurity.SECURE_SSL) {
            ourPort = 636;
        }

        // custom server port
        if (ResourceFactory.getInstance().getLdapPort() != -1) {
            ourPort = ResourceFactory.getInstance().getLdapPort();
        }

        ldc.connect(ResourceFactory.getInstance().getLdapServer(), ourPort);
    }

    /**
     * When startTLS fails, closes the connection so no half-open socket is handed back, ignores
     * any disconnect error and rethrows the original startTLS exception.
     */
    private void startTLSOrDisconnect(LDAPConnection ldc) throws LDAPException {
        try {
            ldc.startTLS();
        } catch (LDAPException ex) {
            try {
                ldc.disconnect();
            } catch (LDAPException ignored) {
            }
            throw ex;
        }
    }

    private void initSaslClientKeyStoreProps() {

        // client keystore data
        String ldapKeyStore = ResourceFactory.getInstance().getLdapKeyStore();
        String ldapKeyPass = ResourceFactory.getInstance().getLdapKeyPass();
        String ldapKeyType = ResourceFactory.getInstance().getLdapKeyType();

        // These properties are JVM-wide and affect every later JSSE socket. System.setProperty
        // throws NullPointerException on a null value, and loadSaslProvider turns that into a
        // JSAuthException.
        System.setProperty("javax.net.ssl.keyStore", ldapKeyStore);
        System.setProperty("javax.net.ssl.keyStorePassword", ldapKeyPass);
        System.setProperty("javax.net.ssl.keyStoreType", ldapKeyType);
    }

    private void initLDAPCertStoreProps() {
        String ldapTrustStore = ResourceFactory.getInstance().getLdapTrustStore();
        String ldapTrustPass = ResourceFactory.getInstance().getLdapTrustPass();

        // Unlike the keystore settings, a null trust store or password is skipped, which leaves
        // any existing JVM setting in place.
        if (ldapTrustStore != null) {
            System.setProperty("javax.net.ssl.trustStore", ldapTrustStore);
        }

        if (ldapTrustPass != null) {
            System.setProperty("javax.net.ssl.trustStorePassword", ldapTrustPass);
        }
    }

    private void loadSslProvider() throws JSAuthException {

        if (bSecureSslProviderLoaded == true) {
            return;
        }

        try {
            // The flag below is set only if adding the provider and setting the store properties
            // both succeed.
            Security.addProvider(new Provider());
            initLDAPCertStoreProps();
            bSecureSslProviderLoaded = true;
        } catch (Exception ex) {
            throw new JSAuthException("Error loading security provider", ex);
        }
    }

    private void loadSaslProvider() throws JSAuthException {

        if (bSecureSaslProviderLoaded == true) {
            return;
        }

        try {
            Security.addProvider(new SaslProvider());
            initLDAPCertStoreProps();
            initSaslClientKeyStoreProps();
            bSecureSaslProviderLoaded = true;
        } catch (Exception ex) {
            throw new JSAuthException("Error loading security provider", ex);
        }
    }
}
