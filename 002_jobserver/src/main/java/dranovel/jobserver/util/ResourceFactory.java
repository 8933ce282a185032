/*
 * Builds and holds one process-wide configuration object for a job server, agent, external JVM,
 * web servlet or tool process. Settings come from js.* system properties, optional files under the
 * root's conf directory, and database tables. initInstance creates the singleton with a root path
 * and a process type. A mode entry point then checks that type, returns early once initialized,
 * and, depending on the mode, loads settings, builds the database driver, checks the database
 * against a sync file, creates a connection pool and loads cached system settings. Other code then
 * reads values through getInstance() and the getters, several of which defer to SystemEmailCache
 * after the database load.
 */
package dranovel.jobserver.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Date;
import java.util.Properties;
import java.util.TimeZone;

import org.apache.log4j.PropertyConfigurator;
import org.mule.api.MuleContext;
import org.mule.module.client.MuleClient;

import dranovel.common.db.DbConnection;
import dranovel.common.db.DbManager;
import dranovel.common.db.DbManagerHsql;
import dranovel.common.db.DbManagerMysql;
import dranovel.common.db.DbManagerMysql2;
import dranovel.common.db.DbManagerOracle;
import dranovel.common.db.DbManagerOracle2;
import dranovel.common.db.DbManagerPostgresql;
import dranovel.common.db.DbPoolMgr;
import dranovel.common.util.Debug;
import dranovel.common.util.DirectoryUtil;
import dranovel.jobserver.access.RemoteAppResourceProxy;
import dranovel.jobserver.core.flow.GroupPartitionEmailCache;
import dranovel.jobserver.core.flow.SystemEmailCache;
import dranovel.jobserver.core.log.EJHandler;
import dranovel.jobserver.core.log.StartupLog;
import dranovel.jobserver.core.view.JSSystemInfoModel;
import dranovel.jobserver.core.view.JSSystemInfoReader;
import dranovel.jobserver.core.view.JSSystemInfoWriter;
import dranovel.jobserver.core.view.NodeEngineModel;
import dranovel.jobserver.core.view.NodeEngineReader;
import dranovel.jobserver.muleutil.MuleClientInitializeSetup;
import dranovel.wgf.base.WebLog;

/**
 * Singleton holder for all runtime settings; both constructors are private, so the only instance
 * in the shown code is the one initInstance stores in _oSelf, and every mode entry point fills
 * that same object in place.
 */
public class ResourceFactory
{
	/**
	 * Driver type strings matched against js.dbDriverType and in createDriver; ORACLE2 builds a
	 * thin URL with "@//" and a slash before the database name, where ORACLE uses "@" and a colon.
	 */
	public static final String ORACLE2 = "ORACLE2";
	
    public static final String ORACLE = "ORACLE";
    public static final String DB2 = "DB2";
    public static final String INFORMIX = "INFORMIX";
    public static final String MSOFT = "MSOFT";
    public static final String HSQL = "HSQL";
    public static final String PSQL = "PSQL";
    /**
     * The field names differ from their values: the property must contain "MYSQL" or "MYSQL2" to
     * match MSQL or MSQL2.
     */
    public static final String MSQL = "MYSQL";
    public static final String MSQL2 = "MYSQL2";

    /**
     * LDAP enums are chosen in loadLdapSettings from exact lower-case strings in ldap.properties;
     * an unmatched string keeps the field initializer's value.
     */
    public static enum LdapVersion { VERSION2, VERSION3 }
    public static enum LdapSecurity { BASIC, SECURE_TLS, SECURE_SSL, CLIENT_CERT }
    public static enum LdapUsernameFormat { WEB, WIN, SIMPLE }
    public static enum LdapJsProtocol { P1 }
    public static enum LdapUserSearchScope { BASE, ONE, SUB, SUBTREE }
    /**
     * The process type passed to initInstance; each config entry point throws unless the stored
     * type matches it, and configDebug and loadProductConfigSettingsFromDB branch on it.
     */
    public static enum RFactoryType { JOBSERVER, AGENT, JVMSERVER, WEBSERVER, TOOL };

    /**
     * Taken from the JVM at class load; isMicrosoft and isUnix decide only from whether it equals
     * "/", and every path builder below joins parts with it.
     */
    public static final String FILESEP = System.getProperty("file.separator");
    public static final String SYSTEM_CONFIG_FILE = "system-config.properties";
    public static final String PRODUCT_CONFIG_FILE = "product-config.properties";
    public static final String LDAP_CONFIG_FILE = "ldap.properties";

    /**
     * Directory and file name parts joined under the root path; for example getSysLogFilePath(5)
     * yields root/EJS-DATA/sys-log/sys-log-5.txt on a "/" file system.
     */
    public static final String EJS_LOG_DIR_ROOT = "EJS-DATA";
    public static final String JOBBEAN_DIR = "nortera";
    public static final String SYS_LOG_DIR = "sys-log";
    public static final String NODE_LOG_DIR = "node-log";
    public static final String STARTUP_LOG_DIR = "startup-log";
    public static final String STARTUP_NODE_LOG_DIR = "node-startup-log";
    public static final String STARTUP_LOG_FILE = "startup-log.txt";
    public static final String STARTUP_AGENT_LOG_FILE = "startup-agent-log.txt";
    public static final String SYS_LOG_FILE = "sys-log-";
    public static final String EJ_DATA_DIR = "ej-run";
    public static final String PERM_DIR = "perm-data";
    public static final String TMP_DIR = "tmp-data";
    public static final String DATA_RUN_DIR = "data-run";
    public static final String RUN_LOG_DIR = "run-log";
    public static final String TASKLET_RES_DIR = "tasklet_resources";
    public static final String TASKLET_OUTPUT_DIR = "tasklet_output";
    public static final String TASKBEAN_LOG_FILE = "tb-";
    public static final String DEBUG_DIR = "debug-log";
    public static final String DEBUG_FILE = "debug.txt";
    public static final String DEBUG_NODE_FILE = "debug-node.txt";
    public static final String DEBUG_WEB_FILE = "debug-web.txt";
    /**
     * FILESEP is joined in at class initialization, so on a "/" system this is "ej-blob/job" and
     * on a "\" system "ej-blob\job".
     */
    public static final String JOBBEAN_BLOB_DIR = "ej-blob" + FILESEP + "job";
    public static final String PERQ_BLOB_DIR = "ej-blob" + FILESEP + "perq";
	public static final String JOB_BLOB_DIR = "ej-blob" + FILESEP + "jobstate";
    
    public static final String RMI_NODE_SERVER = "JSNODESERVER";
    public static final String RMI_EJ_SERVER = "JOBSERVER";
    public static final String RMI_BOOT_EJ_SERVER = "BOOTEJSERVER";

    /**
     * Set only by the two-argument constructor; null only for an instance built through the
     * no-argument constructor, which every entry point rejects.
     */
    private RFactoryType _oResourceFactoryType = null;
    /**
     * Stays -1 unless js.agentPort holds a number; isAgentPortConfigured and getNodeWebServerUrl
     * read it directly.
     */
    private int _iNodeRmiPort = -1;
    private boolean _bNodeOnly = false;
    /**
     * -99 means no node record has been applied; isNode returns false for it and getNodeID maps it
     * to -1 or -2 for the primary or secondary scheduler host.
     */
    private long _lNodeID = -99;
    private String _stNodeName = null;
    private int _iNodeMaxMem = -1;
    private String _stNodeOtherJvmOptions  = null;
    private boolean _bWebServerNodeManualShutdown = false;
    private boolean _bPutNodeIdleAtStartup = false;
    private boolean _bWebServerPreStopFlag = false;
    /**
     * Set from js.useMule; every isMule* getter returns false while this is false, whatever the
     * product config says.
     */
    private boolean _bUseMule = false;
    private boolean _bIsSSLEnabled = false;
    private String _stServerHostName = null;
    private int _iRmiPort = -1;
    private int _iWebServerHttpPort= -1;
    private int _iWebServerShutdownPort = -1;
    private int _iWebServerSoapPort = -1;
    private int _iDatabasePort = -1;
    private String _stWebServerJvmOptions = null;
    private String _stContainerJvmOptions = null;
    private String _stDatabaseJvmOptions = null;
    private String _stInstanceVersion = null;
    private String _stPrimarySchedServer = null;
    private String _stSecondarySchedServer = null;
    /**
     * Starts as the primary server name, or as this host's name when no primary is configured;
     * setCurrentSchedServerToPrimary and setCurrentSchedServerToSecondary switch it.
     */
    private String _stCurrentSchedServer = null;
    /**
     * Optional override from js.webserverJSURL; when null getWebserverJSURL builds the URL from
     * the current scheduler server instead.
     */
    private String _stWebserverJSURL = null;
    private boolean _bIsWebletModeOnly = false;
    private boolean _bIsDbLockingSupported = false;

    /**
     * One-shot guards: several entry points call loadSettings and loadLdapSettings, and these
     * flags make any later call return at once.
     */
    private boolean _bLoadLdapSettingsLoaded = false;
    private boolean _bLoadSettingsLoaded = false;
    private boolean _bUseChildFirstCL = true;
    private boolean _bUseMuleCLForTasklet = true;
    private boolean _bIsGWTCompileCheckDate = true;
    /**
     * While true, passwords from properties are used as given; js.clearPW=false routes each one
     * through PWShufflerUtil.unwackUsingDes before it is stored.
     */
    private boolean _bClearPW = true;
    /**
     * Empty until loadProductConfigSettingsFromDB copies the Mesos values out of SystemEmailCache,
     * or setMesosMasterConfig replaces them.
     */
    private String _stMesosMasterURL = "";
    private String _stMesosMasterUser = "";
    private String _stMesosMasterPass = "";
    private boolean _bMesosAcceptOffersDBInitValue = false;
    
    private boolean _bIsLdapAuth = false;
    private LdapJsProtocol _tLdapJsProtocol = LdapJsProtocol.P1;
    private String _stLdapServer = null;
    private int _iLdapPort = -1;
    private LdapVersion _tLdapVersion = LdapVersion.VERSION3;
    private LdapSecurity _tLdapSecurity = LdapSecurity.BASIC;
    private String _stLdapLoginDN = null;
    private String _stLdapPass = null;
    private String _stLdapDefaultDomain = null;
    private String _stLdapDefaultUserAtt = null;
    /**
     * Default kept unless ldapPasswordName is set to a non-blank value in ldap.properties.
     */
    private String _stLdapPasswordName = "@user-bind@";
    private String _stLdapSearchBase = null;
    private String _stLdapSearchFilter = null;
    /**
     * Built lazily by getLdapSyncAttributes from the email, first and last name attributes and
     * then cached.
     */
    private String[] _arLdapSearchAtt = null;
    private LdapUserSearchScope _tLdapUserSearchScope = LdapUserSearchScope.SUB;
    private String _stLdapUserFirst = null;
    private String _stLdapUserLast = null;
    private String _stLdapUserEmail = null;
    private String _stLdapAdminEmail = null;
    private boolean _bLdapAllowOnlyLocal = true;
    private String _stLdapTrustStore = null;
    private String _stLdapTrustPass = null;
    private String _stLdapKeyStore = null;
    private String _stLdapKeyPass = null;
    private String _stLdapKeyType = null;
    private String _stLdapCustomProp = null;
    private boolean _bLdapVerboseMode = false;
    private boolean _bSkipSyncTest = false;
    
    /**
     * Set from the database by validateDbAndFileSystemInSync and updated there when sync dates are
     * created; stays null if no connection could be opened.
     */
    private JSSystemInfoModel _oSystemInfoModel = null;

    /**
     * The single instance; null before initInstance and again after closeInstance.
     */
    private static ResourceFactory _oSelf = null;
    private EJHandler _oEJHandler = null;
    
    /**
     * Class loaders are only stored here through their setters; nothing in this class creates
     * them.
     */
    private ClassLoader _oJobServerSharedClassLoader = null;
    private ClassLoader _oJobServerWithMuleSharedClassLoader = null;
    private ClassLoader _oWebServerSharedClassLoader = null;
    private ClassLoader _oMuleFullClassLoader = null;
    private ClassLoader _oMuleMinClassLoader = null;
    
    /**
     * Created by createPool or createServletPool, whichever runs first, since both return without
     * change once a pool exists.
     */
    private DbPoolMgr _oPool = null;
    /**
     * Built by createDriver from the loaded JDBC URL and credentials; the pool and every direct
     * connection in this class come from it.
     */
    private DbManager _oDriver = null;

    /**
     * True for JVMSERVER from construction; configDebug checks it first, so an external JVM always
     * gets the run-ID debug file name.
     */
    private boolean _bExternalJVMCofig = false;
    private long _lExternalJVMRunID = -1;
    
    /**
     * Set at the end of each full configuration path and cleared by cleanup; while true the entry
     * points that check it return without reloading.
     */
    private boolean _bInitialized = false;
    private Muftah _oMuftah = null;
    /**
     * Root install path; conf, EJS-DATA, the tasklet bean directory and the web export directory
     * are all resolved beneath it.
     */
    private String _stRootPath = null;;
    private String _stServletRealPath = null;
    private String _stCustomJDBCURL = null;
    /**
     * HSQL until loadSettings validates js.dbDriverType; createDriver and isBigDatabase compare
     * against it.
     */
    private String _stDriverType = HSQL;
    private String _stJdbcUrl = null;
    private String _stPass = null;
    private String _stUserId = null;
    private String _stSchemaName = null;
    private String _stDbHost = null;
    private String _stDbName = null;
    /**
     * Container pool sizes; a max of -1 makes createPool use the three-argument pool constructor,
     * and hold and init default to the max when their properties are blank.
     */
    private int _iMaxPoolSize = 1;
    private int _iHoldPoolSize = -1;
    private int _iInitPoolSize = -1;
    private int _iServletMaxPoolSize = 1;
    private int _iServletHoldPoolSize = -1;
    private int _iServletInitPoolSize = -1;
    private String _stLidInfo = null;
    private boolean _bToolConfig = false;
    private boolean _bWebConfig = false;
    
    /**
     * Contents of product-config.properties; it is also the lock object that the getters and flush
     * methods synchronize on.
     */
    private Properties _oProductConfigProps = new Properties();
    /**
     * Recorded when product-config.properties is read, before syncTimeZone may replace the JVM
     * default; it stays null when that file is absent.
     */
    private String _stOSTimeZoneID = null;
    
    private MuleContext _oDefaultMuleContext = null;
    private MuleClient _oDefaultMuleClient = null;
    private MuleClientInitializeSetup _oMuleClientInitializeSetup = null;

    // Note that for schedulerDefaultThreadSize, schedulerPerPartition,
    // schedulerSharedDBCon, and timeZone the values are held in the EmailCache
	private int _iSchedulerScanTime = 300;
    private int _iPartitionThreadCache = 0;
    /**
     * These initial values are what the getters return when product-config.properties is absent,
     * because loadSettings returns before parsing any of them.
     */
    private int _iDBErrorRetryTime = 300;
    private int _iDBErrorRetryCount = 3;
    private int _iDBPoolWaitTime = 1;
    private String _stAgentContainerStartupListenerImpl = null;
    private String _stJVMContainerStartupListenerImpl = null;
    private String _stContainerStartupListenerImpl = null;
    private String _stWebContainerStartupListenerImpl = null;
    private boolean _bTaskBeanThreadJoin = true;
    private boolean _bRetryJVMFailedJob = true;
    private boolean _bNorteraViewerPre260Enabled = false;
    private int _iCustomStatusMsgMaxTip = 48;
	private int _iNorteRaDirScanTime = 120;
    private int _iEmailAlertScanTime = 120;
    private int _iWebServerSystemCacheScanTime = 120;
    private int _iWebServiceTimeout = 30;
    private int _iDualInstanceCheckScanTime = 60;
    /**
     * Read as megabytes and multiplied by 1000000 only when product-config.properties is read;
     * without that file getMaxUploadFileSize returns this initial value unscaled.
     */
    private int _iMaxUploadFileSize = 10;
    private int _iFailoverScanTime = 30;
    private int _iMesosScriptMaxDBSize = 1024;
    private boolean _bIsMuleClientInitialize = true;
    private boolean _bIsMuleServerWSEnabled = false;
    private boolean _bIsMuleConfigGUIEnabled = true;
    private int _iGWTCompilerQueueThreadSize = 1;
    private int _iWebGUISessionTimeout = -1;
    private int _iMaxSchedScanThreads = 4;
    private boolean _bPrimaryRestartFailoverEnabled = false;
    
    /**
     * False only when js.webappLaunch is exactly "YES".
     */
    private boolean _bIsManualLaunch = true;
    
    private boolean _bTaskletClassloaderCache = false;
    
    /****************
     * Debug options 
     *****************/
    private String _stDebug = null;
    /**
     * Copied from js.debug, js.debugLevel and js.debugClasses only when those properties exist;
     * configDebug and webServletDebugConfig apply them to Debug.
     */
    private String _stDebugLevel = null;
    private String _stDebugClasses = null;

    private ResourceFactory ()
    {
    }

    /**
     * A JVMSERVER type marks external-JVM mode at construction, before externalJVMConfig sets the
     * same flag again with its run ID.
     */
    private ResourceFactory (String inPath, RFactoryType type)
    {
        _stRootPath = inPath;
        _oResourceFactoryType = type;
        if (_oResourceFactoryType == RFactoryType.JVMSERVER)
            _bExternalJVMCofig = true;
    }

    // This will configure the JVM for web servlet mode.  Code can now access this
    // object via the getInstance() method.
    // Will except if an error occurs.
    public synchronized void webServletConfig(String inRealPath) throws Exception
    {
        // Only a WEBSERVER factory may take this path; a factory built for any other mode fails
        // here before any state changes.
        if (_oResourceFactoryType == null || _oResourceFactoryType != RFactoryType.WEBSERVER)
        {
            throw new Exception("ResourceFactory not configured properly for webserver mode:" + _oResourceFactoryType);
        }

        // don't re-initialize if we have already done it
        if (_bInitialized)
            return;
        _stServletRealPath = inRealPath;
        // _bWebConfig is set before loadSettings(true) so configDebug, reached from loadSettings,
        // picks the debug-web.txt file name.
        _bWebConfig = true;


        // loadSettings must come first: it sets _bIsLdapAuth from js.ldapAuth, which decides
        // whether loadLdapSettings reads ldap.properties at all, and it sets the host name
        // cleanJobxExportDir needs.
        loadSettings(true);
        loadLdapSettings();
        // Deletes this host's download directory under the web application from earlier runs; it
        // relies on the root path and host name loaded just above.
        cleanJobxExportDir();

        // Loaded eagerly here; validateDbAndFileSystemInSync reads it through getMuftah, which
        // would otherwise load it lazily.
        _oMuftah = SystemInfo.loadMuftah(_stRootPath);

        // The driver must exist before the sync check and the pool, since both take connections
        // from _oDriver.
        createDriver();
        validateDbAndFileSystemInSync();

        // The servlet pool sizes apply in web mode; createServletPool does nothing if a pool was
        // already made.
        createServletPool();
        // Needs the driver for its own connection; any failure here propagates and leaves
        // _bInitialized false.
        loadProductConfigSettingsFromDB();

        // Hands the fully loaded factory to RemoteAppResourceProxy, after settings, driver and
        // caches are in place.
        RemoteAppResourceProxy.initInstance(this);
        
        _bInitialized = true;
    }

    public String getServletRealPath()
    {
        return _stServletRealPath;
    }

    // used for jobserver mode; the pool is set up separately in serverConfigPart2()
    public synchronized void serverConfigPart1() throws Exception
    {
        // Both JOBSERVER and AGENT processes use this two-part path; other types throw.
        if (_oResourceFactoryType == null ||
            (  _oResourceFactoryType != ResourceFactory.RFactoryType.JOBSERVER &&
               _oResourceFactoryType != ResourceFactory.RFactoryType.AGENT))
        {
            throw new Exception("ResourceFactory not configured properly for jobserver mode:" + _oResourceFactoryType);
        }
        
        // don't re-initialize if we have already done it
        if (_bInitialized)
            return;

        // loadSettings is not called on this path, so the js.* settings must already be loaded,
        // for example through loadResources, before createDriver reads the driver type, URL and
        // credentials.
        StartupLog.getInstance().logMsg("Server settings loaded from config file.");
        _oMuftah = SystemInfo.loadMuftah(_stRootPath);
        
        StartupLog.getInstance().logMsg("License configured");

        // Log4j is configured from root/conf/log4j.properties before the driver is created.
        configureLog4j();
        createDriver();
        
        StartupLog.getInstance().logMsg("Driver setup");
        
        // Fails startup with a ConfigPropertiesException when the database and the installation's
        // sync file disagree.
        validateDbAndFileSystemInSync();

        // _bInitialized is not set here; serverConfigPart2 sets it, so calling this method again
        // before part two reruns every step.
        loadProductConfigSettingsFromDB();
    }

    // used for jobserver mode.
    public synchronized void serverConfigPart2() throws Exception
    {
        // Same mode check as part one; there is no initialized guard, but createPool skips
        // creation when a pool already exists.
        if (_oResourceFactoryType == null ||
            (  _oResourceFactoryType != ResourceFactory.RFactoryType.JOBSERVER &&
               _oResourceFactoryType != ResourceFactory.RFactoryType.AGENT))
        {
            throw new Exception("ResourceFactory not configured properly for jobserver mode:" + _oResourceFactoryType);
        }
        // Uses the container pool sizes and the driver built in serverConfigPart1; calling this
        // first fails because _oDriver is still null.
        createPool();
        StartupLog.getInstance().logMsg("DB Connection pool configured");

        // Only now do the initialized guards in the entry points take effect for server mode.
        _bInitialized = true;
    }

    // This will configure the JVM for external jvm mode.  Code can now access this
    // object via the getInstance() method.
    // Will except if an error occurs.
    public synchronized void externalJVMConfig(long inRunID) throws Exception
    {
        // Only a JVMSERVER factory may take this path.
        if (_oResourceFactoryType == null || _oResourceFactoryType != RFactoryType.JVMSERVER)
        {
            throw new Exception("ResourceFactory not configured properly for jvmserver mode:" + _oResourceFactoryType);
        }

        // don't re-initialize if we have already done it
        if (_bInitialized)
            return;
        // The run ID must be stored before loadSettings, because configDebug builds the debug file
        // name extjvm-<runId>-debug.txt from it.
        _lExternalJVMRunID = inRunID;
        _bExternalJVMCofig = true;

        loadSettings(true); // always load debug for external JVM proccess
        configureLog4j();
        // The driver and pool are built straight after settings; the database sync check is not
        // run in this mode.
        createDriver();
        createPool();

        loadProductConfigSettingsFromDB();
        
        RemoteAppResourceProxy.initInstance(this);

        _bInitialized = true;
    }

    public String getMainWebServerUrl(String stServerName)
    {
        String stProt = "http://";
        if (isSSLEnabled())
            stProt = "https://";
        String surl = stProt + stServerName + ":" + getHttpPort() + "/jobserver/noderelay";
        return surl;
    }

    /**
     * Always plain http on the agent port; if js.agentPort was not set the port part reads -1.
     */
    public String getNodeWebServerUrl(String stHost)
    {
        String surl = "http://" + stHost + ":" + getNodeRmiPort() + "/simplesoa";
        return surl;
    }

    public long getExternalJVMRunID()
    {
        return _lExternalJVMRunID;
    }

    public boolean isMuleAvailable()
    {
        return _bUseMule;
    }

    public boolean isWebServerPreStopFlag()
    {
        return _bWebServerPreStopFlag;
    }

    public void setWebServerPreStopFlag(boolean flag)
    {
        this._bWebServerPreStopFlag = flag;
    }

    public boolean isPutNodeIdleAtStartup()
    {
        return _bPutNodeIdleAtStartup;
    }

    // returns true when jobserver has requested that the node be immediately shutdown
    public boolean isWebServerNodeManualShutdown()
    {
        return _bWebServerNodeManualShutdown;
    }

    // called internally when jobserver has requested that the node be immediately shutdown
    public void setWebServerNodeManualShutdownFlag(boolean flag)
    {
        this._bWebServerNodeManualShutdown = flag;
    }


    public int getNodeRmiPort()
    {
        return _iNodeRmiPort;
    }

    public String getNodeName()
    {
        return _stNodeName;
    }

    public void setNodeName(String stName)
    {
        this._stNodeName = stName;
    }

    /**
     * True once js.agentPort parsed to a number, since only that step changes the -1 initial
     * value.
     */
    public boolean isAgentPortConfigured()
    {
        if (_iNodeRmiPort == -1)
            return false;
        else
            return true;
    }
    
    // Returns the system value -1 if we are running on the primary server
    public long getNodeID()
    {
        // With no node record applied, the scheduler role decides: host "hosta" with primary
        // "hosta" gives -1; primary "hosta", secondary "hostb" on host "hostb" gives -2; a host
        // matching neither gives -99.
        if (_lNodeID == -99)
        {
            // When no primary is configured and weblet-only mode is off,
            // isClientOnPrimarySchedServer is true, so a single-server setup reports -1.
            if (isClientOnPrimarySchedServer())
                return -1;
            else if (isClientOnSecondarySchedServer())
                return -2;
            else 
                return _lNodeID;
        }
        else
            return _lNodeID;
    }

    public void setNodeID(long lNodeId)
    {
        this._lNodeID = lNodeId;
    }

    public boolean isNodeOnly()
    {
        return _bNodeOnly;
    }

    public void setNodeOnly(boolean isNodeOnly)
    {
        this._bNodeOnly = isNodeOnly;
    }

    public boolean isNode()
    {
        // A node counts as known once setNodeID has replaced the -99 initial value, typically from
        // the node record read in loadProductConfigSettingsFromDB.
        if (_lNodeID == -99)
            return false;
        else
            return true;
    }

    public void setNodeMaxJvmMem(int iMaxMem)
    {
        _iNodeMaxMem = iMaxMem;
    }

    public int getNodeMaxJvmMem()
    {
        return _iNodeMaxMem;
    }

    public void setNodeOtherJvmOptions(String stOtherOptions)
    {
        _stNodeOtherJvmOptions = stOtherOptions;
    }

    public String getNodeOtherJvmOptions()
    {
        return _stNodeOtherJvmOptions;
    }

    public boolean isExternalJVMConfig()
    {
        return _bExternalJVMCofig;
    }
    
    public boolean isNodeServer()
    {
        // Only the AGENT process type counts as a node server; configDebug uses this to choose
        // debug-node.txt.
        if (_oResourceFactoryType == RFactoryType.AGENT)
            return true;
        return false;
    }
    
    public boolean isToolConfig()
    {
        return _bToolConfig;
    }

    public boolean isWebConfig()
    {
        return _bWebConfig;
    }
    
    public void toolConfigSkipSyncTagCheck(boolean inIsDriverNeeded) throws IOException,ConfigPropertiesException 
    {
        // Set before delegating so toolConfig skips validateDbAndFileSystemInSync even when it
        // builds a driver.
        _bSkipSyncTest = true;
        toolConfig(inIsDriverNeeded);
    }
    
    // This method will be called for tools which need access to resource model data, etc.
    public void toolConfig(boolean inIsDriverNeeded) throws IOException,ConfigPropertiesException 
    {
        // Tool mode needs a TOOL factory; the checked ConfigPropertiesException is used here
        // instead of the plain Exception the other entry points throw.
        if (_oResourceFactoryType == null || _oResourceFactoryType != RFactoryType.TOOL)
        {
            throw new ConfigPropertiesException("ResourceFactory not configured properly for tool mode:" + _oResourceFactoryType);
        }
        if (_bInitialized)
            return;
        // Tools set up Debug from TOOL_* properties first, then call loadSettings(false), so
        // configDebug and the js.debug* values never take effect in this mode.
        toolConfigDebug();
        loadSettings(false);
        configureLog4j();
        // The driver, and with it the sync check, is built only when the caller needs database
        // access; no pool is created on this path.
        if (inIsDriverNeeded)
        {
            createDriver();
            if (!_bSkipSyncTest)
                validateDbAndFileSystemInSync();
        }
        _bToolConfig = true;
        RemoteAppResourceProxy.initInstance(this);
        _bInitialized = true;
    }

    /**
     * The first call wins: later calls, even with another path or type, keep the existing
     * instance.
     */
    public static synchronized void initInstance(String inPath, RFactoryType inType)
    {
        if (_oSelf == null)
            _oSelf = new ResourceFactory(inPath, inType);
    }

    /**
     * Returns null until initInstance has run and after closeInstance.
     */
    public static ResourceFactory getInstance()
    {
        return _oSelf;
    }

    /**
     * Tears down in dependency order, pool before driver, then clears the initialized flag and
     * Debug before dropping the singleton so a later initInstance starts fresh.
     */
    public static void closeInstance()
    {
        if (_oSelf != null)
        {
            _oSelf.destroyPool();
            _oSelf.destroyDriver();
            _oSelf.cleanup();
            Debug.cleanup();
        }
        _oSelf = null;
    }

    public boolean isClearPW()
    {
    	return _bClearPW;
    }

    public boolean isChildFirstCL()
    {
    	return _bUseChildFirstCL;
    }
    
    /**
     * Requires js.useMule as well as UseMuleCLForTasklet, which defaults to true in product
     * config.
     */
    public boolean isMuleUseCLForTasklet()
    {
        if (!isMuleAvailable())
            return false;
        return _bUseMuleCLForTasklet;
    }

    public boolean isSSLEnabled()
    {
        return _bIsSSLEnabled;
    }

    public String getInstanceVersion()
    {
        return _stInstanceVersion;
    }

    public String getHostName()
    {
        return _stServerHostName;
    }

    public String getDatabaseType()
    {
        return _stDriverType;
    }

    public String getJdbcUrl()
    {
        return _stJdbcUrl;
    }

    public String getSchemaName()
    {
        return _stSchemaName;
    }

    public String getDbHostname()
    {
        return _stDbHost;
    }

    public int getRmiPort()
    {
        return _iRmiPort;
    }

    public int getHttpPort()
    {
        return _iWebServerHttpPort;
    }

    public int getSoapPort()
    {
        return _iWebServerSoapPort;
    }

    public int getHttpShutdownPort()
    {
        return _iWebServerShutdownPort;
    }

    public int getDatabasePort()
    {
        return _iDatabasePort;
    }

    public String getWebServerJvmOptions()
    {
        return _stWebServerJvmOptions;
    }

    public String getContainerJvmOptions()
    {
        return _stContainerJvmOptions;
    }

    public String getDatabaseJvmOptions()
    {
        return _stDatabaseJvmOptions;
    }
    
    public int getContainerMaxPoolSize()
    {
        return _iMaxPoolSize;
    }

    public int getContainerHoldPoolSize()
    {
        return _iHoldPoolSize;
    }

    public int getContainerInitPoolSize()
    {
        return _iInitPoolSize;
    }

    public int getServletMaxPoolSize()
    {
        return _iServletMaxPoolSize;
    }

    public int getServletHoldPoolSize()
    {
        return _iServletHoldPoolSize;
    }

    public int getServletInitPoolSize()
    {
        return _iServletInitPoolSize;
    }
    
    public boolean isTaskletClassloaderCache()
    {
    	return _bTaskletClassloaderCache;
    }

    public boolean isManualLaunch()
    {
        return _bIsManualLaunch;
    }
    
    public int getPartitionThreadCache()
    {
        return _iPartitionThreadCache;
    }

    /**
     * Scheduler values that come from the database, as the note above the fields says, are read
     * from SystemEmailCache and are only meaningful after loadProductConfigSettingsFromDB has run.
     */
    public boolean isSchedulerSharedDBCon()
    {
        return SystemEmailCache.getInstance().isSchedulerSharedDB();
    }

    public int getSchedulerScanTime()
    {
        return _iSchedulerScanTime;
    }

    public int getDBErrorRetryTime()
    {
        return _iDBErrorRetryTime;
    }

    public int getDBErrorRetryCount()
    {
        return _iDBErrorRetryCount;
    }

    public int getDBPoolWaitTime()
    {
        return _iDBPoolWaitTime;
    }

    public boolean getTaskBeanThreadJoin()
    {
        return _bTaskBeanThreadJoin;
    }
    
    public boolean isRetryJVMFailedJob()
    {
      return _bRetryJVMFailedJob;
    }
    
    public boolean isNorteraViewerPre260Enabled()
    {
      return _bNorteraViewerPre260Enabled;
    }
    
    public int getCustomStatusMsgMaxTip()
    {
      return _iCustomStatusMsgMaxTip;
    }
    
    public String getContainerStartupListenerImpl()
    {
        return _stContainerStartupListenerImpl;
    }


    public String getAgentContainerStartupListenerImpl()
    {
        return _stAgentContainerStartupListenerImpl;
    }

    public String getJVMContainerStartupListenerImpl()
    {
        return _stJVMContainerStartupListenerImpl;
    }
    
    public String getWebContainerStartupListenerImpl()
    {
        return _stWebContainerStartupListenerImpl;
    }

    public boolean getSchedulerPerPartition()
    {
        return SystemEmailCache.getInstance().isSchedulerPerPartition();
    }

    public int getSchedulerDefaultThreadSize()
    {
        return SystemEmailCache.getInstance().getDefaultThreadSize();
    }

    public int getNorteRaDirScanTime()
    {
        return _iNorteRaDirScanTime;
    }

    public int getEmailAlertScanTime()
    {
        return _iEmailAlertScanTime;
    }

    public int getWebServerSystemCacheScanTime()
    {
        return _iWebServerSystemCacheScanTime;
    }

    public int getWebServiceTimeout()
    {
        return _iWebServiceTimeout;
    }
    
    public int getDualInstanceCheckScanTime()
    {
        return _iDualInstanceCheckScanTime;
    }

    public int getJSFailoverScanTime()
    {
        return _iFailoverScanTime;
    }

    public int getMesosScriptMaxDBSize()
    {
        return _iMesosScriptMaxDBSize;
    }

    public int getGWTCompilerQueueThreadSize()
    {
        return _iGWTCompilerQueueThreadSize;
    }

    public boolean isMuleClientInitialize()
    {
        // Needs js.useMule, UseMuleCLForTasklet and MuleClientInitialize all enabled; with any one
        // off this returns false.
        if (!isMuleAvailable() || !isMuleUseCLForTasklet())
            return false;
        return _bIsMuleClientInitialize;
    }

    public boolean isMuleServerWSEnabled()
    {
        if (!isMuleAvailable())
            return false;
        return _bIsMuleServerWSEnabled;
    }

    public boolean isMuleConfigGUIEnabled()
    {
        if (!isMuleAvailable())
            return false;
        return _bIsMuleConfigGUIEnabled;
    }

    public boolean isMuleServerEnabled()
    {
        // Unlike the other Mule getters, the enabling flag here comes from the database-backed
        // SystemEmailCache rather than product-config.properties.
        if (!isMuleAvailable())
            return false;
        return SystemEmailCache.getInstance().isMuleEnabled();
    }
    
    public  int getWebGUISessionTimeout()
    {
        return _iWebGUISessionTimeout;
    }

    public int getMaxSchedScanThreads()
    {
        return _iMaxSchedScanThreads;
    }

    public boolean isPrimaryRestartFailoverEnabled()
    {
        return _bPrimaryRestartFailoverEnabled;
    }

    public String getPrimaryServer()
    {
        return _stPrimarySchedServer;
    }
    
    public String getSecondaryServer()
    {
        return _stSecondarySchedServer;
    }
    
    public boolean isWebletModeOnly()
    {
        return _bIsWebletModeOnly;
    }
    
    // table locking is only allowed on non-HSQL databases
    public boolean isDBLockingAllowed()
    {
        // An HSQL driver type always answers false; other types still need DBLockingSupport=true
        // in product config.
        if (!isBigDatabase())
            return false;
        return _bIsDbLockingSupported;
    }

    public boolean isGWTCompileCheckDate()
    {
        return _bIsGWTCompileCheckDate;
    }

    public boolean isLdapAuth()
    {
        return _bIsLdapAuth;
    }

    public boolean isLdapAllowOnlyLocal()
    {
        return _bLdapAllowOnlyLocal;
    }

    public String getLdapCustomProp()
    {
        return _stLdapCustomProp;
    }

    public LdapJsProtocol getLdapJsProtocol()
    {
        return _tLdapJsProtocol;
    }
     
    public LdapUserSearchScope getLdapUserSearchScope()
    {
        return _tLdapUserSearchScope;
    }

    public boolean isLdapVerboseMode()
    {
        return _bLdapVerboseMode;
    }
    
    public String getLdapAdminEmail()
    {
        return _stLdapAdminEmail;
    }

    public String getLdapUserEmail()
    {
        return _stLdapUserEmail;
    }

    public String getLdapUserFirst()
    {
        return _stLdapUserFirst;
    }

    public String getLdapUserLast()
    {
        return _stLdapUserLast;
    }

    public String getLdapSearchFilter()
    {
        return _stLdapSearchFilter;
    }

    public String getLdapSearchBase()
    {
        return _stLdapSearchBase;
    }
    
    public String[] getLdapSyncAttributes()
    {
        // Built once from the email, first and last name attributes in that order and reused;
        // entries are null where the LDAP file left them unset, and later field changes are not
        // reflected.
        if (_arLdapSearchAtt == null)
        {
            _arLdapSearchAtt = new String[3];
            _arLdapSearchAtt[0] = _stLdapUserEmail;
            _arLdapSearchAtt[1] = _stLdapUserFirst;
            _arLdapSearchAtt[2] = _stLdapUserLast;
        }
        return _arLdapSearchAtt;
    }

    public String getLdapDefaultDomain()
    {
        return _stLdapDefaultDomain;
    }


    // get the User name Attribute, such as 'cn' or 'uid'
    public String getLdapDefaultUserAtt()
    {
        return _stLdapDefaultUserAtt;
    }

    public String getLdapLoginDN()
    {
        return _stLdapLoginDN;
    }

    public String getLdapPass()
    {
        return _stLdapPass;
    }

    public String getLdapPasswordName()
    {
        return _stLdapPasswordName;
    }

    public int getLdapPort()
    {
        return _iLdapPort;
    }

    public String getLdapServer()
    {
        return _stLdapServer;
    }

    public LdapSecurity getLdapSecurity()
    {
        return _tLdapSecurity;
    }

    public LdapVersion getLdapVersion()
    {
        return _tLdapVersion;
    }

    public String getLdapKeyPass()
    {
        return _stLdapKeyPass;
    }

    public String getLdapKeyStore()
    {
        return _stLdapKeyStore;
    }

    public String getLdapKeyType()
    {
        return _stLdapKeyType;
    }
    
    public String getLdapTrustPass()
    {
        return _stLdapTrustPass;
    }

    public String getLdapTrustStore()
    {
        return _stLdapTrustStore;
    }
    
    public String getMesosMasterURL()
    {
        return _stMesosMasterURL;
    }

    public void setMesosMasterConfig(String inURL, String inUser, String inPass)
    {
        this._stMesosMasterURL = inURL;
        this._stMesosMasterUser = inUser;
        // A null password keeps the previous one, so callers can change URL and user without
        // resending it; a null URL or user is stored as given.
        if (inPass != null)
            this._stMesosMasterPass = inPass;
    }

    public String getMesosMasterUser()
    {
        return _stMesosMasterUser;
    }

    public String getMesosMasterPass()
    {
        return _stMesosMasterPass;
    }

    public boolean getMesosAcceptOffersDBInitValue()
    {
        return _bMesosAcceptOffersDBInitValue;
    }

    public void setMesosAcceptOffersDBInitValue(boolean flag)
    {
        _bMesosAcceptOffersDBInitValue = flag;
    }

    
    public String getCurrentSchedServer()
    {
        return _stCurrentSchedServer;
    }
    
    public String getWebserverJSURL()
    {
        if (_stWebserverJSURL == null)
        {
            String stProt = "http://";
            if (_bIsSSLEnabled)
                stProt = "https://";
            String schedserver = getCurrentSchedServer();
            String url = stProt + schedserver + ":" + _iWebServerHttpPort + "/jobserver";
            return url;
        }
        return _stWebserverJSURL;
    }

    public boolean isSingleNodeConfiguration()
    {
        // Single-node means no js.primarySchedServer was configured; loadSettings rejects a
        // secondary without a primary, so a secondary alone never reaches here.
        if (getPrimaryServer() == null)
            return true;
        return false;
    }
    
    /**
     * Returns false in weblet-only mode. Otherwise it is true only when the lower-cased host name
     * equals the lower-cased secondary.
     */
    public boolean isClientOnSecondarySchedServer()
    {
        // _stServerHostName is never null once loadSettings succeeds, because a blank
        // js.serverHostname throws there.
        if (isWebletModeOnly())
            return false;
        if (getSecondaryServer() == null)
        {
            return false;
        }
        else if (_stServerHostName.equals(getSecondaryServer()))
        {
            return true;
        }
        else
        {
            return false;
        }
    }
    
    // not exactly the same as isPrimaryActive().
    public boolean isClientOnPrimarySchedServer()
    {        
        // In weblet-only mode this host is never treated as a scheduler server, even in a
        // single-node setup.
        if (isWebletModeOnly())
            return false;
        // With no primary configured every non-weblet host counts as the primary.
        if (getPrimaryServer() == null)
        {
            return true;
        }
        else if (getPrimaryServer() != null && _stServerHostName.equals(getPrimaryServer()))
        {
            return true;
        }
        else
        {
            return false;
        }
    }
    
    public boolean isClientOnPrimaryOrSecondarySchedServer()
    {
        // True for either role; in a single-node setup the primary check alone makes this true.
        if (isClientOnPrimarySchedServer() || isClientOnSecondarySchedServer())
            return true;
        return false;
    }

    public boolean isClientOnCurrentSchedServer()
    {                
        // Weblet-only hosts never count as the current scheduler.
        if (isWebletModeOnly())
            return false;
        // With no primary configured, the current server was set to this host's own name in
        // loadSettings, so this shortcut agrees with it.
        if (getPrimaryServer() == null)
        {
            return true;
        }
        // Compares against the name set by loadSettings or by the failover setters; both sides are
        // lower-cased where loadSettings stored them.
        if (_stCurrentSchedServer != null && _stServerHostName.equals(_stCurrentSchedServer))
            return true;
        else
            return false;
    }
    
    public void setCurrentSchedServerToPrimary()
    {
        // Does nothing when no primary is configured, so the current server keeps its value.
        if (_stPrimarySchedServer != null)
            _stCurrentSchedServer = _stPrimarySchedServer;
    }

    public void setCurrentSchedServerToSecondary()
    {
        if (_stSecondarySchedServer != null)
            _stCurrentSchedServer = _stSecondarySchedServer;
    }
    
    public boolean isPrimaryActive()
    {
        // No failover pair configured counts as primary active.
        if (_stPrimarySchedServer == null  && _stSecondarySchedServer == null)
            return true;
        // A current server that was never set is also taken as primary active.
        if (_stCurrentSchedServer == null)
            return true;
        // After setCurrentSchedServerToSecondary with secondary "hostb", current "hostb" differs
        // from primary "hosta", so this returns false until the primary is set current again.
        if (_stCurrentSchedServer.equals(_stPrimarySchedServer))
            return true;
        else
            return false;
    }
    
    public String getLidInfo()
    {
        return _stLidInfo;
    }

    public String getRootPath()
    {
        return _stRootPath;
    }

    public DbPoolMgr getPool()
    {
        return _oPool;
    }

    public DbManager getDriver()
    {
        return _oDriver;
    }

    private void destroyDriver()
    {
        // Only drops the reference; any open connections belong to the pool, which closeInstance
        // destroys first.
        _oDriver = null;
    }

    private void destroyPool()
    {
        // Destroys the pool and clears the field so a later createPool or createServletPool can
        // build a new one.
        if (_oPool != null)
        {
            _oPool.destroy();
            _oPool = null;
        }
    }
    
    /**
     * Web mode pool; a servlet max of -1 uses the three-argument DbPoolMgr constructor, otherwise
     * max, init and hold sizes are passed, the last two defaulting to the max in loadSettings.
     */
    public void createServletPool()
    {
        if (_oPool == null)
        {
            if (_iServletMaxPoolSize == -1)
            {
                _oPool = new DbPoolMgr(_oDriver, 3);
            }
            else
            {
                _oPool = new DbPoolMgr(_oDriver, _iServletMaxPoolSize, _iServletInitPoolSize, _iServletHoldPoolSize);
            }
        }
    }
 
    /**
     * Container pool for server, agent and external JVM modes; same choice as createServletPool
     * but with the container sizes.
     */
    public void createPool()
    {
        if (_oPool == null)
        {
            if (_iMaxPoolSize == -1)
            {
                _oPool = new DbPoolMgr(_oDriver, 3);
            }
            else
            {
                _oPool = new DbPoolMgr(_oDriver, _iMaxPoolSize, _iInitPoolSize, _iHoldPoolSize);
            }
        }
    }

    private void createDriver()
    {
        // Picks the DbManager subclass by driver type; Oracle and PostgreSQL pass the schema name
        // to Schema, while HSQL and both MySQL types blank the stored schema name instead.
        if (_stDriverType.equals(ORACLE))
        {
            _oDriver = new DbManagerOracle (_stJdbcUrl,
                                            _stUserId,
                                            _stPass);
            Schema.setSchemaName(_stSchemaName);
        }
		else if (_stDriverType.equals(ORACLE2))
        {
            _oDriver = new DbManagerOracle2 (_stJdbcUrl,
                                            _stUserId,
                                            _stPass);
            Schema.setSchemaName(_stSchemaName);
		}
        else if (_stDriverType.equals(HSQL))
        {
            _oDriver = new DbManagerHsql (_stJdbcUrl,
                                            _stUserId,
                                            _stPass);
            _stSchemaName = "";
        }
        else if (_stDriverType.equals(PSQL))
        {
            _oDriver = new DbManagerPostgresql (_stJdbcUrl,
                                            _stUserId,
                                            _stPass);
            Schema.setSchemaName(_stSchemaName);
        }
        else if (_stDriverType.equals(MSQL))
        {
            _oDriver = new DbManagerMysql (_stJdbcUrl,
                                            _stUserId,
                                            _stPass);
            _stSchemaName = "";
        }
        else if (_stDriverType.equals(MSQL2))
        {
            _oDriver = new DbManagerMysql2 (_stJdbcUrl,
                                            _stUserId,
                                            _stPass);
            _stSchemaName = "";
        }
        // The WHERE 1=-1 clause matches no row, so this query only checks that the job table can
        // be reached; it is handed to the driver as its test SQL.
        String stSql = "SELECT 'xyz' AS ttt FROM " + Schema.JOB + " WHERE 1=-1";
        _oDriver.setTestSql(stSql);
    }
    
    private void configureLog4j()
    {
        // Reads root/conf/log4j.properties through log4j's PropertyConfigurator.
        PropertyConfigurator.configure(getRootPath() + FILESEP + "conf" + FILESEP + "log4j.properties");
    }
        
    public void loadResources(boolean inIsDebug) throws IOException,ConfigPropertiesException
    {
        // Public route to loadSettings; once settings are loaded, any later call, including one
        // from an entry point, returns at once because of the guard.
        loadSettings(inIsDebug);
    }
    
    private void loadLdapSettings() throws IOException,ConfigPropertiesException
    {
        // The flag is set before reading, so a missing file or a thrown exception is not retried
        // on a later call.
        if (_bLoadLdapSettingsLoaded)
            return;
        _bLoadLdapSettingsLoaded = true;
        
        // Depends on loadSettings having run, since _bIsLdapAuth is only set there from
        // js.ldapAuth.
        if (isLdapAuth())
        {
            FileInputStream fis = null;
            String rp = _stRootPath + FILESEP + "conf" + FILESEP;
            String fn = rp + LDAP_CONFIG_FILE;
            // if ldap file doesn't exist, don't load anything, then Ldap will not be initialized
            if (!new File(fn).exists())
                return;
            // Reaching here means the file exists; when it did not, every LDAP field kept its
            // initial value, including a null server.
            fis = new FileInputStream(new File(fn));
            Properties props = new Properties();
            try
            {
                props.load(fis);
            }
            finally
            {
                fis.close();
            }
            
            String stServer = props.getProperty("ldapServer");
            // ldapServer is the one required key; inside this block _bIsLdapAuth is true, so a
            // blank value always throws.
            if (stServer != null && stServer.trim().length() > 0)
            {
                _stLdapServer = stServer;
            }
            else if (_bIsLdapAuth)
            {
                // only required field for LDAP config file, other than the enabling of LDAP
                throw new ConfigPropertiesException("ldapServer property not set");
            }
            
            String stPort = props.getProperty("ldapPort");
            // Port is optional; blank leaves -1 and a non-number throws.
            if (stPort != null && stPort.trim().length() > 0)
            {
                try
                {
                    _iLdapPort = Integer.parseInt(stPort);
                }
                catch (NumberFormatException e) 
                {
                    throw new ConfigPropertiesException("ldapPort property not a number: " + e.getMessage());
                }
            }
            
            // Only the exact strings securetls, securessl and clientcert change the mode; "basic"
            // or any other value keeps BASIC.
            String stSecurity = props.getProperty("ldapSecurity", "basic");
            if (stSecurity.equals("securetls"))
                _tLdapSecurity = LdapSecurity.SECURE_TLS;
            else if (stSecurity.equals("securessl"))
                _tLdapSecurity = LdapSecurity.SECURE_SSL;
            else if (stSecurity.equals("clientcert"))
                _tLdapSecurity = LdapSecurity.CLIENT_CERT;

            String stLdapLoginDN = props.getProperty("ldapLoginDN");
            if (stLdapLoginDN != null && stLdapLoginDN.trim().length() > 0)
                _stLdapLoginDN = stLdapLoginDN;

            String stLdapLoginPass = props.getProperty("ldapLoginPass");
            if (stLdapLoginPass != null && stLdapLoginPass.trim().length() > 0)
                _stLdapPass = stLdapLoginPass;                
            // The decrypt step runs on the field's current value, which is still null when
            // ldapLoginPass was blank.
            if (!isClearPW())
            {
                try
                {
                    _stLdapPass = PWShufflerUtil.unwackUsingDes(_stLdapPass);
                }
                catch (PWShuffleException e)
                {
                    throw new ConfigPropertiesException("Problem decrypting LDAP DN password");
                }
            }

            // The "cn" default applies only when the key is absent; a key present with an empty
            // value leaves the field null.
            String stLdapDirectUserAtt = props.getProperty("ldapDirectUserAtt", "cn");
            if (stLdapDirectUserAtt != null && stLdapDirectUserAtt.length() > 0)
                _stLdapDefaultUserAtt = stLdapDirectUserAtt;

            String stLdapDirectDomain = props.getProperty("ldapDirectDomain");
            if (stLdapDirectDomain != null && stLdapDirectDomain.length() > 0)
                _stLdapDefaultDomain = stLdapDirectDomain;
            
            String stLdapPasswordName = props.getProperty("ldapPasswordName");
            if (stLdapPasswordName != null && stLdapPasswordName.trim().length() > 0)
                _stLdapPasswordName = stLdapPasswordName;                

            String stLdapUserSearchBase = props.getProperty("ldapUserSearchBase");
            if (stLdapUserSearchBase != null && stLdapUserSearchBase.length() > 0)
                _stLdapSearchBase = stLdapUserSearchBase;             
            
            String stLdapUserSearchFilter = props.getProperty("ldapUserSearchFilter");
            if (stLdapUserSearchFilter != null && stLdapUserSearchFilter.length() > 0)
                _stLdapSearchFilter = stLdapUserSearchFilter;             
            
            String stLdapUserSearchScope = props.getProperty("ldapUserSearchScope");
            if (stLdapUserSearchScope != null && stLdapUserSearchScope.length() > 0)
            {
                // Unrecognised scope strings keep the SUB default.
                if (stLdapUserSearchScope.equals("base"))
                    _tLdapUserSearchScope = LdapUserSearchScope.BASE;
                else if (stLdapUserSearchScope.equals("one"))
                    _tLdapUserSearchScope = LdapUserSearchScope.ONE ;
                else if (stLdapUserSearchScope.equals("sub"))
                    _tLdapUserSearchScope = LdapUserSearchScope.SUB;
                else if (stLdapUserSearchScope.equals("subtree"))
                    _tLdapUserSearchScope = LdapUserSearchScope.SUBTREE;
            }

            String stLdapVerboseMode = props.getProperty("ldapVerboseMode", "false");
            // Verbose mode turns on only for the exact string "true".
            if (stLdapVerboseMode.equals("true"))
                _bLdapVerboseMode = true;

            String stLdapTrustStore = props.getProperty("ldapTrustStore");
            if (stLdapTrustStore != null && stLdapTrustStore.length() > 0)
                _stLdapTrustStore = stLdapTrustStore;            

            String stLdapTrustPass = props.getProperty("ldapTrustPass");
            if (stLdapTrustPass != null && stLdapTrustPass.length() > 0)
                _stLdapTrustPass = stLdapTrustPass;
            // Same decrypt rule as the login password, applied to the trust store password.
            if (!isClearPW())
            {
                try
                {
                    _stLdapTrustPass = PWShufflerUtil.unwackUsingDes(_stLdapTrustPass);
                }
                catch (PWShuffleException e)
                {
                    throw new ConfigPropertiesException("Problem decrypting LDAP trust password");
                }
            }
            
            String stLdapKeyStore = props.getProperty("ldapKeyStore");
            if (stLdapKeyStore != null && stLdapKeyStore.length() > 0)
                _stLdapKeyStore = stLdapKeyStore;            

            String stLdapKeyPass = props.getProperty("ldapKeyPass");
            if (stLdapKeyPass != null && stLdapKeyPass.length() > 0)
                _stLdapKeyPass = stLdapKeyPass;
            // And again for the key store password; a blank property reaches the decrypt step as
            // null.
            if (!isClearPW())
            {
                try
                {
                    _stLdapKeyPass = PWShufflerUtil.unwackUsingDes(_stLdapKeyPass);
                }
                catch (PWShuffleException e)
                {
                    throw new ConfigPropertiesException("Problem decrypting LDAP key password");
                }
            }

            String stLdapKeyType = props.getProperty("ldapKeyType");
            if (stLdapKeyType != null && stLdapKeyType.length() > 0)
                _stLdapKeyType = stLdapKeyType;
            
            // First name, last name and email attribute names feed getLdapSyncAttributes.
            String stLdapUserFirst = props.getProperty("ldapUserFirst");
            if (stLdapUserFirst != null && stLdapUserFirst.trim().length() > 0)
                _stLdapUserFirst = stLdapUserFirst;
            
            String stLdapUserLast = props.getProperty("ldapUserLast");
            if (stLdapUserLast != null && stLdapUserLast.trim().length() > 0)
                _stLdapUserLast = stLdapUserLast;
            
            String stLdapUserEmail = props.getProperty("ldapUserEmail");
            if (stLdapUserEmail != null && stLdapUserEmail.trim().length() > 0)
                _stLdapUserEmail = stLdapUserEmail;
            
            String stLdapUserAdminEmailAlert = props.getProperty("ldapUserAdminEmailAlert");
            if (stLdapUserAdminEmailAlert != null && stLdapUserAdminEmailAlert.length() > 0)
                _stLdapAdminEmail = stLdapUserAdminEmailAlert;             
         
            String stLdapAllowOnlyLocal = props.getProperty("ldapAllowOnlyLocal", "true");
            // Local-only login stays on unless the value is exactly "false".
            if (stLdapAllowOnlyLocal.equals("false"))
                _bLdapAllowOnlyLocal = false;

            String stLdapGroupInfoProp = props.getProperty("ldapCustomProp");
            if (stLdapGroupInfoProp != null && stLdapGroupInfoProp.length() > 0)
                _stLdapCustomProp = stLdapGroupInfoProp;            
            
        }
    }
    
    private void loadSettings(boolean inIsDebug) throws IOException,ConfigPropertiesException
    {
        // The guard flag is set before any parsing, so an exception part way through leaves later
        // fields at their initial values and is not retried by a later call.
        if (_bLoadSettingsLoaded)
            return;
        _bLoadSettingsLoaded = true;
        FileInputStream fis = null;
        String rp = null;
        String fn = null;
        
        // These flags match exact strings: only "true" enables LDAP, only "false" turns clear
        // passwords off, and only "YES" marks a web-app launch.
        String cp = System.getProperty("js.ldapAuth", "false");
        if (cp.equals("true"))
            _bIsLdapAuth = true;

        cp = System.getProperty("js.clearPW", "true");
        if (cp.equals("false"))
            _bClearPW = false;

        cp = System.getProperty("js.webappLaunch", "NO");
        if (cp.equals("YES"))
            _bIsManualLaunch = false;
        else
            _bIsManualLaunch = true;
        
        try
        {
            // Boolean.valueOf accepts "true" in any case; anything else, including a missing
            // property, gives false.
            String stWebletModeOnly = System.getProperty("js.webletModeOnly", "false");
            _bIsWebletModeOnly = Boolean.valueOf(stWebletModeOnly).booleanValue();
        }
        catch (Exception e)
        {
            _bIsWebletModeOnly = false;
        }
        
        // Blank values are treated as not set, and the rest are trimmed and lower-cased.
        String stPrimary = System.getProperty("js.primarySchedServer");
        if (stPrimary != null && stPrimary.trim().equals(""))
            stPrimary = null;
        if (stPrimary != null)
            _stPrimarySchedServer = stPrimary.trim().toLowerCase();
        String stSecondary = System.getProperty("js.secondarySchedServer");
        if (stSecondary != null && stSecondary.trim().equals(""))
            stSecondary = null;
        if (stSecondary != null)
            _stSecondarySchedServer = stSecondary.trim().toLowerCase();

        // A secondary without a primary is rejected; for example js.secondarySchedServer=hostb
        // with no primary throws here.
        if ((_stPrimarySchedServer == null || _stPrimarySchedServer.trim().length() == 0) &&
              (_stSecondarySchedServer != null && _stSecondarySchedServer.trim().length() > 0))
        {
            throw new ConfigPropertiesException("primarySchedServer property must be set if secondary is set");
        }
        
        // The current server starts as the primary; when there is no primary it is set to this
        // host's name just below.
        _stCurrentSchedServer = _stPrimarySchedServer;
        
        String stHost = System.getProperty("js.serverHostname");
        if (stHost != null && stHost.trim().equals(""))
            stHost = null;
        if (stHost != null)
        {
            // The host name is stored trimmed and lower-cased, as the primary and secondary names
            // are, so the equality checks in isClientOn*SchedServer ignore the case they are given in.
            _stServerHostName = stHost.trim().toLowerCase();
            if (_stCurrentSchedServer == null)
                _stCurrentSchedServer = _stServerHostName;
        }
        else
        {
            // A host name is mandatory for every mode, and the scheduler role checks depend on it
            // being non-null.
            throw new ConfigPropertiesException("JS_SERVER_HOSTNAME env property is not set");        
        }
        
        // js.useSSL is optional; Boolean.valueOf treats "TRUE" or "true" as on and anything else
        // as off.
        cp = System.getProperty("js.useSSL");
        if (cp == null)
            cp = "false";
        _bIsSSLEnabled = Boolean.valueOf(cp).booleanValue();
        

        String defUri = System.getProperty("js.webserverJSURL");
        // Blank counts as unset, leaving the URL to be built from the current scheduler server.
        if (defUri == null || defUri.trim().length() == 0)
            defUri = null;
        if (defUri != null)
        {
            _stWebserverJSURL = defUri;
        }
        
        /*****************************
         * Server CNFIG PARAMETERS 
         *****************************/
        // REQUIRED 
        _stInstanceVersion = System.getProperty("js.jsInstanceVersion");
        // The instance version is required; a missing or empty value stops startup.
        if (_stInstanceVersion == null || _stInstanceVersion.equals(""))
        {
            throw new ConfigPropertiesException("jsInstanceVersion property not set and is requried");        
        }
        Debug.print_1("jsInstanceVersion=" + _stInstanceVersion,
                                      this);
        
        cp = System.getProperty("js.agentPort");
        // Optional; a blank or missing value leaves -1 and a non-number throws.
        if (cp != null && cp.trim().length() > 0)
        {
            try
            {
                _iNodeRmiPort = Integer.parseInt(cp);
            }
            catch (NumberFormatException e) 
            {
                throw new ConfigPropertiesException("agentPort property not a valid number: " + cp);
            }
        }
        Debug.print_1("agentPort=" + _iNodeRmiPort,
                                      this);

        // Put idle at startup only when the value is exactly "YES".
        cp = System.getProperty("js.putNodeIdle", "NO");
        if (cp != null && cp.equals("YES"))
            _bPutNodeIdleAtStartup = true;
        Debug.print_1("putNodeIdle=" + _bPutNodeIdleAtStartup,
                                      this);


        // The container remote, web HTTP and shutdown ports are required: a missing property
        // throws the not-set message, and an empty or non-numeric one throws the not-a-number
        // message.
        cp = System.getProperty("js.containerRemotePort");
        if (cp == null)
        {
            throw new ConfigPropertiesException("containerRemotePort property not set and is requried");
        }
        try
        {
            _iRmiPort = Integer.parseInt(cp);
        }
        catch (NumberFormatException e) 
        {
            throw new ConfigPropertiesException("containerRemotePort property not a valid number");
        }

        Debug.print_1("containerRemotePort=" + _iRmiPort,
                                      this);
        cp = System.getProperty("js.webServerHttpPort");
        if (cp == null)
        {
            throw new ConfigPropertiesException("webServerHttpPort property not set and is requried");
        }
        try
        {
            _iWebServerHttpPort = Integer.parseInt(cp);
        }
        catch (NumberFormatException e) 
        {
            throw new ConfigPropertiesException("webServerHttpPort property not a valid number");
        }

        Debug.print_1("containerRemotePort=" + _iWebServerHttpPort,
                                      this);
        
        cp = System.getProperty("js.webServerShutdownPort");
        if (cp == null)
        {
            throw new ConfigPropertiesException("webServerShutdownPort property not set and is requried");
        }
        try
        {
            _iWebServerShutdownPort = Integer.parseInt(cp);
        }
        catch (NumberFormatException e) 
        {
            throw new ConfigPropertiesException("webServerShutdownPort property not a valid number");
        }

        Debug.print_1("webServerShutdownPort=" + _iWebServerShutdownPort,
                                      this);

        // The SOAP port is optional, like the agent port.
        cp = System.getProperty("js.soapPort");
        if (cp != null && cp.trim().length() > 0)
        {
            try
            {
                _iWebServerSoapPort = Integer.parseInt(cp);
            }
            catch (NumberFormatException e) 
            {
                throw new ConfigPropertiesException("soapPort property not a valid number: " + cp);
            }
        }

        Debug.print_1("soapPort=" + _iWebServerSoapPort,
                                      this);
        
        cp = System.getProperty("js.useMule", "false");
        if (cp.equals("true"))
            _bUseMule = true;
        Debug.print_1("useMule=" + _bUseMule,
                                      this);


        // When a custom JDBC URL is set and the driver is not HSQL, the port, host and database
        // name steps below are skipped and the username becomes optional.
        cp = System.getProperty("js.dbCustomJDBCURL");
        if (cp != null && cp.trim().length() > 0)
            _stCustomJDBCURL = cp;

        
        // Missing JVM option strings become empty strings, so their getters never return null
        // after this.
        _stWebServerJvmOptions = System.getProperty("js.webServerJvmOptions");
        if (_stWebServerJvmOptions == null)
            _stWebServerJvmOptions = "";
        Debug.print_1("webServerJvmOptions=" + _stWebServerJvmOptions,
                                      this);
        
        _stContainerJvmOptions = System.getProperty("js.containerJvmOptions");
        if (_stContainerJvmOptions == null)
            _stContainerJvmOptions = "";

        Debug.print_1("conainerJvmOptions=" + _stContainerJvmOptions,
                                      this);

        _stDatabaseJvmOptions = System.getProperty("js.dbJvmOptions");
        if (_stDatabaseJvmOptions == null)
            _stDatabaseJvmOptions = "";

        Debug.print_1("dbJvmOptions=" + _stDatabaseJvmOptions,
                                      this);

        /* Configure Debug */
       
        if (System.getProperty("js.debug") != null)
            _stDebug = System.getProperty("js.debug");
        
        if (System.getProperty("js.debugLevel") != null)
            _stDebugLevel = System.getProperty("js.debugLevel");

        if (System.getProperty("js.debugClasses") != null)
            _stDebugClasses = System.getProperty("js.debugClasses");

        // configDebug needs the host name loaded above, since every debug path except the web
        // servlet one includes it.
        if (inIsDebug)
        {
            configDebug();
            Debug.print_1("debug=" + _stDebug, this);
            Debug.print_1("debugLevel=" + _stDebugLevel, this);
            Debug.print_1("debugClasses=" + _stDebugClasses, this);
        }

        /****************************
         * DATABASE AND TEMP PATH SETUP
         ****************************/

        cp = System.getProperty("js.dbDriverType");
        // Both sides are the same literal, so this branch is taken on every run: a dbDriverType
        // other than missing, empty or HSQL throws, and the type is set to HSQL.
        if ("JobServer-Standard".equals("JobServer-Standard"))
        {
            if (cp != null && !cp.equals("") && !cp.equals(HSQL))
            {
                throw new ConfigPropertiesException("JobServer-Standard version only allows dbDriverType property of " + HSQL);
            }
            _stDriverType = HSQL;
        }
        else
        {
            if (cp == null)
            {
                throw new ConfigPropertiesException("dbDriverType property not set and is requried");
            }
            if (!cp.equals(HSQL) &&
                !cp.equals(MSQL) &&
                !cp.equals(MSQL2) &&
                !cp.equals(ORACLE) &&
                !cp.equals(ORACLE2) &&
                !cp.equals(PSQL))
            {
                throw new ConfigPropertiesException("dbDriverType property not a valid type: " + cp);
            }
            _stDriverType = cp;
        }
        
        Debug.print_1("dbDriverType=" + _stDriverType, this);

        // The database port is required unless a custom URL is used with a non-HSQL driver.
        if (_stCustomJDBCURL == null || _stDriverType.equals(HSQL))
        {
            cp = System.getProperty("js.dbPort");
            if (cp == null)
            {
                throw new ConfigPropertiesException("dbPort property not set and is requried");        
            }
            try
            {
                _iDatabasePort = Integer.parseInt(cp);
            }
            catch (NumberFormatException e) 
            {
                throw new ConfigPropertiesException("databasePort property not a valid number");
            }
            Debug.print_1("dbPort=" + _iDatabasePort, this);           
        }

        if (_stCustomJDBCURL == null || _stDriverType.equals(HSQL))
        {
            _stDbHost = System.getProperty("js.dbHost");
            // A blank database host falls back to this server's own host name.
            if (_stDbHost == null || _stDbHost.trim().equals(""))
                _stDbHost = getHostName();
            Debug.print_1("dbHost=" + _stDbHost, this);

            _stDbName = System.getProperty("js.dbName");
            // A database name is required for every driver type except HSQL.
            if ((_stDbName == null || _stDbName.trim().equals("")) && !_stDriverType.equals(HSQL))
            {
                throw new ConfigPropertiesException("dbName property not set and is requried");        
            }
            Debug.print_1("dbName=" + _stDbName, this);
        }

        
        _stUserId = System.getProperty("js.dbUsername");
        // A username is required only when no custom JDBC URL is given; with a custom URL it may
        // be left out entirely.
        if ((_stUserId == null || _stUserId.trim().equals("")) && _stCustomJDBCURL == null)
        {
            throw new ConfigPropertiesException("dbUsername property not set and is requried");
        }
        Debug.print_1("dbUsername=" + _stUserId, this);

        // we only need a password if the username is set
        if (_stUserId != null && _stUserId.trim().length() > 0)
        {
            // A password becomes required as soon as a username is set, even with a custom URL.
            cp = System.getProperty("js.dbPassword");
            if (cp == null || cp.trim().equals(""))
            {
                throw new ConfigPropertiesException("dbPassword property not set and is requried when username is defined");
            }

            
            _stPass = cp;
            
            // Decryption applies only to the database password read in this block.
            if (!isClearPW())
            {
                try
                {
                    _stPass = PWShufflerUtil.unwackUsingDes(_stPass);
                }
                catch (PWShuffleException e)
                {
                    throw new ConfigPropertiesException("Problem decrypting db password key", e);
                }
            }
        }

        cp = System.getProperty("js.dbSchemaName");
        // A blank schema name becomes an empty string rather than null.
        if (cp == null || cp.trim().equals(""))
        {
            _stSchemaName = "";
        }
        else
        {
            _stSchemaName = cp;
        }
        Debug.print_1("dbSchemaName=" + _stSchemaName, this);

        // determine database url
        if (_stCustomJDBCURL != null)
            _stJdbcUrl = _stCustomJDBCURL;
        else if (_stDriverType.equals(HSQL))
            _stJdbcUrl = "jdbc:hsqldb:hsql://"   + _stDbHost + ":" + _iDatabasePort;
        else if (_stDriverType.equals(MSQL) || _stDriverType.equals(MSQL2))
            _stJdbcUrl = "jdbc:mysql://"  + _stDbHost + ":" + _iDatabasePort + "/" + _stDbName;
        else if (_stDriverType.equals(PSQL))
            _stJdbcUrl = "jdbc:postgresql://"  + _stDbHost + ":" + _iDatabasePort + "/" + _stDbName;
        else if (_stDriverType.equals(ORACLE))
            _stJdbcUrl = "jdbc:oracle:thin:@"  + _stDbHost + ":" + _iDatabasePort + ":" + _stDbName;
		else if (_stDriverType.equals(ORACLE2))
            _stJdbcUrl = "jdbc:oracle:thin:@//"  + _stDbHost + ":" + _iDatabasePort + "/" + _stDbName;
        else
            throw new ConfigPropertiesException("database driver type not valid: " + _stDriverType);
        Debug.print_1("jdbcUrl=" + _stJdbcUrl, this);

        // pool sizes
        cp = System.getProperty("js.maxPoolSize");
        // maxPoolSize is required; a missing value throws and a non-number throws.
        if (cp == null)
        {
            throw new ConfigPropertiesException("maxPoolSize property not set and is requried");        
        }
        try
        {
            _iMaxPoolSize = Integer.parseInt(cp);
        }
        catch (NumberFormatException e) 
        {
            throw new ConfigPropertiesException("maxPoolSize property not a valid number");
        }
        Debug.print_1("maxPoolSize=" + _iMaxPoolSize, this);
        
        
        // Hold and init sizes default to the max when missing or empty; for example maxPoolSize=10
        // alone gives hold 10 and init 10.
        if (System.getProperty("js.holdPoolSize") != null && !System.getProperty("js.holdPoolSize").equals(""))
        {
            cp = System.getProperty("js.holdPoolSize");
            try
            {
                _iHoldPoolSize = Integer.parseInt(cp);
            }
            catch (NumberFormatException e) 
            {
                throw new ConfigPropertiesException("holdPoolSize property not a valid number");
            }
        }
        else
        {
            _iHoldPoolSize = _iMaxPoolSize;                
        }
        Debug.print_1("holdPoolSize=" + _iHoldPoolSize, this);

        if (System.getProperty("js.initPoolSize") != null && !System.getProperty("js.initPoolSize").equals(""))
        {
            cp = System.getProperty("js.initPoolSize");
            try
            {
                _iInitPoolSize = Integer.parseInt(cp);
            }
            catch (NumberFormatException e) 
            {
                throw new ConfigPropertiesException("initPoolSize property not a valid number");
            }
        }
        else
        {
            _iInitPoolSize = _iMaxPoolSize;                
        }    
        Debug.print_1("initPoolSize=" + _iInitPoolSize, this);

        // Servlet pool sizes

        cp = System.getProperty("js.servletMaxPoolSize");
        // The servlet pool follows the same rules: max required, hold and init default to it.
        if (cp == null)
        {
            throw new ConfigPropertiesException("servletMaxPoolSize property not set and is requried");
        }
        try
        {
            _iServletMaxPoolSize = Integer.parseInt(cp);
        }
        catch (NumberFormatException e) 
        {
            throw new ConfigPropertiesException("maxPoolSize property not a valid number");
        }
        Debug.print_1("servletMaxPoolSize=" + _iServletMaxPoolSize, this);
        
        
        if (System.getProperty("js.servletHoldPoolSize") != null && !System.getProperty("js.servletHoldPoolSize").equals(""))
        {
            cp = System.getProperty("js.servletHoldPoolSize");
            try
            {
                _iServletHoldPoolSize = Integer.parseInt(cp);
            }
            catch (NumberFormatException e) 
            {
                throw new ConfigPropertiesException("servletHoldPoolSize property not a valid number");
            }
        }
        else
        {
            _iServletHoldPoolSize = _iServletMaxPoolSize;                
        }
        Debug.print_1("servletHoldPoolSize=" + _iServletHoldPoolSize, this);

        if (System.getProperty("js.servletInitPoolSize") != null && !System.getProperty("js.servletInitPoolSize").equals(""))
        {
            cp = System.getProperty("js.servletInitPoolSize");
            try
            {
                _iServletInitPoolSize = Integer.parseInt(cp);
            }
            catch (NumberFormatException e) 
            {
                throw new ConfigPropertiesException("servletInitPoolSize property not a valid number");
            }
        }
        else
        {
            _iServletInitPoolSize = _iServletMaxPoolSize;
        }    
        Debug.print_1("servletInitPoolSize=" + _iServletInitPoolSize, this);
        
        /******************************
         * Product Configuration
         ******************************/
        rp = _stRootPath + FILESEP + "conf" + FILESEP;
        // The product config file is optional; when it is missing the method returns here and
        // every product setting keeps its field initializer.
        fn = rp + PRODUCT_CONFIG_FILE;
        // if product config file doesn't exist, don't load anything
        if (!new File(fn).exists())
            return;
        // The stream is closed in finally, so a malformed file still releases it before the
        // exception propagates.
        fis = new FileInputStream(new File(fn));
        try
        {
            _oProductConfigProps.load(fis);
        }
        finally
        {
            fis.close();
        }
        
        // Captured before syncTimeZone can move the JVM default to the database setting, so this
        // keeps the operating-system zone.
        _stOSTimeZoneID = java.util.TimeZone.getDefault().getID();
        // Parsed values below zero and unparsable text both leave 300, because the field is preset
        // before parsing.
        String strSchedScanTime = _oProductConfigProps.getProperty("SchedulerScanTime", "300");
        _iSchedulerScanTime = 300;
        try
        {
            _iSchedulerScanTime = Integer.parseInt(strSchedScanTime);
            if (_iSchedulerScanTime < 0)
                _iSchedulerScanTime = 300;
        }
        catch (NumberFormatException exNoCare) {}

        String strDBErrRetryTime = _oProductConfigProps.getProperty("DBErrorRetryTime", "300");
        _iDBErrorRetryTime = 300;
        try
        {
            _iDBErrorRetryTime = Integer.parseInt(strDBErrRetryTime);
            if (_iDBErrorRetryTime < 0)
                _iDBErrorRetryTime = 300;
        }
        catch (NumberFormatException exNoCare) {}

        String strDBErrRetryCount = _oProductConfigProps.getProperty("DBErrorRetryCount", "3");
        _iDBErrorRetryCount = 3;
        try
        {
            _iDBErrorRetryCount = Integer.parseInt(strDBErrRetryCount);
            if (_iDBErrorRetryCount < 0)
                _iDBErrorRetryCount = 3;
        }
        catch (NumberFormatException exNoCare) {}

        // When the file is read, a missing key yields 3 and a negative value falls back to 3;
        // without the file the field keeps its initial 1.
        String strDBPoolWaitTime = _oProductConfigProps.getProperty("DBPoolWaitTime", "3");
        _iDBPoolWaitTime = 3;
        try
        {
            _iDBPoolWaitTime = Integer.parseInt(strDBPoolWaitTime);
            if (_iDBPoolWaitTime < 0)
                _iDBPoolWaitTime = 3;
        }
        catch (NumberFormatException exNoCare) {}

        // Each listener class name is null when absent or blank, so callers only need a null
        // check.
        _stContainerStartupListenerImpl = _oProductConfigProps.getProperty("ContainerStartupListenerImpl");
        if (_stContainerStartupListenerImpl != null && _stContainerStartupListenerImpl.trim().length() == 0)
            _stContainerStartupListenerImpl = null;
        
        _stAgentContainerStartupListenerImpl = _oProductConfigProps.getProperty("AgentContainerStartupListenerImpl");
        if (_stAgentContainerStartupListenerImpl != null && _stAgentContainerStartupListenerImpl.trim().length() == 0)
            _stAgentContainerStartupListenerImpl = null;
        
        _stJVMContainerStartupListenerImpl = _oProductConfigProps.getProperty("JVMContainerStartupListenerImpl");
        if (_stJVMContainerStartupListenerImpl != null && _stJVMContainerStartupListenerImpl.trim().length() == 0)
            _stJVMContainerStartupListenerImpl = null;

        _stWebContainerStartupListenerImpl = _oProductConfigProps.getProperty("WebContainerStartupListenerImpl");
        if (_stWebContainerStartupListenerImpl != null && _stWebContainerStartupListenerImpl.trim().length() == 0)
            _stWebContainerStartupListenerImpl = null;
        
        // The boolean keys below match exact lower-case strings, so "FALSE" or "TRUE" leaves the
        // default in place.
        String strRetryValue = _oProductConfigProps.getProperty("RetryJVMFailedJob", "true");
        if (strRetryValue.equals("false"))
        {
            _bRetryJVMFailedJob = false;
        }

        strRetryValue = _oProductConfigProps.getProperty("SoafacesViewerPre260Enabled", "false");
        if (strRetryValue.equals("true"))
        {
            _bNorteraViewerPre260Enabled = true;            
        }

        // No lower bound is applied; only unparsable text falls back to 48.
        String strTmpVal = _oProductConfigProps.getProperty("CustomStatusMsgMaxTip", "48");
        try
        {
            _iCustomStatusMsgMaxTip = Integer.valueOf(strTmpVal);
        }
        catch (NumberFormatException ignore)
        {
            _iCustomStatusMsgMaxTip = 48;
        }

        strRetryValue = _oProductConfigProps.getProperty("TaskBeanThreadJoin", "true");
        if (strRetryValue.equals("false"))
        {
            _bTaskBeanThreadJoin = false;            
        }
        
        strRetryValue = _oProductConfigProps.getProperty("DBLockingSupport", "false");
        if (strRetryValue.equals("true"))
        {
            _bIsDbLockingSupported = true;            
        }

        // Values under 2 are raised to 2, for example 1 becomes 2; unparsable text gives 4.
        String strMaxScanThreadValue = _oProductConfigProps.getProperty("MaxSchedScanThreads", "4");
        try
        {
            _iMaxSchedScanThreads = Integer.parseInt(strMaxScanThreadValue);
            if (_iMaxSchedScanThreads < 2)
                _iMaxSchedScanThreads = 2;
        }
        catch (NumberFormatException ignore)
        {
            _iMaxSchedScanThreads = 4;
        }

        // -1 is kept as is; any other value below 60 is raised to 60, so 30 and -5 both become 60.
        String strWebSessionTimeoutValue = _oProductConfigProps.getProperty("WebSessionTimeout", "-1");
        try
        {
            _iWebGUISessionTimeout = Integer.parseInt(strWebSessionTimeoutValue);
            if (_iWebGUISessionTimeout < 60 && _iWebGUISessionTimeout != -1)
                _iWebGUISessionTimeout = 60;
        }
        catch (NumberFormatException ignore)
        {
            _iWebGUISessionTimeout = -1;
        }

        // The thread size is at least 1; zero or negative values become 1.
        strTmpVal = _oProductConfigProps.getProperty("GWTCompilerQueueThreadSize", "1");
        try
        {
            _iGWTCompilerQueueThreadSize = Integer.parseInt(strTmpVal);
            if (_iGWTCompilerQueueThreadSize < 1)
                _iGWTCompilerQueueThreadSize = 1;
        }
        catch (NumberFormatException ignore)
        {
            _iGWTCompilerQueueThreadSize = 1;
        }
        
        // Scan times below 30 are raised to 30; unparsable text gives 120.
        strTmpVal = _oProductConfigProps.getProperty("NorteRaDirScanTime", "120");
        try
        {
            _iNorteRaDirScanTime = Integer.parseInt(strTmpVal);
            if (_iNorteRaDirScanTime < 30)
                _iNorteRaDirScanTime = 30;
        }
        catch (NumberFormatException ignore)
        {
            _iNorteRaDirScanTime = 120;
        }

        // Zero is kept as is, while 1 to 9 and negatives are replaced by 120.
        strTmpVal = _oProductConfigProps.getProperty("EmailAlertScanTime", "120");
        try
        {
            _iEmailAlertScanTime = Integer.parseInt(strTmpVal);
            if (_iEmailAlertScanTime < 10 && _iEmailAlertScanTime != 0)
                _iEmailAlertScanTime = 120;
        }
        catch (NumberFormatException ignore)
        {
            _iEmailAlertScanTime = 120;
        }

        // Values below 10 are raised to 10 rather than reset to the default.
        strTmpVal = _oProductConfigProps.getProperty("WebServerSystemCacheScanTime", "120");
        try
        {
            _iWebServerSystemCacheScanTime = Integer.parseInt(strTmpVal);
            if (_iWebServerSystemCacheScanTime < 10)
                _iWebServerSystemCacheScanTime = 10;
        }
        catch (NumberFormatException ignore)
        {
            _iWebServerSystemCacheScanTime = 120;
        }
        
        // A missing key gives 50, values under 1 become 1, and unparsable text gives 20.
        strTmpVal = _oProductConfigProps.getProperty("WebServiceTimeout", "50");
        try
        {
            _iWebServiceTimeout = Integer.parseInt(strTmpVal);
            if (_iWebServiceTimeout < 1)
                _iWebServiceTimeout = 1;
        }
        catch (NumberFormatException ignore)
        {
            _iWebServiceTimeout = 20;
        }
        
        // Negative values and unparsable text both give 60; zero is kept.
        strTmpVal = _oProductConfigProps.getProperty("DualInstanceCheckScanTime", "60");
        try
        {
            _iDualInstanceCheckScanTime = Integer.parseInt(strTmpVal);
            if (_iDualInstanceCheckScanTime < 0)
                _iDualInstanceCheckScanTime = 60;
        }
        catch (NumberFormatException ignore)
        {
            _iDualInstanceCheckScanTime = 60;
        }
        
        // A missing key gives 40 MB; negatives and unparsable text give 10 MB before scaling, so
        // 40 ends up as 40000000 bytes; values above 2147 exceed the int range when scaled.
        strTmpVal = _oProductConfigProps.getProperty("MaxUploadFileSize", "40");
        try
        {
            _iMaxUploadFileSize = Integer.parseInt(strTmpVal);
            if (_iMaxUploadFileSize < 0)
                _iMaxUploadFileSize = 10;
        }
        catch (NumberFormatException ignore)
        {
            _iMaxUploadFileSize = 10;
        }
        // stored as megs, change to bytes
        _iMaxUploadFileSize = _iMaxUploadFileSize * 1000000;

        // Any value below 1, zero included, ends up as 30.
        strTmpVal = _oProductConfigProps.getProperty("FailoverScanTime", "30");
        try
        {
            _iFailoverScanTime = Integer.parseInt(strTmpVal);
            if (_iFailoverScanTime == 0)
                _iFailoverScanTime = 0;
            
            if (_iFailoverScanTime < 1)
                _iFailoverScanTime = 30;
        }
        catch (NumberFormatException ignore)
        {
            _iFailoverScanTime = 30;
        }

        String mesosGWTRetryValue = _oProductConfigProps.getProperty("GWTCompileCheckDate", "true");
        if (mesosGWTRetryValue.equals("false"))
        {
            _bIsGWTCompileCheckDate = false;            
        }

        // Values below 255, zero included, become 1024.
        String mesosScriptMaxDBSize = _oProductConfigProps.getProperty("MesosScriptMaxDBSize", "1024");
        try
        {
            _iMesosScriptMaxDBSize = Integer.parseInt(mesosScriptMaxDBSize);
            if (_iMesosScriptMaxDBSize == 0)
                _iMesosScriptMaxDBSize = 0;
            
            if (_iMesosScriptMaxDBSize < 255)
                _iMesosScriptMaxDBSize = 1024;
        }
        catch (NumberFormatException ignore)
        {
            _iMesosScriptMaxDBSize = 1024;
        }

        String mesosRestart = _oProductConfigProps.getProperty("PrimeFailoverRestartEnabled", "false");
        if (mesosRestart.equals("true"))
        {
            _bPrimaryRestartFailoverEnabled = true;            
        }

        String cfg = _oProductConfigProps.getProperty("MuleConfigGUIEnabled", "true");
        if (cfg.equals("false"))
        {
            _bIsMuleConfigGUIEnabled = false;            
        }

        cfg = _oProductConfigProps.getProperty("MuleClientInitialize", "true");
        if (cfg.equals("false"))
        {
            _bIsMuleClientInitialize = false;            
        }

        cfg = _oProductConfigProps.getProperty("MuleServerWSEnabled", "false");
        if (cfg.equals("true"))
        {
            _bIsMuleServerWSEnabled = true;            
        }

        // Child-first class loading and the Mule tasklet class loader stay on unless their keys
        // are exactly "false"; the tasklet class loader cache is off unless exactly "true".
        cfg = _oProductConfigProps.getProperty("ChildFirstClassloading", "true");
        if (cfg.equals("false"))
        {
            _bUseChildFirstCL = false;            
        }
        
        cfg = _oProductConfigProps.getProperty("UseMuleCLForTasklet", "true");
        if (cfg.equals("false"))
        {
            _bUseMuleCLForTasklet = false;            
        }
        
        cfg = _oProductConfigProps.getProperty("TaskletClassloaderCache", "false");
        if (cfg.equals("true"))
        {
            _bTaskletClassloaderCache = true;            
        }
    }

    private synchronized void cleanup()
    {
        // Only the initialized flag is cleared; loaded settings stay in memory, and the one-shot
        // load guards stay set.
        _bInitialized = false;
    }

    /**
     * Writes the in-memory product properties back to root/conf/product-config.properties;
     * Properties.store writes its own header and does not keep comments from the earlier file.
     */
    public void xflushProductConfigPropertyFile() throws IOException
    {
        // Locking on the properties object keeps this write from interleaving with the getters and
        // the other flush method.
        synchronized(_oProductConfigProps)
        {
            String rp = _stRootPath + FILESEP + "conf" + FILESEP;
            String fn = rp + PRODUCT_CONFIG_FILE;
            File f = new File(fn);
            if (!f.exists())
            {
                f.createNewFile();
            }

            // The file is replaced in full by the current property set.
            FileOutputStream fos = new FileOutputStream(new File(fn));
            _oProductConfigProps.store(fos, "JobServer Product Configuration Settings");
            fos.close();
        }
    }
    
    /**
     * Takes parallel arrays: inValues[i] is stored under inKeys[i], so inValues must be at least
     * as long as inKeys.
     */
    @SuppressWarnings("unused")
    private synchronized void xflushProductConfigPropertyFileAndSave(String[] inKeys, String[] inValues) throws IOException
    {
        synchronized(_oProductConfigProps)
        {
            String rp = _stRootPath + FILESEP + "conf" + FILESEP;
            String fn = rp + PRODUCT_CONFIG_FILE;
            File f = new File(fn);
            if (!f.exists())
            {
                f.createNewFile();
            }
            
            // Keys are applied before the write, so the file and the in-memory settings end up
            // identical.
            for (int i=0; i<inKeys.length; i++)
            {
                _oProductConfigProps.setProperty(inKeys[i], inValues[i]);
            }
            
            FileOutputStream fos = new FileOutputStream(new File(fn));
            _oProductConfigProps.store(fos, "JobServer Product Configuration Settings");
            fos.close();

        }
    }
    
    public String getOSTimeZoneID()
    {
        return _stOSTimeZoneID;
    }

    public String getProductTimeZoneID()
    {
        return SystemEmailCache.getInstance().getTimeZone();
    }

    public Muftah getMuftah()
    {
        // Loaded lazily on first use if no entry point has loaded it yet, and cached after that.
        if (_oMuftah == null)
            _oMuftah = SystemInfo.loadMuftah(_stRootPath);
        return _oMuftah;
    }
    
    private void toolConfigDebug()
    {
        // The tool debug file defaults to /tmp/debug.txt on a "/" system and is used unless
        // TOOL_DEBUG_FILE is set.
        Debug.setDebugPath(System.getProperty("TOOL_DEBUG_FILE", FILESEP + "tmp" + FILESEP + "debug.txt"));
        String cp = System.getProperty("TOOL_DEBUG_MODE", "on");
        if (cp.equals("off"))
        {
            Debug.setDebug(false);
        }
		else
		{
            Debug.setDebug(true);
		}
        // The level defaults to 3; a non-numeric TOOL_DEBUG_LEVEL throws NumberFormatException out
        // of toolConfig.
        cp = System.getProperty("TOOL_DEBUG_LEVEL", "3");
        Debug.setLevel(Integer.parseInt(cp));
        Debug.setDebugClasses(System.getProperty("TOOL_DEBUG_CLASSES", "ALL"));
        Debug.print_1("debug=" + _stDebug, this);
        Debug.print_1("debugLevel=" + _stDebugLevel, this);
        Debug.print_1("debugClasses=" + _stDebugClasses, this);
    }

    private void configDebug()
    {
       // Checks run in this order: external JVM, then AGENT, then web config, then default; for
       // example an external JVM with run 42 on host "hosta" logs to
       // root/EJS-DATA/debug-log/hosta/extjvm-42-debug.txt.
       if (isExternalJVMConfig())
            Debug.setDebugPath(_stRootPath +
                                               FILESEP +
                                               EJS_LOG_DIR_ROOT +
                                               FILESEP  +
                                               DEBUG_DIR +
                                               FILESEP + ResourceFactory.getInstance().getHostName() +
                                               FILESEP + "extjvm-" + _lExternalJVMRunID + "-" + DEBUG_FILE);
        else if (isNodeServer())
            Debug.setDebugPath(_stRootPath +
                                               FILESEP +
                                               EJS_LOG_DIR_ROOT +
                                               FILESEP  +
                                               DEBUG_DIR +
                                               FILESEP + ResourceFactory.getInstance().getHostName() +
                                               FILESEP + DEBUG_NODE_FILE);
        else if (isWebConfig())
             Debug.setDebugPath(_stRootPath +
                                                FILESEP +
                                                EJS_LOG_DIR_ROOT +
                                                FILESEP  +
                                                DEBUG_DIR +
                                                FILESEP + ResourceFactory.getInstance().getHostName() +
                                                FILESEP + DEBUG_WEB_FILE);
        else
            Debug.setDebugPath(_stRootPath +
                                   FILESEP +
                                   EJS_LOG_DIR_ROOT +
                                   FILESEP  +
                                   DEBUG_DIR +
                                   FILESEP + ResourceFactory.getInstance().getHostName() +
                                   FILESEP + DEBUG_FILE);

        // Only "true" or "false", after trimming, change Debug's on/off state; other values leave
        // it unchanged.
        if (_stDebug != null)
        {
			if (_stDebug.trim().equals("true"))
                Debug.setDebug(true);
            else if (_stDebug.trim().equals("false"))
                Debug.setDebug(false);
		}
        int iDLevel = 0;
        // A non-numeric js.debugLevel throws NumberFormatException out of loadSettings; the
        // classes list is passed on even when null.
        if (_stDebugLevel != null)
        {
            iDLevel = Integer.parseInt(_stDebugLevel);
            Debug.setLevel(iDLevel);
        }
        Debug.setDebugClasses(_stDebugClasses);
    }

    public void webServletDebugConfig(String rp)
    {
        // Debug output goes to WEB-INF/debug.txt under the given servlet path, without the host
        // name directory configDebug uses.
        Debug.setDebugPath(rp +
                                      FILESEP +
                                      "WEB-INF" +
                                      FILESEP  +
                                      DEBUG_FILE);

        if (_stDebug != null)
        {
			if (_stDebug.trim().equals("true"))
                Debug.setDebug(true);
            else if (_stDebug.trim().equals("false"))
                Debug.setDebug(false);
		}
        int iDLevel = 0;
        if (_stDebugLevel != null)
        {
            iDLevel = Integer.parseInt(_stDebugLevel);
            Debug.setLevel(iDLevel);
        }
        Debug.setDebugClasses(_stDebugClasses);
    }

    public String getTaskLogFilePath(long lPermId,
                                     long lRunId,
                                     long lTaskRef)
    {
        // For permission 7, run 42 and task 3 this yields
        // root/EJS-DATA/ej-run/perm-data/7/run-log/42/tb-3.txt.
        String stFullName = getRootPath() + FILESEP + EJS_LOG_DIR_ROOT + FILESEP +
                            EJ_DATA_DIR + FILESEP +
                            PERM_DIR + FILESEP + lPermId + FILESEP + RUN_LOG_DIR + FILESEP +
                            lRunId + FILESEP + TASKBEAN_LOG_FILE +
                            lTaskRef + ".txt";
        return stFullName;
    }
    
    public String getSysLogFilePath(long lLogId)
    {
        // Log 5 maps to root/EJS-DATA/sys-log/sys-log-5.txt.
        String stFullName = getRootPath() + FILESEP + EJS_LOG_DIR_ROOT + FILESEP +
                            SYS_LOG_DIR + FILESEP +
                            SYS_LOG_FILE + lLogId + ".txt";
        return stFullName;
    }
    
    public String getAgentSysLogFilePath(long inNodeId, long inLogId)
    {
        // Node 2, log 9 maps to root/EJS-DATA/node-log/2/sys-log-9.txt.
        String stFullName = getRootPath() + FILESEP + EJS_LOG_DIR_ROOT + FILESEP +
                            NODE_LOG_DIR + FILESEP + inNodeId + FILESEP + 
                            SYS_LOG_FILE + inLogId + ".txt";
        return stFullName;

    }
    
    public File getTaskBeanRepositoryDir()
    {
        // Reads the root path from the singleton rather than from this object.
        return new File(getInstance().getRootPath() + FILESEP + JOBBEAN_DIR);
    }
    
    public String getProdConfigProperty(String inKey)
    {
        // Reads share the lock that the flush methods hold while writing.
        synchronized (_oProductConfigProps)
        {
            return _oProductConfigProps.getProperty(inKey);
        }
    }

    public String getProdConfigProperty(String inKey, String inDefault)
    {
        synchronized (_oProductConfigProps)
        {
            return _oProductConfigProps.getProperty(inKey, inDefault);
        }
    }
    
    // any file separator other than '/' is treated as Windows
    public static boolean isMicrosoft()
    {
        // A "\" separator, or any other one that is not "/", is reported as Microsoft.
        if (FILESEP.equals("/"))
            return false;
        return true;
    }

    public static boolean isUnix()
    {
        if (FILESEP.equals("/"))
            return true;
        return false;
    }

    public void setEJHandler(EJHandler oEJHandler)
    {
        this._oEJHandler = oEJHandler;
    }

    public EJHandler getEJHandler()
    {
        return _oEJHandler;
    }

    /**
     * Loads the partition and system caches from the database, then copies the Mesos settings and,
     * for WEBSERVER, AGENT and TOOL processes, this host's node record. Any exception is logged
     * and rethrown after the connection is closed, so startup stops. syncTimeZone runs after
     * the connection is closed. createDriver must already have run, because the connection comes
     * from getDriver().
     */
    private void loadProductConfigSettingsFromDB() throws Exception
    {
        // Opened directly from the driver, not the pool, so this works before a pool exists, as in
        // serverConfigPart1.
        DbConnection con = getDriver().getDbConnection();

        try
        {
            // The group partition cache is loaded first, then the system cache from which the
            // Mesos values and scheduler settings are read.
            GroupPartitionEmailCache.getInstance().loadFromDb(con);
            
            SystemEmailCache.getInstance().loadFromDb(con);
            // These copies replace any values set earlier through setMesosMasterConfig.
            _stMesosMasterURL = SystemEmailCache.getInstance().getMesosMasterURL();
            _stMesosMasterUser = SystemEmailCache.getInstance().getMesosMasterUser();
            _stMesosMasterPass = SystemEmailCache.getInstance().getMesosMasterPass();
            _bMesosAcceptOffersDBInitValue = SystemEmailCache.getInstance().isMesosAcceptOffersDB();
            
            // JOBSERVER and JVMSERVER skip the node lookup, so their node ID stays at its initial
            // value unless setNodeID is called elsewhere.
            if (_oResourceFactoryType == RFactoryType.WEBSERVER ||
			    _oResourceFactoryType == RFactoryType.AGENT ||
				_oResourceFactoryType == RFactoryType.TOOL)
            {
                // The node is looked up by this host's name; with no matching record the node
                // fields keep their previous values.
                NodeEngineModel oNode = NodeEngineReader.findNode(con, getHostName());
                if (oNode != null)
                {
                    setNodeID(oNode.idNode);
                    setNodeName(oNode.stName);
                    setNodeOnly(oNode.bNodeOnly);
                    setNodeMaxJvmMem(oNode.iMaxJvmMem);
                    setNodeOtherJvmOptions(oNode.stOtherJvmOptions);
                }
            }
        }
        catch (Exception e)
        {
            WebLog.getInstance().logError("Problem accessing database when loading GroupPartition/SystemEmail info", e);
            WebLog.getInstance().logError("Shutting down the Server due to severe error. Server type: " + _oResourceFactoryType);
            throw e;
        }
        finally
        {
            if (con != null)
                con.close();
        }

        // Runs after the connection is closed; an invalid time zone throws from here without being
        // logged by this method.
        syncTimeZone();
    }

    // There is a system property value in the database and in the SystemEmail in memory cache.
    // This method synchronizes the JVM default time zone to that value.
    public void syncTimeZone() throws Exception
    {
        // the TimeZone system property could be Null in that it just wasn't set yet.
        // if it is set and it is different that what the JVM is currently set as
        // then set it.  If the string is not a valid TimeZone string an exception is thrown.
        String stTZ = SystemEmailCache.getInstance().getTimeZone();
        // A null or empty time zone leaves the JVM default as it is.
        if (stTZ != null && stTZ.length() > 0)
        {
            stTZ = stTZ.trim();
            // No change is made when the JVM already uses the requested zone ID.
            if (!java.util.TimeZone.getDefault().getID().equals(stTZ))
            {
                TimeZone tmpTZ = TimeZone.getTimeZone(stTZ);
                // TimeZone.getTimeZone returns the GMT zone for unknown IDs, so a mismatch in ID
                // marks an invalid name; for example "Europe/Pariss" comes back as "GMT" and
                // throws here.
                if (!tmpTZ.getID().equals(stTZ))
                    throw new Exception("TimeZone property not a valid value: " + stTZ);
                // Changes the default zone for the whole JVM, not only for this component.
                TimeZone.setDefault(tmpTZ);
            }
        }
    }

    public void setMuleFullClassLoader(ClassLoader inCL)
    {
        _oMuleFullClassLoader = inCL;
    }
    
    public ClassLoader getMuleFullClassLoader()
    {
        return _oMuleFullClassLoader;
    }

    public void setMuleMinClassLoader(ClassLoader inCL)
    {
        _oMuleMinClassLoader = inCL;
    }
    
    public ClassLoader getMuleMinClassLoader()
    {
        return _oMuleMinClassLoader;
    }
 
    public ClassLoader getWebServerSharedClassLoader()
    {
        return _oWebServerSharedClassLoader;
    }
    
    public void setWebServerSharedClassLoader(ClassLoader inCL)
    {
        _oWebServerSharedClassLoader = inCL;
    }

    public ClassLoader getJobServerSharedClassLoader()
    {
        return _oJobServerSharedClassLoader;
    }

    public void setJobServerSharedClassLoader(ClassLoader inCL)
    {
        _oJobServerSharedClassLoader = inCL;
    }

    public void setMuleContext(MuleContext inMuleContext)
    {
    	_oDefaultMuleContext = inMuleContext;
    }
    
    public MuleContext getMuleContext()
    {
    	return _oDefaultMuleContext;
    }

    public void setMuleClient(MuleClient inMuleClient)
    {
    	_oDefaultMuleClient = inMuleClient;
    }
    
    public MuleClient getMuleClient()
    {
    	return _oDefaultMuleClient;
    }

    public void setMuleClientInitializeSetup(MuleClientInitializeSetup inSetup)
    {
    	_oMuleClientInitializeSetup = inSetup;
    }
    
    public MuleClientInitializeSetup getMuleClientInitializeSetup()
    {
    	return _oMuleClientInitializeSetup;
    }

    /*****************************************************
    // Description:
    // Checks to see if a DB has been filled that should be tied to this job server standard installation.
    // If a sync file does not exist yet create one as well as the system info record if one does not
    // yet exist.
    // if a system info record exists with a value and no sync file exists then throw a ConfigPropertiesException
    // if a sync file exists with a value and system info has no value then throw a ConfigPropertiesException
    *****************************************************/
    private void validateDbAndFileSystemInSync() throws ConfigPropertiesException
    {
        // Compares the sync tag stored in the database with the one in
        // root/EJS-DATA/version/sync-system-info, creating a new tag when neither side has one and
        // throwing ConfigPropertiesException on any mismatch.
        DbConnection con = null;
        try
        {
            try 
            {
                // When no connection can be opened, the check is skipped and _oSystemInfoModel
                // stays null.
                con = _oDriver.getDbConnection();
            }
            catch (SQLException e)
            {
                // just let the servlet write out a message saying system not installed
                return;
            }
            
            JSSystemInfoModel infoModel = JSSystemInfoReader.getSystemInfoModel(con);
            _oSystemInfoModel = infoModel;
            // Paths come from the singleton, which is this object when an entry point calls the
            // check.
            ResourceFactory rf = ResourceFactory.getInstance();
            File iFile = new File(rf.getRootPath() + ResourceFactory.FILESEP + ResourceFactory.EJS_LOG_DIR_ROOT + 
                                  ResourceFactory.FILESEP + "version" + ResourceFactory.FILESEP + "sync-system-info");
            // No sync file yet: a tag already in the database means this installation points at
            // another installation's database, which throws.
            if (!iFile.exists())
            {
                if (infoModel.getSystemSyncTag() != null)
                {
                    throw new ConfigPropertiesException("\nYour environment is not in sync; please check that your installation is using the correct database. Sync key exists in database but not in file. Contact Example Vendor support for assistance.\n");
                }
                
                // Creates EJS-DATA/version if needed before creating the empty sync file.
                iFile.getParentFile().mkdirs();
                // createNewFile returns false when the file could not be created, for example
                // because it now exists, and that also stops startup.
                if (!iFile.createNewFile())
                {
                    throw new ConfigPropertiesException("Not able to create sync key file: " + iFile.getAbsolutePath());                    
                }
                
                if (infoModel.getSystemSyncTag() != null)
                    throw new ConfigPropertiesException("\nYour environment is not in sync; please check that your installation is using the correct database. Sync key exists in database but not in file. Contact Example Vendor support for assistance.\n");
                
                // the sync file is blank and the system info is blank
                Date dt = new Date();
                // For the standard product, creation and update dates are written only if the
                // database has no creation date yet, and the cached model is updated to match.
                if (getInstance().getMuftah().isStandardProduct())
                {
                    if (infoModel.getSystemSyncTagCreate() == null)
                    {
                        JSSystemInfoModel m = new JSSystemInfoModel();
                        m.setSystemSyncTagCreate (dt);
                        m.setSystemSyncTagUpdate (dt);
                        JSSystemInfoWriter.updateModel(con, m);
                        _oSystemInfoModel.setSystemSyncTagCreate(dt);
                        _oSystemInfoModel.setSystemSyncTagUpdate(dt);
                    }
                }
                // create system info syncKey value and write to file
                createSyncTagInDbAndFile(con, iFile, dt);
            }
            else
            {
                // File present: blank tags on either side are treated as missing and the rest are
                // trimmed, so "abc" in the file and "abc " in the database match.
                String stFileTag = JSSystemInfoReader.getSystemSyncTagFromFile(iFile);
                if (stFileTag != null && stFileTag.trim().length() == 0)
                    stFileTag = null;
                else if (stFileTag != null)
                    stFileTag = stFileTag.trim();
                String dbTag = infoModel.getSystemSyncTag();
                if (dbTag != null && dbTag.trim().length() == 0)
                    dbTag = null;
                else if (dbTag != null)
                    dbTag = dbTag.trim();
                
                // Cases: tag only in database throws, tag only in file throws, neither creates a
                // new tag, and both present must be equal.
                if (stFileTag == null && dbTag != null)
                {
                    throw new ConfigPropertiesException("\nYour environment is not in sync; please check that your installation is using the correct database. Installation sync key exists in database but not in file. Contact Example Vendor support for assistance.\n");
                }

                if (stFileTag != null && dbTag == null)
                {
                    throw new ConfigPropertiesException("\nYour environment is not in sync; please check that your installation is using the correct database. Installation sync key exists in file but not in database. Contact support for assistance.\n");
                }
                
                // Neither side has a tag, so a new one is written to both.
                if (stFileTag == null && dbTag == null)
                {
                    createSyncTagInDbAndFile(con, iFile, new java.util.Date());
                }
                else if (!dbTag.equals(stFileTag))
                {
                    throw new ConfigPropertiesException("\nYour environment is not in sync; please check that your installation is using the correct database: database tag:" + dbTag + " | install tag:" +  stFileTag + ". Contact Example Vendor support for assistance.\n");                    
                }
            }
        }
        catch (SQLException e)
        {
            // Database and file errors are wrapped so callers only handle
            // ConfigPropertiesException.
            throw new ConfigPropertiesException(e.getMessage(), e);
        }
        catch (IOException e)
        {
            throw new ConfigPropertiesException(e.getMessage(), e);
        }
        finally
        {
            if (con != null)
                con.close();
        }
    }

    /**
     * Creates a fresh tag, stores it with the given update date in the database and then in the
     * file, and returns the database writer's result.
     */
    public boolean createSyncTagInDbAndFile(DbConnection inCon, File inFile, Date inDate) throws SQLException, IOException
    {
        JSSystemInfoModel infoModel = new JSSystemInfoModel();
        
        // The seed is the current milliseconds followed by a random double, passed to
        // Hasher.getQuickHexHash to produce the tag.
        String timeMilisHash = System.currentTimeMillis() + String.valueOf(Math.random());
        String myHash = Hasher.getQuickHexHash(timeMilisHash);
        infoModel.setSystemSyncTag(myHash);
        infoModel.setSystemSyncTagUpdate(inDate);
        // The database is written before the file, so an IOException from the file write leaves
        // the new tag only in the database.
        boolean b = JSSystemInfoWriter.updateModel(inCon, infoModel);
        JSSystemInfoWriter.updateSystemSyncTagToFile(inFile, myHash);
        return b;
    }

    public JSSystemInfoModel getJSSystemInfoModel()
    {
        return _oSystemInfoModel;
    }


    public void setJSSystemInfoModel(JSSystemInfoModel in)
    {
        _oSystemInfoModel = in;
    }

    private void cleanJobxExportDir()
    {
        String fs = ResourceFactory.FILESEP;
        String rp = getRootPath();
        String tmpName = rp +
                         fs + "sys" +
                         fs + "app" +
                         fs + "webapps" +
                         fs +  "jobserver" + fs;
        // For root /opt/js and host "hosta" this is
        // /opt/js/sys/app/webapps/jobserver/tmp-dwnld/hosta; it is removed only if it exists.
        String expDirName = tmpName + "tmp-dwnld" + fs + getHostName();
        File expDir = new File(expDirName);
        if (expDir.exists())
        {
            DirectoryUtil.deleteDirList(expDir);
        }
    }

    
    public boolean isBigDatabase()
    {
        // Every driver type other than HSQL counts as a big database.
        if (_stDriverType.equals(HSQL))
            return false;
        return true;
    }

    public int getMaxUploadFileSize()
    {
        // Returns bytes when product-config.properties was read, since loadSettings scales the
        // configured megabytes by 1000000.
        return _iMaxUploadFileSize;
    }
}
