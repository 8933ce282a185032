package dranovel.jobserver.util;

import dranovel.wgf.base.WebLog;

/**
 * Checks once, beside the web server's start, that the licence key the web tier runs under is
 * signed (its signature must match the key's fields) and logs the licensed product and licence
 * type the web pages show; an unsigned or missing key is logged as a warning, and the web tier
 * then runs as an install without a valid licence.
 */
public class CheckRuksawWebTypeThread extends Thread
{
    public CheckRuksawWebTypeThread()
    {
        super("CheckRuksawWebTypeThread");
        setDaemon(true);
    }

    public void run()
    {
        Muftah oMuftah = ResourceFactory.getInstance().getMuftah();
        String stError = oMuftah.getMuftahString() == null ? oMuftah.muftahParseMsg()
                : Muftah.isValidMuftahQuick(oMuftah.getMuftahString());
        if (stError != null)
        {
            WebLog.getInstance().logWarn("Web type check: no valid licence - " + stError);
        }
        else
        {
            WebLog.getInstance().logMsg("Web type check: " + oMuftah.getBithaIsimInfo() + " " + oMuftah.getBithaMudalInfo()
                    + ", licence type " + oMuftah.getLicenseTypeInfo());
        }
    }
}
