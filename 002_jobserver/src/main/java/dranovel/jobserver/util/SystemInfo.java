package dranovel.jobserver.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * Loads the licence key of the installation. The key is kept as one line in the file
 * conf/license.key under the EJS_HOME root; empty lines and lines starting with '#' are skipped. No
 * key file is shipped, so a fresh installation runs without a valid licence.
 */
public final class SystemInfo
{
    public static final String LICENSE_KEY_FILE = "license.key";

    private SystemInfo()
    {
    }

    /**
     * Reads the key file under inRootPath and checks the key for this host
     * (ResourceFactory's server host name). Never returns null: without a readable key the
     * Muftah holds no key and says why in muftahParseMsg().
     */
    public static Muftah loadMuftah(String inRootPath)
    {
        File oKeyFile = getLicenseKeyFile(inRootPath);
        if (!oKeyFile.isFile())
        {
            return new Muftah(null, "No license key file found: " + oKeyFile.getAbsolutePath());
        }

        String stKey = null;
        try
        {
            stKey = readKey(oKeyFile);
        }
        catch (IOException e)
        {
            return new Muftah(null, "License key file not readable: " + oKeyFile.getAbsolutePath() + " - " + e.getMessage());
        }
        if (stKey == null)
        {
            return new Muftah(null, "License key file holds no key: " + oKeyFile.getAbsolutePath());
        }

        Muftah oMuftah = new Muftah(stKey);
        oMuftah.parseMuftah(ResourceFactory.getInstance().getHostName());
        return oMuftah;
    }

    /**
     * root/conf/license.key
     */
    private static File getLicenseKeyFile(String inRootPath)
    {
        return new File(inRootPath + ResourceFactory.FILESEP + "conf" + ResourceFactory.FILESEP + LICENSE_KEY_FILE);
    }

    /**
     * The first line that is neither empty nor a comment, trimmed; null when there is none.
     */
    private static String readKey(File oKeyFile) throws IOException
    {
        BufferedReader oReader = new BufferedReader(new FileReader(oKeyFile));
        try
        {
            String stLine = null;
            while ((stLine = oReader.readLine()) != null)
            {
                stLine = stLine.trim();
                if (stLine.length() > 0 && !stLine.startsWith("#"))
                    return stLine;
            }
            return null;
        }
        finally
        {
            oReader.close();
        }
    }
}
