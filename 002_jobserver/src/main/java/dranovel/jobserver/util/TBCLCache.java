package dranovel.jobserver.util;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Hands out the TBClassloadHandler of a tasklet bundle, by bundle type (the name of its folder in
 * ResourceFactory.getTaskBeanRepositoryDir(); see TBClassloadHandler for the layout).
 * <p>
 * With TaskletClassloaderCache=true (product-config.properties) a handler, and so its class loader,
 * is made once per bundle and parent loader and kept for every later run; otherwise each
 * getHandler call reads the bundle afresh into a new class loader, so a changed bundle is picked up
 * by the next run.
 * <p>
 * A bundle's class loader has as parent the loader passed to getHandler, or else the Mule class
 * loader (UseMuleCLForTasklet, when Mule is set up) or else the JobServer's own loader.
 */
public final class TBCLCache
{
    private static final TBCLCache _oSelf = new TBCLCache();

    /** Cached handlers (TaskletClassloaderCache on): by parent loader, then by bundle type. */
    private final Map<ClassLoader, Map<String, TBClassloadHandler>> _hmCache =
        new HashMap<ClassLoader, Map<String, TBClassloadHandler>>();

    /** Every bundle loader made here, with its bundle type (weak: a loader no longer used goes). */
    private final Map<ClassLoader, String> _hmLoaderTypes = new WeakHashMap<ClassLoader, String>();

    private TBCLCache()
    {
    }

    public static TBCLCache getInstance()
    {
        return _oSelf;
    }

    /** The handler of bundle stType, with the default parent loader. */
    public TBClassloadHandler getHandler(String stType) throws TBClassloadException
    {
        return getHandler(stType, null);
    }

    /**
     * The handler of bundle stType whose classes see oParent's. When oParent is itself a loader of
     * this bundle (the loader of a bean the bundle made), the handler uses that very loader, so its
     * classes are those of the bean. A null oParent means the default parent.
     */
    public TBClassloadHandler getHandler(String stType, ClassLoader oParent) throws TBClassloadException
    {
        File oBundleDir = getBundleDir(stType);
        synchronized (this)
        {
            if (oParent != null && stType.equals(_hmLoaderTypes.get(oParent)))
                return new TBClassloadHandler(stType, oBundleDir, oParent);

            ClassLoader oParentCL = (oParent != null) ? oParent : getDefaultParent();
            if (!ResourceFactory.getInstance().isTaskletClassloaderCache())
                return createHandler(stType, oBundleDir, oParentCL);

            Map<String, TBClassloadHandler> hmHandlers = _hmCache.get(oParentCL);
            if (hmHandlers == null)
            {
                hmHandlers = new HashMap<String, TBClassloadHandler>();
                _hmCache.put(oParentCL, hmHandlers);
            }
            TBClassloadHandler oHandler = hmHandlers.get(stType);
            if (oHandler == null)
            {
                oHandler = createHandler(stType, oBundleDir, oParentCL);
                hmHandlers.put(stType, oHandler);
            }
            return oHandler;
        }
    }

    private static File getBundleDir(String stType) throws TBClassloadException
    {
        if (stType == null || stType.trim().length() == 0)
            throw new TBClassloadException("No tasklet bundle type given");
        if (stType.indexOf('/') >= 0 || stType.indexOf('\\') >= 0 || stType.equals(".") || stType.equals(".."))
            throw new TBClassloadException("Not a tasklet bundle type: " + stType);
        File oDir = new File(ResourceFactory.getInstance().getTaskBeanRepositoryDir(), stType);
        if (!oDir.isDirectory())
            throw new TBClassloadException("Tasklet bundle " + stType + " not found: no folder " + oDir.getPath());
        return oDir;
    }

    private static ClassLoader getDefaultParent()
    {
        ResourceFactory oRF = ResourceFactory.getInstance();
        if (oRF.isMuleUseCLForTasklet() && oRF.getMuleFullClassLoader() != null)
            return oRF.getMuleFullClassLoader();
        return TBCLCache.class.getClassLoader();
    }

    /** A new class loader over the bundle's classes/ and lib/*.jar, and the handler over it. */
    private TBClassloadHandler createHandler(String stType, File oBundleDir, ClassLoader oParent)
        throws TBClassloadException
    {
        URL[] arUrls = getBundleUrls(stType, oBundleDir);
        URLClassLoader oLoader;
        if (ResourceFactory.getInstance().isChildFirstCL())
            oLoader = new ChildClassLoader(arUrls, oParent);
        else
            oLoader = URLClassLoader.newInstance(arUrls, oParent);

        TBClassloadHandler oHandler;
        try
        {
            oHandler = new TBClassloadHandler(stType, oBundleDir, oLoader);
        }
        catch (TBClassloadException e)
        {
            try
            {
                oLoader.close();
            }
            catch (IOException eClose)
            {
                e.addSuppressed(eClose);
            }
            throw e;
        }
        _hmLoaderTypes.put(oLoader, stType);
        return oHandler;
    }

    private static URL[] getBundleUrls(String stType, File oBundleDir) throws TBClassloadException
    {
        ArrayList<URL> arUrls = new ArrayList<URL>();
        try
        {
            File oClasses = new File(oBundleDir, "classes");
            if (oClasses.isDirectory())
                arUrls.add(oClasses.toURI().toURL());
            File[] arJars = new File(oBundleDir, "lib").listFiles();
            if (arJars != null)
            {
                Arrays.sort(arJars);
                for (int i = 0; i < arJars.length; i++)
                {
                    if (arJars[i].isFile() && arJars[i].getName().endsWith(".jar"))
                        arUrls.add(arJars[i].toURI().toURL());
                }
            }
        }
        catch (MalformedURLException e)
        {
            throw new TBClassloadException("Not able to build the class path of tasklet bundle " + stType, e);
        }
        return arUrls.toArray(new URL[arUrls.size()]);
    }
}
