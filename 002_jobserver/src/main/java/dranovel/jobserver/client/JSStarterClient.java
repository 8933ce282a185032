/*
 * Starts a JobServer process and keeps it running. It loads resources from EJS_HOME and exits if
 * the peer server (primary or failover) already has a JOBSERVER bound on the same RMI port. It
 * then sends stdout and stderr to an emptied per-host startup log, creates an RMI registry and
 * binds and initialises an EJServerImp as "JOBSERVER". preConfiguration uses one DB connection to
 * allocate a run id, read the previous engine state, clean up unfinished records, retry job runs,
 * choose between idling and resuming, and optionally start Mesos. Exit status 1 means another
 * server was found or the port is bad, 2 means the registry failed, and 3 covers other startup
 * failures.
 */
package dranovel.jobserver.client;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.rmi.Naming;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;

import dranovel.common.db.DbConnection;
import dranovel.jobserver.core.flow.EngineStatusTable;
import dranovel.jobserver.core.flow.OpStatusTable;
import dranovel.jobserver.core.flow.PersistentQueue;
import dranovel.jobserver.core.flow.RetryJobException;
import dranovel.jobserver.core.flow.StatusTable;
import dranovel.jobserver.core.log.StartupLog;
import dranovel.jobserver.core.view.EngineStatusModel;
import dranovel.jobserver.core.view.EngineStatusReader;
import dranovel.jobserver.mesos.JSMesosFrameworkManager;
import dranovel.jobserver.server.EJServerImp;
import dranovel.jobserver.server.EJServerInf;
import dranovel.jobserver.server.PreStartupException;
import dranovel.jobserver.server.ServerContainer;
import dranovel.jobserver.server.StartupException;
import dranovel.jobserver.util.ConfigPropertiesException;
import dranovel.jobserver.util.ResourceFactory;
import dranovel.jobserver.util.SeqKeeper;

public class JSStarterClient { 

	/**
	 * Set in go from the js.containerStartupMode system property, defaulting to "na".
	 * preConfiguration only checks it on a manual launch, and only the values "nstart" and
	 * "hstart" trigger a start; any other value leaves the engine idling.
	 */
	private String _stInitialStartMode = null;
	private JSStarterClient() { }

    /**
     * Any exception escaping go is printed and ends the process with status 3. go does not return
     * normally, because it finishes by blocking in wait.
     */
    public static void main(String args[]) {

        JSStarterClient jsf = new JSStarterClient();

        try {
            jsf.go(args);
        } catch (java.lang.Exception e) {
            System.out.println("Error: Problem Starting JobServer");
            e.printStackTrace(); 
			System.out.flush();
			System.err.flush(); 
            System.exit(3);
        }
    }

    /**
     * The order of steps matters. Duplicate-server checks come first, then the log redirection,
     * then registry creation and binding, and pre-configuration runs last. The later steps write
     * through StartupLog, which is initialised partway through.
     */
    private void go(String[] args) throws Exception {

		String stEJS_HOME = System.getProperty("EJS_HOME");
		// ResourceFactory must be initialised with the home path before any getInstance call.
		// loadResources then fills in the host, server names and port used below.
		ResourceFactory.initInstance(stEJS_HOME, ResourceFactory.RFactoryType.JOBSERVER);
		ResourceFactory.getInstance().loadResources(true);

		PrintStream oStartUpWriter = null;
		FileOutputStream oFOS = null;

		Registry oRegistry = null;
		EJServerInf oJsImp = null;
		String stRmiName = null;


		ResourceFactory oRF = ResourceFactory.getInstance();

		String stPrimaryServerName = oRF.getPrimaryServer(); 
		String stFailOverServerName = oRF.getSecondaryServer(); 
		String stHostName = oRF.getHostName();
		// The port is kept in two forms: the string builds the Naming URL in the rebind call, and
		// the parsed int is used for the registry calls.
		String iRegPort = String.valueOf(oRF.getRmiPort());

		int iRegPortNum = 0;
		_stInitialStartMode = System.getProperty("js.containerStartupMode", "na");

		try {
			iRegPortNum = Integer.valueOf(iRegPort);
		} catch (java.lang.NumberFormatException ne) {
			StartupLog.getInstance().logError("Registry Port number Not Valid Format", ne);
			System.exit(1);
		}
		
		// This first check runs before the startup log is touched. A duplicate launch therefore
		// exits with status 1 and leaves the running server's log intact.
		checkForOtherRegistry(stPrimaryServerName, stFailOverServerName, stHostName, iRegPortNum);
  
		try {
			// For example, with EJS_HOME=/ejs and host h1 this gives /ejs/EJS-DATA/startup-log/h1.
			String stStartUpLogFolder = stEJS_HOME + ResourceFactory.FILESEP + "EJS-DATA" + ResourceFactory.FILESEP + "startup-log" + ResourceFactory.FILESEP + stHostName;
			File oStartupLogDir = new File(stStartUpLogFolder); //make sure folder exists.
			if (oStartupLogDir.exists() == false) {
				if (oStartupLogDir.mkdirs() == false) {
					throw new PreStartupException("Could not make EJS_LOG_DIR_ROOT=" + stStartUpLogFolder);
				}
			}
		} catch (java.lang.RuntimeException re) {
			re.printStackTrace();
			re.printStackTrace();
			System.out.flush();
			System.err.flush();
			System.exit(3);
		}
		
		try {
			String stStartupLogFile =  stEJS_HOME + ResourceFactory.FILESEP + "EJS-DATA"  + ResourceFactory.FILESEP + "startup-log" + ResourceFactory.FILESEP + stHostName + ResourceFactory.FILESEP + ResourceFactory.FILESEP + "startup-log.txt";  
			File oStartupLog = new File(stStartupLogFile);
			if (oStartupLog.exists() == false) {
				if (oStartupLog.createNewFile() == false) {
					throw new PreStartupException("Could not create STARTUP_LOG_FILE=" + stStartupLogFile);			
				}
			} else { //truncate it so ready for it
				// An existing log is emptied so each start begins with a fresh file. The
				// append-mode stream opened below then writes from offset 0.
				RandomAccessFile raf = new RandomAccessFile(oStartupLog, "rw");
				raf.setLength(0);
				raf.close();
			}
			oFOS = new FileOutputStream(oStartupLog.getPath(), true);//Append mode
			oStartUpWriter = new PrintStream(oFOS);
		} catch (java.lang.Exception e) {
			e.printStackTrace();
			System.out.flush();
			System.err.flush();
			System.exit(3);
		}
		
		StartupLog.initInstance(oStartUpWriter);
		// From here on System.out and System.err both write to the startup log file, so the later
		// println calls and stack traces land there too.
		System.setErr(oStartUpWriter);
		System.setOut(oStartUpWriter);
		
		try {
			// getRegistry alone does not contact anything; the lookup is what reveals a JOBSERVER
			// already bound on this host and port. Any exception, such as no registry or an
			// unbound name, is swallowed and taken to mean no prior server.
			oRegistry = LocateRegistry.getRegistry(ResourceFactory.getInstance().getHostName(), iRegPortNum);
			if (oRegistry != null) {
				oRegistry.lookup("JOBSERVER"); //just try lookup
				StartupLog.getInstance().logError("Another JobServer is Already Initialized");
				System.exit(1);
			}
		} catch (java.lang.Exception e) {
			//No prior JobSever there
		}

		try {
			// Creation fails, for example, when the port is already taken by another process, and
			// that case exits with status 2.
			oRegistry = LocateRegistry.createRegistry(iRegPortNum);
		} catch (java.lang.Exception e) {
			StartupLog.getInstance().logError("Registry Failed to Load", e);
			System.exit(2);
		}

		try { 

            oJsImp = new EJServerImp();
            stRmiName = "JOBSERVER";
			// rebind replaces any existing binding under the same name. init runs only after the
			// object is reachable at //host:port/JOBSERVER.
			Naming.rebind("//" + stHostName + ":" + iRegPort + "/" + stRmiName, oJsImp);

			oJsImp.init();

        } catch (java.lang.Exception e) {

			StartupLog.getInstance().logError("Failed to initalize JobServer", e);
			// On failure the name is unbound and the object forcibly unexported. Any error during
			// this cleanup is ignored, so the process still exits with status 3.
			try { //Cleanup RMI on error

				if (oRegistry != null) {
					if (stRmiName != null) {
						oRegistry.unbind(stRmiName);
					}
					UnicastRemoteObject.unexportObject(oJsImp, true);						
				}

			} catch (java.lang.Exception ignore) {

			}
            System.exit(3);
        }

		// This second check after binding catches a peer server that became reachable while this
		// one was starting.
		checkForOtherRegistry(stPrimaryServerName, stFailOverServerName, stHostName, iRegPortNum);

        /* Do any pre-configuration e.g License, driver etc */
        try {
			StartupLog.getInstance().logMsg("Pre-configuration starting on " + stHostName);
            preConfiguration();
        } catch (java.lang.Exception e) {
            System.out.println("Error: Problem during pre configuration on " + stHostName);
            e.printStackTrace();
			System.out.flush();
			System.err.flush();
            System.exit(3);
        }

        // Reached only when preConfiguration returns without throwing.
        ServerContainer.getInstance().setPreConfigured();

        /* Sleep main thread FULL STOP */
        try {

            // Blocks the main thread so go never returns. Meanwhile the exported RMI object keeps
            // serving calls, and an interrupt falls into the catch and exits with status 3.
            synchronized(this) {
                this.wait();
            }

        } catch (java.lang.Exception e) {
			StartupLog.getInstance().logError("JobServer Exited on " + stHostName, e);
            System.exit(3);
        }

    }

	/**
	 * Returns the other server's name when a JOBSERVER lookup succeeds there, otherwise null. It
	 * also returns null when either configured name is null or blank. The target is the failover
	 * server if this host is the primary, otherwise the primary. For example, primary "a",
	 * failover "b" and host "a" probes "b"; host "c" probes "a".
	 */
	private String findAnyOtherRegistry(String stPrimaryServerName, String stFailOverServerName, String stHostName, int iRegPortNum) {

		String stRecognizedOtherRegistry = null;

		if (stPrimaryServerName == null || stPrimaryServerName.trim().length() == 0) { //Really No Primary !
			return null;
		}
		if (stFailOverServerName == null || stFailOverServerName.trim().length() == 0) { //Really No Secondary !
			return null;
		}

		String stTargetServerName = null;
		//Lets see if we know any other servers on this RMI port #?
		if (stPrimaryServerName.equals(stHostName)) {
			stTargetServerName = stFailOverServerName;
		} else {
			stTargetServerName = stPrimaryServerName;
		}

		Registry oRegistry = null;

		try {
            oRegistry = LocateRegistry.getRegistry(stTargetServerName, iRegPortNum);
            oRegistry.lookup("JOBSERVER"); //just try it
			stRecognizedOtherRegistry = stTargetServerName;
		} catch (java.lang.Exception e) { //A jobserver is NOT running on target node or port
			stRecognizedOtherRegistry = null;
		}

		return stRecognizedOtherRegistry;

	}

	/**
	 * Exits the process if a JobServer is already registered on the other configured server.
	 */
	private void checkForOtherRegistry(String stPrimaryServerName, String stFailOverServerName, String stHostName, int iRegPortNum) {

		String stRecognizedOtherRegistry = findAnyOtherRegistry(stPrimaryServerName, stFailOverServerName, stHostName, iRegPortNum);
		if (stRecognizedOtherRegistry != null) {
			System.out.println("Another JobServer is already initialized on server name=" + stRecognizedOtherRegistry);
			System.out.println("Exiting....");
			System.exit(1);
		}

	}

    /**
     * A single connection serves every step in order. Each failure is logged and rethrown as
     * StartupException, except RetryJobException, which only produces a warning. The connection is
     * closed once all steps have completed.
     */
    private void preConfiguration() throws Exception {

        /* Configure Server */
        try {

			/* Force the ResourceFactory to initalize itself */
			ResourceFactory.getInstance().serverConfigPart1();
			StartupLog.getInstance().logMsg("loaded settings\nconfigured debug\nsetup licensing\ncreated db driver");

			DbConnection oConnection = null;
			long lRunEngID = -1;

			try {

				oConnection = ResourceFactory.getInstance().getDriver().getDbConnection();
				StartupLog.getInstance().logMsg("Grabbed new DB connection one");

			} catch (java.lang.Exception e) {
				StartupLog.getInstance().logError("Failed to get db con for startup usage", e);
				throw new StartupException();
			}

			// These defaults apply when no previous engine status row exists: processing and
			// scheduling count as previously enabled, and the prior stop counts as unclean.
			boolean bPrevProcEnabled = true;
			boolean bPrevSchedEnabled = true;
			boolean bCleanStopOfPriorRun = false;

			try {

				// The new run id is stored on ServerContainer and later passed to
				// startEngineIdling when an idle record is written.
				lRunEngID = SeqKeeper.getNextSeq(oConnection, 4);
				ServerContainer.getInstance().setEngineStartupID(lRunEngID);
				StartupLog.getInstance().logMsg("Created run id=" + lRunEngID);

			} catch (java.lang.Exception e) {

				StartupLog.getInstance().logError("Failed to create new enginestatus run id", e);
				throw new StartupException();

			}	

			try {

				EngineStatusReader oEngineSReader = null;
				
				oEngineSReader = new EngineStatusReader(oConnection);
				oEngineSReader.execute();
				// Only the first row of the model is examined. A state value of 0 marks processing
				// or scheduling as previously disabled, and exit status 0, 3 or 4 counts as a
				// clean stop.
				if (oEngineSReader.getModel().size() > 0) {
					EngineStatusModel oESModel = (EngineStatusModel)oEngineSReader.getModel().get(0);
					if (oESModel.iJProcState == 0) { 
						bPrevProcEnabled = false;
					}				
					if (oESModel.iJSchedState == 0) { 
						bPrevSchedEnabled = false;
					}
					if (oESModel.iExitStatus == 0 || oESModel.iExitStatus == 3 || oESModel.iExitStatus == 4) { 
						bCleanStopOfPriorRun = true;
					}
				}
				ServerContainer.getInstance().setPrevProcEnabled(bPrevProcEnabled);
				ServerContainer.getInstance().setPrevSchedEnabled(bPrevSchedEnabled);						
				StartupLog.getInstance().logMsg("Read previous engine state");
			} catch (java.lang.Exception e) {		
				StartupLog.getInstance().logError("Problem reading previous engine state", e);
				throw new StartupException();
			}


			StatusTable oStFltr = new StatusTable();
			try { //Clean up loose ends

				// Cleanup runs after the previous engine state has already been read from the same
				// connection.
				EngineStatusTable oESTbl = new EngineStatusTable();
				oESTbl.cleanUpOnStartUp(oConnection);
				StartupLog.getInstance().logMsg("Cleaned up prior engstatus records");

				oStFltr.cleanUpOnStartUp(oConnection, -1); //do for all partitions
				OpStatusTable oOpStFltr = new OpStatusTable();
				oOpStFltr.cleanUpOnStartUp(oConnection, -1); //do for all partitions
				StartupLog.getInstance().logMsg("Cleaned up unterminated Jobs");

			} catch (java.lang.Exception e) {
				StartupLog.getInstance().logError("Failed to cleanup prior enstatus records", e);
				throw new StartupException();
			}

			/* Do available run retries for job runs that failed or are unfinished */
			try {
				
				String stWarnListFromRetries = PersistentQueue.processRetryJobRuns(oConnection, PersistentQueue.RETRY_CALL_FROM.JS_CONTAINER_STARTUP);
				// An empty warning list means nothing to report. A non-empty one is cached on
				// ServerContainer and also logged as a warning.
				if (stWarnListFromRetries.length() > 0) {
					ServerContainer.getInstance().setCacheWarningMsgToLog(stWarnListFromRetries);
					StartupLog.getInstance().logWarn("Jobs retry warnings: \n" + stWarnListFromRetries);
				}

			} catch (RetryJobException e) {
				StartupLog.getInstance().logWarn("Failed to retry jobs completely", e);
			} catch (java.lang.Exception e) {
				StartupLog.getInstance().logError("Failed to retry job runs", e);
				throw new StartupException();
			}

			//If started manually, start in idling mode..
			if (ResourceFactory.getInstance().isManualLaunch() == true) {
				// On a manual launch an idle record is always written with bOnlyIdle=true.
				// "nstart" then calls startServer, "hstart" calls gStartWithPreviousState, and
				// anything else stays idle.
				StartupLog.getInstance().logMsg("JSContainer started manually");
				startEngineIdling(lRunEngID, oConnection, true);

				if (_stInitialStartMode.equals("nstart")) {
					ServerContainer.getInstance().startServer();
				} else if (_stInitialStartMode.equals("hstart")) {
					ServerContainer.getInstance().gStartWithPreviousState();
				}
			} else { //started automatically, so lets see..
				StartupLog.getInstance().logMsg("JSContainer started automatically");
				// On an automatic launch the previous state is resumed without writing an idle
				// record only after a clean stop, unless this client is on the primary scheduler
				// server with primary restart failover disabled. Every other combination writes an
				// idle record with bOnlyIdle=false and leaves the choice to an administrator.
				if (bCleanStopOfPriorRun == true) {
					/* Prior run stopped cleanly so resume automatically... UNLESS configured ! */
					if (ResourceFactory.getInstance().isClientOnPrimarySchedServer() && (ResourceFactory.getInstance().isPrimaryRestartFailoverEnabled() == false)) {
						startEngineIdling(lRunEngID, oConnection, false);
					} else { //Not on primary, or primary restart enabled, so auto resume
						ServerContainer.getInstance().gStartWithPreviousState(false);						
					}	
				} else {
					//Not a clean stop, we do not want to restart by default, but just idle. (make admin decide)
					startEngineIdling(lRunEngID, oConnection, false);
				}
			}

			/* Start mesos framework if not on windows and demand says so */
			if (ResourceFactory.isMicrosoft() == true) { 
				//Do nothing!
			} else {
				// Mesos starts only on a non-Microsoft host when both the master URL and the
				// MESOS_NATIVE_JAVA_LIBRARY property are non-blank. A URL without the library path
				// only logs a warning.
				String stMesosNativeLibPath = System.getProperty("MESOS_NATIVE_JAVA_LIBRARY", "");
				String stTempMasterUrl = ResourceFactory.getInstance().getMesosMasterURL();
				if ((stTempMasterUrl != null && stTempMasterUrl.trim().length() > 0)) { //If a URL was set check for path
					if (stMesosNativeLibPath.trim().length() > 0) {
						JSMesosFrameworkManager.getInstance().initalizeMesos(ResourceFactory.getInstance().getMesosMasterURL(), ResourceFactory.getInstance().getMesosMasterUser(), ResourceFactory.getInstance().getMesosMasterPass(), ResourceFactory.getInstance().getMesosAcceptOffersDBInitValue());
						StartupLog.getInstance().logMsg("Mesos Master URL loaded: " + ResourceFactory.getInstance().getMesosMasterURL());
						JSMesosFrameworkManager.getInstance().startScheduler();
						StartupLog.getInstance().logMsg("Mesos Framework Scheduler Started");
					} else { //URL but no path set, so print a msg
						StartupLog.getInstance().logWarn("Mesos NOT started: Master URL is set but MESOS_NATIVE_JAVA_LIBRARY path NOT set");
					}
					
				}			
				
			}
			
			// Closed here only on the successful path through all the steps above.
			if (oConnection != null) {
				oConnection.close();
				oConnection = null;
			}

        } catch (ConfigPropertiesException cpe) {
			// Both catch branches end in StartupException and differ only in the logged message.
			StartupLog.getInstance().logError("Startup failure: ResourceFactory system-conf.properties Not Valid - " + cpe.getMessage(), cpe);
			throw new StartupException();
		} catch (java.lang.Exception e) {
			StartupLog.getInstance().logError("Startup failure: ResourceFactory initialization failure:", e);
			throw new StartupException();
        }

    }    

    /**
     * Writes the engine status record for the run id and this host through EngineStatusTable.
     * bOnlyIdle is true for manual launches and false for automatic ones, and any failure becomes
     * StartupException.
     */
    private void startEngineIdling(long lRunEngID, DbConnection oConnection, boolean bOnlyIdle) throws StartupException {
		try {

			EngineStatusTable oEngTbl = new EngineStatusTable();
			oEngTbl.startEngineIdling(lRunEngID, oConnection, ResourceFactory.getInstance().getHostName(), bOnlyIdle);
			StartupLog.getInstance().logMsg("Created new engstatus record JobServer run id=" + lRunEngID);
			StartupLog.getInstance().logMsg("JobServer Container Initialized on " + ResourceFactory.getInstance().getHostName() + " - Idling");

		} catch (java.lang.Exception e) {
			StartupLog.getInstance().logError("Failed to create new engstatus record", e);
			throw new StartupException();
		}
	}
}
