/*
 * setUp builds a directory with a service entry and one person, ada, and starts an SMTP server on
 * a free port that js_systemprops is pointed at. It also writes a copy of the shipped
 * ldap.properties into the test home, carrying the directory's port and an alert address.
 * webLogins runs WebTierLogin in a child JVM, so js.ldapAuth is set only there, and collects its
 * LOGIN lines. The tests compare those lines, the user list and the mail received. tearDown
 * deletes the written file, clears the mail settings and stops both servers.
 */
package dranovel.jobserver.webapp.rights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.mail.internet.MimeMessage;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import dranovel.jobserver.TestContainer;
import dranovel.jobserver.access.UserAccess;
import dranovel.jobserver.core.acl.UserModel;
import dranovel.wgf.base.AuthInstance;

/**
 * LDAP login (js.ldapAuth=true) in a web tier process against an in-memory LDAP server on
 * localhost, configured by the shipped conf/ldap.properties example with the server's port: a
 * user of the directory logs in, is added to the user list with the entry's name and e-mail, and
 * the administrator is told by mail.
 */
public class LdapLoginTest
{
    /**
     * Started in setUp and shut down in tearDown; its listen port is what the copied properties
     * file points at.
     */
    private static InMemoryDirectoryServer _oLdap;
    private static GreenMail _oSmtp;
    private static File _oLdapConf;

    @BeforeClass
    public static void setUp() throws Exception
    {
        TestContainer.access();
        InMemoryDirectoryServerConfig oConfig = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        // Port 0 lets the listener take a free port, read back later through getListenPort.
        oConfig.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", 0));
        _oLdap = new InMemoryDirectoryServer(oConfig);
        _oLdap.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
        _oLdap.add("dn: ou=services,dc=example,dc=com", "objectClass: organizationalUnit", "ou: services");
        _oLdap.add("dn: ou=people,dc=example,dc=com", "objectClass: organizationalUnit", "ou: people");
        // The service entry has its own password. ada carries the mail and name attributes the
        // user list is later checked against.
        _oLdap.add("dn: cn=jobserver,ou=services,dc=example,dc=com", "objectClass: person", "cn: jobserver",
                "sn: service", "userPassword: jobserver");
        _oLdap.add("dn: uid=ada,ou=people,dc=example,dc=com", "objectClass: inetOrgPerson", "uid: ada",
                "cn: Ada Lovelace", "givenName: Ada", "sn: Lovelace", "mail: ada@ldap.test", "userPassword: analytical");
        _oLdap.startListening();

        // Port 0 again: GreenMail binds a free SMTP port, which is then written into iMailPort.
        _oSmtp = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        _oSmtp.start();
        Connection oCon = TestContainer.db();
        // There is no WHERE, so every js_systemprops row gets these values; the reply-to address
        // is the From the first test expects.
        oCon.createStatement().execute("UPDATE js_systemprops SET stMailServer='127.0.0.1', iMailPort="
                + _oSmtp.getSmtp().getPort() + ", stReplyToAlertAddress='jobserver@localhost'");
        oCon.close();

        String stConf = new String(Files.readAllBytes(new File("ejs-home/conf/ldap.properties").toPath()),
                StandardCharsets.UTF_8);
        // The example must hold ldapPort=389 on its own line; otherwise the replace below would
        // leave the port unchanged.
        assertTrue(stConf.contains("ldapPort=389\n"));
        // The appended alert address is the recipient the first test expects.
        stConf = stConf.replace("ldapPort=389\n", "ldapPort=" + _oLdap.getListenPort() + "\n")
                + "ldapUserAdminEmailAlert=useradmin@ops.test\n";
        // Written to conf/ldap.properties under TestContainer.home, where tearDown deletes it
        // again.
        _oLdapConf = new File(TestContainer.home(), "conf/ldap.properties");
        Files.write(_oLdapConf.toPath(), stConf.getBytes(StandardCharsets.UTF_8));
    }

    @AfterClass
    public static void tearDown() throws Exception
    {
        _oLdapConf.delete();
        Connection oCon = TestContainer.db();
        // Mail settings are set back to NULL and -1 in every row.
        oCon.createStatement().execute("UPDATE js_systemprops SET stMailServer=NULL, iMailPort=-1, stReplyToAlertAddress=NULL");
        oCon.close();
        _oSmtp.stop();
        _oLdap.shutDown(true);
    }

    /** Logs in through a web tier process with js.ldapAuth=true; returns its "LOGIN" lines. */
    private static List<String> webLogins(String... stArgs) throws Exception
    {
        // The child gets this JVM's class path and every js.*, EJS_HOME and TOOL_DEBUG_MODE system
        // property, then js.ldapAuth=true, then the name/password pairs as arguments.
        List<String> oCmd = new ArrayList<String>();
        oCmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        oCmd.add("-cp");
        oCmd.add(System.getProperty("java.class.path"));
        for (String stKey : System.getProperties().stringPropertyNames())
            if (stKey.startsWith("js.") || stKey.equals("EJS_HOME") || stKey.equals("TOOL_DEBUG_MODE"))
                oCmd.add("-D" + stKey + "=" + System.getProperty(stKey));
        oCmd.add("-Djs.ldapAuth=true");
        oCmd.add(WebTierLogin.class.getName());
        for (String st : stArgs)
            oCmd.add(st);
        // Error output is merged in, and all of it is read before waitFor. A child still running
        // after 60 seconds fails the test with its whole output as the message.
        Process oWeb = new ProcessBuilder(oCmd).redirectErrorStream(true).start();
        String stOut = new String(oWeb.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(stOut, oWeb.waitFor(60, TimeUnit.SECONDS));
        List<String> oLines = new ArrayList<String>();
        for (String st : stOut.split("\n"))
            if (st.startsWith("LOGIN "))
                oLines.add(st);
        // One LOGIN line is expected per pair: six arguments give three lines.
        assertEquals(stOut, stArgs.length / 2, oLines.size());
        return oLines;
    }

    @Test
    public void directoryUserLogsInAndJoinsTheUserList() throws Exception
    {
        // Both logins succeed; the single mail checked below shows that only the first one sent an
        // alert.
        assertEquals("[LOGIN ada 200, LOGIN ada 200]", webLogins("ada", "analytical", "ada", "analytical").toString());

        EchoDriver oAdmin = new EchoDriver(EchoDriver.servlet(new RightsServlet()));
        assertEquals("200", oAdmin.request("admin", "admin"));
        // select throws an AssertionError unless the LDAP login put ada into the user list.
        EchoDriver.select(oAdmin.window(), "ada");
        UserModel oAda = new UserAccess().getUser("ada");
        // The three fields are joined, so a mismatch shows all of them at once.
        assertEquals("ada@ldap.test Ada Lovelace", oAda.stEmail + " " + oAda.stFirstname + " " + oAda.stLastname);

        // the administrator is told once, at the first login
        MimeMessage[] oMails = _oSmtp.getReceivedMessages();
        assertEquals(1, oMails.length);
        assertEquals("useradmin@ops.test", oMails[0].getAllRecipients()[0].toString());
        assertEquals("jobserver@localhost", oMails[0].getFrom()[0].toString());
        assertEquals("JobServer: New LDAP user added: ada", oMails[0].getSubject());
    }

    @Test
    public void wrongPasswordAndUnknownNameAreRefusedWhileAdminStaysLocal() throws Exception
    {
        // A wrong password and an unknown name get the same refusal message, while admin still
        // logs in with LDAP on.
        String stRefused = "401 " + AuthInstance.LOGIN_REFUSED_MSG;
        assertEquals("[LOGIN ada " + stRefused + ", LOGIN nobody " + stRefused + ", LOGIN admin 200]",
                webLogins("ada", "wrong", "nobody", "analytical", "admin", "admin").toString());
        // A refused unknown name is not added to the user list.
        assertFalse(new UserAccess().getAllUsers().contains("nobody"));
    }
}
