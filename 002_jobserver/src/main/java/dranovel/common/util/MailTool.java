package dranovel.common.util;

import java.util.Date;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public final class MailTool
{
    /** Security types of the SMTP connection, as stored in the system properties. */
    public static final int SECURITY_NONE = 1;
    public static final int SECURITY_SSL = 2;
    public static final int SECURITY_TLS = 3;

    private MailTool()
    {
    }

    /**
     * An SMTP session. A port of -1 means the default port of the security type (465 for SSL,
     * 25 otherwise); a null authenticator means the server takes mail without a login.
     */
    public static Session createSession(String stHost, Authenticator oAuth, int iPort, int iSecurityType)
    {
        Properties oProps = new Properties();
        boolean bSsl = iSecurityType == SECURITY_SSL;
        String stProto = bSsl ? "smtps" : "smtp";
        oProps.setProperty("mail.transport.protocol", stProto);
        oProps.setProperty("mail." + stProto + ".host", stHost == null ? "localhost" : stHost);
        oProps.setProperty("mail." + stProto + ".port", String.valueOf(iPort == -1 ? (bSsl ? 465 : 25) : iPort));
        oProps.setProperty("mail." + stProto + ".auth", String.valueOf(oAuth != null));
        if (iSecurityType == SECURITY_TLS)
        {
            oProps.setProperty("mail.smtp.starttls.enable", "true");
            oProps.setProperty("mail.smtp.starttls.required", "true");
        }
        return Session.getInstance(oProps, oAuth);
    }

    /**
     * Sends a plain text mail. stTo may list several addresses separated by commas; a null or
     * empty stFrom leaves the sender to the session's default.
     */
    public static void sendEmailRaw2(Session oSession, String stTo, String stFrom, String stSubject, String stBody)
            throws MessagingException
    {
        MimeMessage oMsg = new MimeMessage(oSession);
        if (stFrom != null && stFrom.trim().length() > 0)
            oMsg.setFrom(new InternetAddress(stFrom.trim()));
        oMsg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(stTo));
        oMsg.setSubject(stSubject);
        oMsg.setText(stBody);
        oMsg.setSentDate(new Date());
        Transport.send(oMsg);
    }
}
