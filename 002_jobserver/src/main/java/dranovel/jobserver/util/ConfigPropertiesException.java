package dranovel.jobserver.util;

/**
 * A setting of the process (a js.* property, product-config.properties, ldap.properties) is
 * missing or not valid, or the installation and the database are not in sync. Stops the startup of
 * the process that loads it.
 */
public class ConfigPropertiesException extends Exception
{
    private static final long serialVersionUID = 1L;

    public ConfigPropertiesException(String stMsg)
    {
        super(stMsg);
    }

    public ConfigPropertiesException(String stMsg, Throwable oCause)
    {
        super(stMsg, oCause);
    }
}
