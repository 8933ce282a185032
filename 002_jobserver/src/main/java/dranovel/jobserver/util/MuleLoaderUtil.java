package dranovel.jobserver.util;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds the class loaders of Mule over the jars of EJS_HOME's common-lib/mule folder.
 */
public final class MuleLoaderUtil
{
    private MuleLoaderUtil()
    {
    }

    /**
     * A loader over common-lib/mule/*.jar and, with bFull, also common-lib/mule/opt/*.jar (the
     * transports and modules beyond Mule's core), with parent as its parent; bChildFirst makes it
     * look in these jars before the parent. A missing folder adds no jars.
     */
    public static ClassLoader loadJSWebServerMuleJARs(ClassLoader parent, boolean bFull, boolean bChildFirst) throws Exception
    {
        String stMuleDir = ResourceFactory.getInstance().getRootPath() + ResourceFactory.FILESEP + "common-lib"
                + ResourceFactory.FILESEP + "mule";
        List<URL> oUrls = new ArrayList<URL>();
        addJars(new File(stMuleDir), oUrls);
        if (bFull)
            addJars(new File(stMuleDir, "opt"), oUrls);
        URL[] arUrls = oUrls.toArray(new URL[oUrls.size()]);
        if (bChildFirst)
            return new ChildClassLoader(arUrls, parent);
        return URLClassLoader.newInstance(arUrls, parent);
    }

    private static void addJars(File oDir, List<URL> oUrls) throws Exception
    {
        File[] oFiles = oDir.listFiles();
        for (int i = 0; oFiles != null && i < oFiles.length; i++)
        {
            if (oFiles[i].isFile() && oFiles[i].getName().endsWith(".jar"))
                oUrls.add(oFiles[i].toURI().toURL());
        }
    }
}
