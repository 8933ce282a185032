package dranovel.jobserver.util;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * A child-first URLClassLoader: a class or resource is looked up in its own URLs before the
 * parent's, so a bundle (or the web tier's service jars) can carry its own versions of libraries.
 * JDK classes, javax.* and the product's bundle API (org.nortera.bundle.*) still come from the
 * parent first, so the loaded classes and the engine share those types.
 */
public class ChildClassLoader extends URLClassLoader
{
    private static final String[] PARENT_FIRST = { "java.", "javax.", "org.nortera.bundle." };

    static
    {
        registerAsParallelCapable();
    }

    public ChildClassLoader(URL[] urls, ClassLoader oParent)
    {
        super(urls, oParent);
    }

    private static boolean isParentFirst(String stClassName)
    {
        for (int i = 0; i < PARENT_FIRST.length; i++)
        {
            if (stClassName.startsWith(PARENT_FIRST[i]))
                return true;
        }
        return false;
    }

    @Override
    protected Class<?> loadClass(String stName, boolean bResolve) throws ClassNotFoundException
    {
        if (isParentFirst(stName))
            return super.loadClass(stName, bResolve);

        synchronized (getClassLoadingLock(stName))
        {
            Class<?> oClazz = findLoadedClass(stName);
            if (oClazz == null)
            {
                // the JDK's own modules (jdk.*, sun.*, org.w3c.*, ...) are never taken from the URLs
                try
                {
                    oClazz = ClassLoader.getPlatformClassLoader().loadClass(stName);
                }
                catch (ClassNotFoundException e)
                {
                    oClazz = null;
                }
            }
            if (oClazz == null)
            {
                try
                {
                    oClazz = findClass(stName);
                }
                catch (ClassNotFoundException e)
                {
                    // not in the own URLs: the usual parent lookup
                    return super.loadClass(stName, bResolve);
                }
            }
            if (bResolve)
                resolveClass(oClazz);
            return oClazz;
        }
    }

    @Override
    public URL getResource(String stName)
    {
        if (isParentFirst(stName.replace('/', '.')))
            return super.getResource(stName);
        URL oUrl = findResource(stName);
        if (oUrl != null)
            return oUrl;
        return super.getResource(stName);
    }
}
