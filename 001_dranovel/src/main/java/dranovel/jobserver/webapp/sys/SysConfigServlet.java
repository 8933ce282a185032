/*
 * Starts and stops the job server web application inside a servlet container. init first builds
 * the shared singletons (web config, logging, ResourceFactory, LazyProcessor, EJobServerProxy) and
 * starts background threads. It then loads Mule when available, clears this host's upload temp
 * directory, and builds a shared class loader for service jars before running any configured
 * startup listener. Startup failures caught in these steps are logged and end the JVM with
 * System.exit(1). destroy releases the singletons, asks each thread held in a field to shut down,
 * and then also exits the JVM.
 */
package dranovel.jobserver.webapp.sys;

import echopoint.ui.Installer;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

import org.apache.log4j.Logger;
import org.nortera.bundle.container.ContainerStartupListener;

import dranovel.common.util.Debug;
import dranovel.common.util.DirectoryUtil;
import dranovel.jobserver.core.flow.LazyProcessor;
import dranovel.jobserver.core.log.SysLog;
import dranovel.jobserver.gwt.rpc.JSSerializationPolicyFinder;
import dranovel.jobserver.util.CheckRuksawWebTypeThread;
import dranovel.jobserver.util.ChildClassLoader;
import dranovel.jobserver.util.ContainerLogger;
import dranovel.jobserver.util.EJobServerProxy;
import dranovel.jobserver.util.JSMonitorFailoverThread;
import dranovel.jobserver.util.MuleLoaderUtil;
import dranovel.jobserver.util.MuleWebServerConfig;
import dranovel.jobserver.util.MuleWebServerMuleClientAccess;
import dranovel.jobserver.util.NodeMonitorFailoverThread;
import dranovel.jobserver.util.NodeSystemAlertThread;
import dranovel.jobserver.util.ResourceFactory;
import dranovel.jobserver.util.SOAFaceletsJarExpanderThread;
import dranovel.jobserver.util.SystemAlertThread;
import dranovel.jobserver.util.WebServerCacheRefreshThread;
import dranovel.wgf.acl.User;
import dranovel.wgf.base.WebAppConfig;
import dranovel.wgf.base.WebEmailHandler;
import dranovel.wgf.base.WebHandler;
import dranovel.wgf.base.WebLog;

public final class SysConfigServlet extends HttpServlet {

	/**
	 * Users registered through addUser, keyed by user name; adding a second user with the same
	 * name replaces the first.
	 */
	private HashMap database = new HashMap();
	
	static {
		// Runs once when the class loads, before the container calls init on any instance.
		echopoint.ui.Installer.register();
		dranovel.wgf.base.Installer.register();
	}

		
	/**
	 * Verbosity taken from the debug init parameter in init; 1 or more enables this servlet's own
	 * log lines. It stays 0 until init parses it.
	 */
	private int debug = 0;

    /**
     * Handles to background threads started in configureEJResources. Each stays null when its
     * start condition is not met, which is why destroy checks for null before shutting one down.
     */
    private SOAFaceletsJarExpanderThread _oSOAJarExpanderThread = null;
	private SystemAlertThread _oEmailAlertJSAvailCheckThread = null;
	private NodeSystemAlertThread _oNodeEmailAlertJSAvailCheckThread = null;
	private JSMonitorFailoverThread _oJSMonitorFailoverThread = null;
	private NodeMonitorFailoverThread _oNodeMonitorFailoverThread = null;
	private WebServerCacheRefreshThread _oWebServerCacheRefreshThread = null;
	private DetectDownNodesJobsThread _oDetectDownNodesJobsThread = null;
	private DetectDownMesosJobsThread _oDetectDownMesosJobsThread = null;

	/**
	 * Undoes startup: drops the database context attribute, closes the log and config singletons,
	 * destroys the resource pool, signals each started thread to shut down, closes LazyProcessor
	 * and then terminates the process.
	 */
	public void destroy() {

		if (debug >=1) {
			log("Destroying JobServer Servlet");
		}

        getServletContext().removeAttribute("ejob_database_key");

        WebLog.closeInstance();

        WebAppConfig.closeInstance();

		ResourceFactory.getInstance().getPool().destroy();

        if (_oSOAJarExpanderThread != null) {
            _oSOAJarExpanderThread.shutdownThread();
        }

		if (_oEmailAlertJSAvailCheckThread != null) {
_oEmailAlertJSAvailCheckThread.shutdownThread();
}

		if (_oNodeEmailAlertJSAvailCheckThread != null) {
_oNodeEmailAlertJSAvailCheckThread.shutdownThread();
}

		if (_oJSMonitorFailoverThread != null) {
_oJSMonitorFailoverThread.shutdownThread();
}

		if (_oNodeMonitorFailoverThread != null) {
_oNodeMonitorFailoverThread.shutdownThread();
}

		if (_oWebServerCacheRefreshThread != null) {
_oWebServerCacheRefreshThread.shutdownThread();
}

	    LazyProcessor.getInstance().close();


        // Ends the whole JVM, not just this web application, so everything else running in the
        // same container process stops too.
        System.exit(1);
        
	}

	/**
	 * The order matters: resources first, then the debug level, then Mule, then the temp cleanup,
	 * then the web container class loader, which depends on the Mule loader set earlier.
	 */
	public void init() throws ServletException {

		 // Must run first because it creates ResourceFactory, WebLog and the other singletons that
		 // every later step here reads.
		 configureEJResources();

	   	 String param = getServletConfig().getInitParameter("debug");
	     // A missing parameter gives null, and Integer.parseInt throws NumberFormatException for
	     // null as for any non-numeric text; both cases fall back to 0.
	     try {
	   		 debug = Integer.parseInt(param);
	     } catch (Throwable t) {
	   		 debug = 0;
	     }

		

	     if (debug >= 1) {
	         log("Initializing JobServer Servlet");
	   	 }
		 
		 Debug.print_1("init()", this);


		 // Mule runs before initJSWebContainer because that method picks up the Mule class loader
		 // stored here; without it, the thread's context loader is used instead.
		 if (ResourceFactory.getInstance().isMuleAvailable()) {
		     configureMule();
		 }
		 
		 
		 // With FILESEP "/" and host name "node1", this yields "/WEB-INF/tmp_run_upload/node1"
		 // under the servlet's real path, so each host clears only its own directory.
		 String tmpDirPath = ResourceFactory.FILESEP + "WEB-INF" + ResourceFactory.FILESEP + "tmp_run_upload" + ResourceFactory.FILESEP + ResourceFactory.getInstance().getHostName();
		 String tmpDirFullPath = ResourceFactory.getInstance().getServletRealPath() + tmpDirPath;
		 File oDir = new File(tmpDirFullPath);
		 // Removes uploads left from an earlier run; when the directory does not exist, nothing is
		 // done.
		 if (oDir.exists()) {
		 	DirectoryUtil.deleteDirList(oDir);
		 }
		 
		 initJSWebContainer();

	}

	/**
	 * Stores the user under its name; a duplicate name overwrites the earlier entry.
	 */
	public void addUser(User user) {
	    database.put(user.getName(), user);
	}

	/**
	 * Builds the singletons in dependency order, derives the instance labels from the license,
	 * checks the database, and starts the background threads. Any Throwable is logged and ends the
	 * JVM.
	 */
	private void configureEJResources() throws ServletException {

		
		try {

			WebAppConfig.initInstance(this);
            WebHandler wh = new WebHandler(this);
            WebEmailHandler weh = new WebEmailHandler();
            SysLog.initInstance(wh, weh);
			ContainerLogger.initialize(wh, weh);
			WebLog.initInstance(this);
			Logger.getLogger(SysConfigServlet.class).info("JS with log4j logging setup");
			// ResourceFactory is rooted at the EJS_HOME system property and, from here on,
			// supplies the license and scan-time settings read below.
			ResourceFactory.initInstance(System.getProperty("EJS_HOME"), ResourceFactory.RFactoryType.WEBSERVER);
			ResourceFactory.getInstance().webServletConfig(getServletContext().getRealPath(ResourceFactory.FILESEP));
           
			//Set JS licence instance type attribute env variable
			//(e.g.  QA/Dev etc)
			//Also set the instance display name (JS env variable)
			String jsInstanceType = "";
			// For example, license "PRODUCT-QA" gives type "QA", "DEMO-TRIAL" gives "TRIAL",
			// either production type gives an empty type, and an unknown value "X" is used as is.
			String jsInstanceDisplayName = ResourceFactory.getInstance().getJSSystemInfoModel().getInstanceDisplayName();
			if (ResourceFactory.getInstance().getMuftah().getLicenseTypeInfo().equals("PRODUCT-PURCHASE") 
					|| ResourceFactory.getInstance().getMuftah().getLicenseTypeInfo().equals("PRODUCT-TRIAL")) {
				
				//production license
				
			} else if (ResourceFactory.getInstance().getMuftah().getLicenseTypeInfo().equals("PRODUCT-QA")) {
				
				//qa license
				jsInstanceType = "QA";
				
			} else if (ResourceFactory.getInstance().getMuftah().getLicenseTypeInfo().equals("PRODUCT-DEV")) {
				
				//dev license
				jsInstanceType = "DEV";
				
			} else if (ResourceFactory.getInstance().getMuftah().getLicenseTypeInfo().equals("DEMO-TRIAL")) {
				
				//demo license
				jsInstanceType = "TRIAL";
				
			} else {
				
				//other licence types
				jsInstanceType = ResourceFactory.getInstance().getMuftah().getLicenseTypeInfo();
				
			}
			// The separator is added only when both the type and a non-blank display name exist:
			// "QA" with "Main" becomes "QA: ", while an empty type stays empty.
			if (jsInstanceType.length() > 0 && jsInstanceDisplayName != null && jsInstanceDisplayName.trim().length() > 0) {
				
				//add a ":" separator
				jsInstanceType += ": ";
				
			}
			getServletContext().setAttribute("JS_ENV_INSTANCE_TYPE", jsInstanceType);
			getServletContext().setAttribute("JS_ENV_INSTANCE_DISPLAY_NAME", jsInstanceDisplayName);
			
			Debug.print_1("debug test", this);
			LazyProcessor.getInstance();
            // The processor is started here and closed in destroy.
            LazyProcessor.getInstance().start();

           

           

			// An invalid license only logs a warning; startup continues.
			if (!ResourceFactory.getInstance().getMuftah().isMuftahValid()) {
				WebLog.getInstance().logWarn("License not valid - " + ResourceFactory.getInstance().getMuftah().muftahParseMsg());
			}

			EJobServerProxy.initInstance(ResourceFactory.getInstance());
			JSSerializationPolicyFinder.initInstance();


			if (EJobServerProxy.getInstance().getDbDriver() != null) {
				WebLog.getInstance().logMsg("DB Mgr ready");
			} else {
				WebLog.getInstance().logWarn("Problem with db Mgr");
			}

			// A missing DB pool is fatal and exits at once, whereas a missing driver above only
			// logs a warning.
			if (EJobServerProxy.getInstance().getDbPool() != null) {
				WebLog.getInstance().logMsg("DB pool ready");
			} else {
				WebLog.getInstance().logWarn("Problem creating db pool");	
				WebLog.getInstance().logError("Shutting down the Web Server due to severe error");
                System.exit(1);
			}
			

			//compilation queue for autogeneration of GWT rpc compiled services
			GWTCompilerQueueThread.initInstance();
			// initInstance must come before getInstance so the singleton exists when it is
			// started.
			GWTCompilerQueueThread.getInstance().start();
			
			WebLog.getInstance().logMsg("GWT Compiler Thread Started");
	
			//facelets jar expander thread
            int iSOAScanInMinutes = ResourceFactory.getInstance().getNorteRaDirScanTime();
            _oSOAJarExpanderThread = new SOAFaceletsJarExpanderThread(iSOAScanInMinutes);
            _oSOAJarExpanderThread.start();

            WebLog.getInstance().logMsg("SFB Expander Thread Started");
            
            //webserver system cache refresh
            int iWebServerCacheRefreshInMinutes = ResourceFactory.getInstance().getWebServerSystemCacheScanTime();
            _oWebServerCacheRefreshThread = new WebServerCacheRefreshThread(iWebServerCacheRefreshInMinutes);
            _oWebServerCacheRefreshThread.start();

            WebLog.getInstance().logMsg("WebServer System Cache Thread Started");

            //check ruksaw webtype configuration
            CheckRuksawWebTypeThread oRuksawWebTypeThread = new CheckRuksawWebTypeThread();
            oRuksawWebTypeThread.start();
			

			//agent monitoring
			if (!ResourceFactory.getInstance().isWebletModeOnly() && !ResourceFactory.getInstance().getMuftah().isStandardProduct()) {
	
				//start process to scan and send alert 
	            int iAlertScanInMinutes = ResourceFactory.getInstance().getEmailAlertScanTime();
	            // Agent-side monitoring runs only outside weblet-only mode and for a non-standard
	            // product. A scan time of 0 disables the alert thread; any other value is passed
	            // to it as the scan interval.
	            if (iAlertScanInMinutes == 0) {
	            	WebLog.getInstance().logMsg("Agent System Alert Thread Disabled");
	            } else {
	                _oNodeEmailAlertJSAvailCheckThread = new NodeSystemAlertThread(iAlertScanInMinutes);
	                _oNodeEmailAlertJSAvailCheckThread.start();
	                WebLog.getInstance().logMsg("Agent System Alert Thread Started");
	            }
	            
	      		//check if jobserver agent failover is set
	      		//0 = disabled system
	      		//>0 = nb of minutes between consecutive tests
	      		int iJSFailoverScanTime = ResourceFactory.getInstance().getJSFailoverScanTime();
	      		if (iJSFailoverScanTime == 0) {
	      			WebLog.getInstance().logMsg("Agent JS Failover Thread Disabled");
	      		} else {
	                // initInstance has to precede getInstance so the singleton holds this scan
	                // time.
	                NodeMonitorFailoverThread.initInstance(iJSFailoverScanTime);
	                _oNodeMonitorFailoverThread = NodeMonitorFailoverThread.getInstance();
	                _oNodeMonitorFailoverThread.start();
	                WebLog.getInstance().logMsg("Agent JS Failover Thread Started");
	            }

			}

			
			// Scheduler-side monitoring runs outside weblet-only mode when this client sits on the
			// primary or secondary scheduler server. It can run together with the agent branch
			// above, and both read the same scan times.
			if (!ResourceFactory.getInstance().isWebletModeOnly() && ResourceFactory.getInstance().isClientOnPrimaryOrSecondarySchedServer()) {
				
				//start process to scan and send alert 
	            int iAlertScanInMinutes = ResourceFactory.getInstance().getEmailAlertScanTime();
	            if (iAlertScanInMinutes == 0) {
	            	WebLog.getInstance().logMsg("System Alert Thread Disabled");
	            } else {
	                _oEmailAlertJSAvailCheckThread = new SystemAlertThread(iAlertScanInMinutes);
	                _oEmailAlertJSAvailCheckThread.start();
	                WebLog.getInstance().logMsg("System Alert Thread Started");
	            }
	            
	      		//check if jobserver failover is set
	      		//0 = disabled system
	      		//>0 = nb of minutes between consecutive tests
	      		int iJSFailoverScanTime = ResourceFactory.getInstance().getJSFailoverScanTime();
	      		if (iJSFailoverScanTime == 0) {
	      			WebLog.getInstance().logMsg("JS Failover Thread Disabled");
	      		} else {
	                JSMonitorFailoverThread.initInstance(iJSFailoverScanTime);
	                _oJSMonitorFailoverThread = JSMonitorFailoverThread.getInstance();
	                _oJSMonitorFailoverThread.start();
	                WebLog.getInstance().logMsg("JS Failover Thread Started");
	            }
	
	
				// Jobs on down agents are watched only for a non-standard product with an agent
				// port configured.
				if (!ResourceFactory.getInstance().getMuftah().isStandardProduct() && ResourceFactory.getInstance().isAgentPortConfigured()) {
		            //detect jobs on down agents
		            DetectDownNodesJobsThread.initInstance(120, 900);
		    		_oDetectDownNodesJobsThread = DetectDownNodesJobsThread.getInstance();
		    		_oDetectDownNodesJobsThread.start();
				}
				
				
				if (!ResourceFactory.isMicrosoft()) {
				    // 1*20*60 evaluates to 1200 and 30*60 to 1800; this thread is skipped when
				    // ResourceFactory reports a Microsoft platform.
				    DetectDownMesosJobsThread.initInstance(1*20*60, 30*60);
		            _oDetectDownMesosJobsThread = DetectDownMesosJobsThread.getInstance();
		            _oDetectDownMesosJobsThread.start();
				}
	
			}

			WebLog.getInstance().logMsg("JobServer Web Applications Initialized.");			


		} catch (Throwable e) {

			// WebLog is null if the failure happened before WebLog.initInstance, so the trace goes
			// to standard error instead; either way the JVM exits.
			if (WebLog.getInstance() == null) {
				
				e.printStackTrace();
				System.exit(1);
				
			} else {
				WebLog.getInstance().logError("Shutting down the Web Server due to severe error", e);
				System.exit(1);					
			}

		}
	}

	/**
	 * Loads the Mule jars into a new class loader, stores it in ResourceFactory for
	 * initJSWebContainer, and runs the Mule web server configuration when enabled. Any Exception
	 * exits the JVM.
	 */
	private void configureMule() {
		try {
		    Object obj = null;
		    if (ResourceFactory.getInstance().isMuleAvailable()) {
		        ClassLoader cl = MuleLoaderUtil.loadJSWebServerMuleJARs(Thread.currentThread().getContextClassLoader(), true, false);
		        ResourceFactory.getInstance().setMuleFullClassLoader(cl);
		        
		        MuleWebServerMuleClientAccess.initInstance(cl);
		        
	            if (ResourceFactory.getInstance().isMuleServerWSEnabled()) {
	                MuleWebServerConfig oMuleConfig = new MuleWebServerConfig();
	                oMuleConfig.execute(cl);
	                // Waits for the configuration thread to finish, so isError reflects its final
	                // result.
	                oMuleConfig.join();
	                if (oMuleConfig.isError()) {
	                    // Turns the error flag into an exception, so the catch below logs it and
	                    // exits.
	                    throw new Exception();
	                }
	            }
		        
		    }
		    
		} catch (Exception e) {
            WebLog.getInstance().logError("Shutting down the Web Serve due to Mule startup error", e);
            System.exit(1);
		}
		
	}

	/**
	 * Builds the shared service class loader on top of the Mule loader (or the context loader),
	 * stores it in ResourceFactory, and runs the configured startup listener through it.
	 */
	private void initJSWebContainer() {
	    try {
	        
	        ClassLoader muleClazzLoader = ResourceFactory.getInstance().getMuleFullClassLoader();
	        if (muleClazzLoader == null) {
	            muleClazzLoader = Thread.currentThread().getContextClassLoader();
	        }
	        ClassLoader js_gwtservices_sharedclassloader = createServersGWTServicesSharedClazzLoader(muleClazzLoader);
	        ResourceFactory.getInstance().setWebServerSharedClassLoader(js_gwtservices_sharedclassloader);

	        //load and execute the ClazzLoader listener if specified
	        String containerListenerClazz = ResourceFactory.getInstance().getWebContainerStartupListenerImpl();
	        if (containerListenerClazz != null) {
	            initWebContainerStartupListener(js_gwtservices_sharedclassloader, containerListenerClazz);
                WebLog.getInstance().logMsg("Found and executed WebContainerStartupListener: " + containerListenerClazz);
	        }
	        
	    } catch (Exception e) {
            WebLog.getInstance().logError("Problem during ContainerStartupListener execution", e);
            System.exit(1);
	    }
	}
    
	/**
	 * Collects every jar in common-lib/services and common-lib/gwt under the root path. For
	 * example, services holding a.jar and b.txt with no gwt directory gives one URL. When neither
	 * directory exists, parent itself is returned.
	 */
	private ClassLoader createServersGWTServicesSharedClazzLoader(ClassLoader parent) throws MalformedURLException {
	    
        ArrayList<String> jarPaths = null;
        URL[] urls = null;
        
        //reads jars from the services directory
        String sServicesDirectory = ResourceFactory.getInstance().getRootPath() + ResourceFactory.FILESEP
                + "common-lib" + ResourceFactory.FILESEP + "services";
        File oServicesDirectory = new File(sServicesDirectory);
        if (oServicesDirectory.exists() && oServicesDirectory.isDirectory()) {
            jarPaths = new ArrayList<String>();
            File[] oServicesDirectoryList = oServicesDirectory.listFiles();
            for (int i=0; i<oServicesDirectoryList.length; i++) {
                // Only regular files whose names end in lowercase ".jar" are taken; subdirectories
                // and "a.JAR" are skipped.
                if (oServicesDirectoryList[i].isFile() && oServicesDirectoryList[i].getName().endsWith(".jar")) {
                    jarPaths.add("file:" + oServicesDirectoryList[i].getAbsolutePath());
                }
            }
        }
        
        //reads jars from the gwt directory
        String sGWTDirectory = ResourceFactory.getInstance().getRootPath() + ResourceFactory.FILESEP
                + "common-lib" + ResourceFactory.FILESEP + "gwt";
        File oGWTDirectory = new File(sGWTDirectory);
        if (oGWTDirectory.exists() && oGWTDirectory.isDirectory()) {
            if (jarPaths == null) {
                jarPaths = new ArrayList<String>();
            }
            File[] oGWTDirectoryList = oGWTDirectory.listFiles();
            for (int i=0; i<oGWTDirectoryList.length; i++) {
                if (oGWTDirectoryList[i].isFile() && oGWTDirectoryList[i].getName().endsWith(".jar")) {
                    jarPaths.add("file:" + oGWTDirectoryList[i].getAbsolutePath());
                }
            }
            
        }
        
        // If a directory exists but holds no jars, urls is an empty array, and a new loader with
        // no URLs is still created below.
        if (jarPaths != null) {
            urls = new URL[jarPaths.size()]; 
        }
        if (jarPaths != null) {
            int i = 0;
            Iterator it = jarPaths.iterator();
            while (it.hasNext()) {
                String sPath = (String)it.next();
                urls[i++] = new URL(sPath);
            }
        }
        
        ClassLoader gwtServicesClassLoader = null;
        if (urls != null) {
            // Chooses a ChildClassLoader when child-first loading is configured, otherwise the
            // standard parent-first URLClassLoader.
            if (ResourceFactory.getInstance().isChildFirstCL()) {
                gwtServicesClassLoader = new ChildClassLoader(urls, parent);
            } else {
                gwtServicesClassLoader = URLClassLoader.newInstance(urls, parent);
            }
            
        } else {
            gwtServicesClassLoader = parent;
        }
        
	    return gwtServicesClassLoader;
	}
	
	/**
	 * Loads the named class through cl, checks that it implements ContainerStartupListener, and
	 * calls onStartup with cl as the context class loader.
	 */
	private void initWebContainerStartupListener(ClassLoader cl, String webContainerStartupListenerImplClazz) throws Exception {

	    // Passing true runs the class's static initializers under cl at this point.
	    Class containerListenerClazz = Class.forName(webContainerStartupListenerImplClazz, true, cl);
	    // The interface comes from this servlet's own loader, so the implementation must see that
	    // same interface class for the check and the cast below to pass.
	    Class intClazz = Class.forName("org.nortera.bundle.container.ContainerStartupListener");
	    if (intClazz.isAssignableFrom(containerListenerClazz)) {
	        //found correct implementation
	    } else {
            WebLog.getInstance().logError("WebContainerStartupListener not instance of ContainerStartupListener");
            throw new Exception();
	    }
	    
	    ClassLoader oPreviousClassLoader = null;
	    try {
            oPreviousClassLoader = Thread.currentThread().getContextClassLoader();
            // Code in onStartup that looks up classes through the context loader sees cl; the
            // finally block restores the previous loader even if the listener throws.
            Thread.currentThread().setContextClassLoader(cl);
    	    ContainerStartupListener oListener = (ContainerStartupListener)containerListenerClazz.newInstance();
    	    oListener.onStartup();
	    } finally {
	        if (oPreviousClassLoader != null) {
	            Thread.currentThread().setContextClassLoader(oPreviousClassLoader);
	        }
	    }
	    
	}
	

}
