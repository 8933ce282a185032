package dranovel.jobserver.gwt.rpc;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.google.gwt.user.server.rpc.SerializationPolicy;
import com.google.gwt.user.server.rpc.SerializationPolicyLoader;

import dranovel.jobserver.core.log.SysLog;
import dranovel.jobserver.util.ResourceFactory;

/**
 * The GWT RPC serialization policies of the web application (singleton): initInstance reads every
 * compiled module's policy file (<strong name>.gwt.rpc) under the web application's folder and
 * keeps the policies by strong name, so that RPC calls of those modules are served under the
 * policy they were compiled with.
 */
public class JSSerializationPolicyFinder
{
    private static JSSerializationPolicyFinder _oSelf = null;

    /** The ending of a policy file: getSerializationPolicyFileName appends it to the strong name. */
    private static final String SUFFIX = SerializationPolicyLoader.getSerializationPolicyFileName("");

    private final Map<String, SerializationPolicy> _oPolicies = new ConcurrentHashMap<String, SerializationPolicy>();

    private JSSerializationPolicyFinder()
    {
    }

    public static synchronized void initInstance() throws Exception
    {
        JSSerializationPolicyFinder oFinder = new JSSerializationPolicyFinder();
        oFinder.load(new File(ResourceFactory.getInstance().getServletRealPath()));
        SysLog.getInstance().logMsg("GWT serialization policies loaded: " + oFinder._oPolicies.size());
        _oSelf = oFinder;
    }

    /** The finder initInstance made, or null before. */
    public static JSSerializationPolicyFinder getInstance()
    {
        return _oSelf;
    }

    /** The policy of the compile with that strong name, or null when none was read. */
    public SerializationPolicy getSerializationPolicy(String stStrongName)
    {
        return stStrongName == null ? null : _oPolicies.get(stStrongName);
    }

    private void load(File oDir) throws Exception
    {
        File[] oFiles = oDir.listFiles();
        for (int i = 0; oFiles != null && i < oFiles.length; i++)
        {
            if (oFiles[i].isDirectory())
            {
                load(oFiles[i]);
            }
            else if (oFiles[i].getName().endsWith(SUFFIX))
            {
                String stName = oFiles[i].getName();
                List<ClassNotFoundException> oMissing = new ArrayList<ClassNotFoundException>();
                InputStream oIn = new FileInputStream(oFiles[i]);
                try
                {
                    _oPolicies.put(stName.substring(0, stName.length() - SUFFIX.length()),
                            SerializationPolicyLoader.loadFromStream(oIn, oMissing));
                }
                finally
                {
                    oIn.close();
                }
                for (ClassNotFoundException e : oMissing)
                    SysLog.getInstance().logWarn("GWT serialization policy " + oFiles[i].getPath() + " names a missing class", e);
            }
        }
    }
}
