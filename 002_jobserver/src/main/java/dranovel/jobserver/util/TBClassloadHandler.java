package dranovel.jobserver.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.nortera.bundle.workflow.Tasklet;

/**
 * One tasklet bundle with the class loader that loads its classes. Handlers are handed out by
 * TBCLCache.
 * <p>
 * Bundle layout. The bundle repository is ResourceFactory.getTaskBeanRepositoryDir()
 * ($EJS_HOME/nortera). A bundle is a folder in it; the folder's name is the bundle type, the value
 * of TaskModelRO.getType(). The folder holds:
 * <pre>
 *   &lt;type&gt;/tasklet.properties   the bundle's metadata (required, keys below)
 *   &lt;type&gt;/classes/             classes and resources of the bundle (optional)
 *   &lt;type&gt;/lib/*.jar            jars of the bundle (optional)
 * </pre>
 * classes/ and lib/*.jar (in name order) are the URLs of the bundle's class loader, a
 * ChildClassLoader (or a plain parent-first URLClassLoader with ChildFirstClassloading=false in
 * product-config.properties). A bundle whose classes are already on the parent's class path needs
 * only its tasklet.properties.
 * <p>
 * tasklet.properties keys (an empty value counts as absent):
 * <ul>
 * <li>name, version (required): the display name and the version of the bundle.</li>
 * <li>taskletClass (required): the class implementing org.nortera.bundle.workflow.Tasklet, with a
 * public no-argument constructor.</li>
 * <li>inputBeanClass, outputBeanClass: the classes of the tasklet's input and output beans. The
 * engine creates the output bean (no-argument constructor) before the tasklet runs.</li>
 * <li>customizerClass, inputViewerClass, runtimeViewerClass: the names of the bundle's GWT
 * modules (the customizer, the input and runtime viewers), compiled under
 * www-gwt/&lt;type&gt;/(www|www-dynamic)/&lt;module&gt;/.</li>
 * <li>outputViewerClass: a web-tier output viewer class that the bundle's class loader loads; a
 * name that no class answers to is the name of a GWT module, as above.</li>
 * <li>staticGwtAppletCompile: true when the GWT modules are shipped compiled (served from www),
 * otherwise (default false) they are compiled by the server (www-dynamic).</li>
 * </ul>
 * The engine decodes the input bean from its stored XML with the bundle's class loader; the job
 * editor makes a new input bean of inputBeanClass and edits it in the customizerClass module, or,
 * without one, property by property.
 */
public class TBClassloadHandler
{
    public static final String METADATA_FILE = "tasklet.properties";

    private String _stType = null;
    private ClassLoader _oLoader = null;

    private String _stName = null;
    private String _stVersion = null;
    private String _stTaskletClass = null;
    private String _stOutputBeanClass = null;
    private String _stInputBeanClass = null;
    private String _stCustomizerClass = null;
    private String _stInputViewerClass = null;
    private String _stOutputViewerClass = null;
    private String _stRuntimeViewerClass = null;
    private boolean _bStaticGwtAppletCompile = false;

    private Class _oTaskletClazz = null;
    private Class _oOutputBeanClazz = null;
    private Class _oOutputViewerClazz = null;
    private boolean _bOutputViewerResolved = false;

    /**
     * Reads the metadata of the bundle in oBundleDir; its classes are loaded lazily, by oLoader.
     */
    TBClassloadHandler(String stType, File oBundleDir, ClassLoader oLoader) throws TBClassloadException
    {
        _stType = stType;
        _oLoader = oLoader;

        File oMeta = new File(oBundleDir, METADATA_FILE);
        Properties oProps = new Properties();
        try
        {
            InputStream oIn = new FileInputStream(oMeta);
            try
            {
                oProps.load(oIn);
            }
            finally
            {
                oIn.close();
            }
        }
        catch (IOException e)
        {
            throw new TBClassloadException("Not able to read " + oMeta.getPath() + " of tasklet bundle " + stType, e);
        }

        _stName = getValue(oProps, "name");
        _stVersion = getValue(oProps, "version");
        _stTaskletClass = getValue(oProps, "taskletClass");
        if (_stName == null || _stVersion == null || _stTaskletClass == null)
            throw new TBClassloadException(oMeta.getPath() + " of tasklet bundle " + stType
                + " must set name, version and taskletClass");
        _stOutputBeanClass = getValue(oProps, "outputBeanClass");
        _stInputBeanClass = getValue(oProps, "inputBeanClass");
        _stCustomizerClass = getValue(oProps, "customizerClass");
        _stInputViewerClass = getValue(oProps, "inputViewerClass");
        _stOutputViewerClass = getValue(oProps, "outputViewerClass");
        _stRuntimeViewerClass = getValue(oProps, "runtimeViewerClass");
        _bStaticGwtAppletCompile = Boolean.parseBoolean(getValue(oProps, "staticGwtAppletCompile"));
    }

    private static String getValue(Properties oProps, String stKey)
    {
        String stValue = oProps.getProperty(stKey);
        if (stValue == null || stValue.trim().length() == 0)
            return null;
        return stValue.trim();
    }

    private Class loadClass(String stClassName) throws TBClassloadException
    {
        try
        {
            return Class.forName(stClassName, false, _oLoader);
        }
        catch (ClassNotFoundException e)
        {
            throw new TBClassloadException("Class " + stClassName + " of tasklet bundle " + _stType + " not found", e);
        }
        catch (LinkageError e)
        {
            throw new TBClassloadException("Class " + stClassName + " of tasklet bundle " + _stType + " not loadable", e);
        }
    }

    public String getName()
    {
        return _stName;
    }

    public String getVersion()
    {
        return _stVersion;
    }

    /** The tasklet class, loaded by the bundle's class loader. */
    public synchronized Class getTaskletClazz() throws TBClassloadException
    {
        if (_oTaskletClazz == null)
        {
            Class oClazz = loadClass(_stTaskletClass);
            if (!Tasklet.class.isAssignableFrom(oClazz))
                throw new TBClassloadException("Class " + _stTaskletClass + " of tasklet bundle " + _stType
                    + " does not implement " + Tasklet.class.getName());
            _oTaskletClazz = oClazz;
        }
        return _oTaskletClazz;
    }

    /** The output bean class, or null when the bundle declares none. */
    public synchronized Class getOutputBeanClazz() throws TBClassloadException
    {
        if (_oOutputBeanClazz == null && _stOutputBeanClass != null)
            _oOutputBeanClazz = loadClass(_stOutputBeanClass);
        return _oOutputBeanClazz;
    }

    /** A new instance of the output bean class, or null when the bundle declares none. */
    public Object getDefaultOutputBean() throws TBClassloadException
    {
        Class oClazz = getOutputBeanClazz();
        if (oClazz == null)
            return null;
        try
        {
            return oClazz.getDeclaredConstructor().newInstance();
        }
        catch (ReflectiveOperationException e)
        {
            throw new TBClassloadException("Not able to create output bean " + _stOutputBeanClass
                + " of tasklet bundle " + _stType, e);
        }
    }

    /** A new instance of the input bean class, or null when the bundle declares none. */
    public Object getDefaultInputBean() throws TBClassloadException
    {
        if (_stInputBeanClass == null)
            return null;
        try
        {
            return loadClass(_stInputBeanClass).getDeclaredConstructor().newInstance();
        }
        catch (ReflectiveOperationException e)
        {
            throw new TBClassloadException("Not able to create input bean " + _stInputBeanClass
                + " of tasklet bundle " + _stType, e);
        }
    }

    /** The metadata's customizerClass (a GWT module name), or null. */
    public String getCustomizerClass()
    {
        return _stCustomizerClass;
    }

    /**
     * The output viewer class when outputViewerClass names a class the bundle loads; null when it
     * is not set or names a GWT module.
     */
    public synchronized Class getOutputViewerClazz() throws TBClassloadException
    {
        if (!_bOutputViewerResolved)
        {
            if (_stOutputViewerClass != null)
            {
                try
                {
                    _oOutputViewerClazz = Class.forName(_stOutputViewerClass, false, _oLoader);
                }
                catch (ClassNotFoundException e)
                {
                    // no such class: the name is that of a GWT module
                    _oOutputViewerClazz = null;
                }
                catch (LinkageError e)
                {
                    throw new TBClassloadException("Output viewer " + _stOutputViewerClass + " of tasklet bundle "
                        + _stType + " not loadable", e);
                }
            }
            _bOutputViewerResolved = true;
        }
        return _oOutputViewerClazz;
    }

    /** True when the output viewer is a GWT module (outputViewerClass set, and no class of that name). */
    public boolean isGWTOutputViewer() throws TBClassloadException
    {
        return _stOutputViewerClass != null && getOutputViewerClazz() == null;
    }

    public boolean isStaticGwtAppletCompile()
    {
        return _bStaticGwtAppletCompile;
    }

    /** The input bean class, loaded by the bundle's class loader; null when the bundle has none. */
    public Class getInputBeanClazz() throws TBClassloadException
    {
        return _stInputBeanClass == null ? null : loadClass(_stInputBeanClass);
    }

    /** True when the bundle's input is edited in a GWT customizer module. */
    public boolean isGWTCustomizer()
    {
        return _stCustomizerClass != null;
    }

    /** The metadata's inputViewerClass (a GWT module name), or null. */
    public String getInputViewerClass()
    {
        return _stInputViewerClass;
    }

    /** The metadata's outputViewerClass, or null. */
    public String getOutputViewerClass()
    {
        return _stOutputViewerClass;
    }

    /** The metadata's runtimeViewerClass (a GWT module name), or null. */
    public String getRuntimeViewerClass()
    {
        return _stRuntimeViewerClass;
    }
}
