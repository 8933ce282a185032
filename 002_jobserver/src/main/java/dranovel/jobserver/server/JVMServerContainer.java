/*
 * Runs one job run inside a separate JVM. startServer stores the run ID, partition ID and starter
 * client, then initialize loads the run's configuration into ResourceFactory, starts a stdin
 * reader thread, sets up SysLog and container logging, hooks a handler onto the root JDK logger,
 * warms the shared database connection and starts LazyProcessor. WbManagerOneShot then runs the
 * job, after which LazyProcessor is closed gracefully and shut down. Startup failures become
 * StartupException, and startServer turns any caught exception into a return code of 1 instead of
 * 0.
 */
package dranovel.jobserver.server;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import dranovel.jobserver.client.JVMStarterClient;
import dranovel.jobserver.core.flow.LazyProcessor;
import dranovel.jobserver.core.flow.SharedDbCon;
import dranovel.jobserver.core.flow.WbManagerOneShot;
import dranovel.jobserver.core.log.EJHandler;
import dranovel.jobserver.core.log.ExternalJVMJobServerLogHandler;
import dranovel.jobserver.core.log.SysLog;
import dranovel.jobserver.util.ConfigPropertiesException;
import dranovel.jobserver.util.ContainerLogger;
import dranovel.jobserver.util.ResourceFactory;

/**
 * Runs a single job inside an external JVM.
 */

public class JVMServerContainer {
	public  static final String EXT_JVM_STARTUP_SIGNAL_MSG = "EXTJVMRDY";
	private long _lPartitionID=-1;
	private long _lRunID=-1;
	private JVMStarterClient _oJvmStarterClient = null;

	/**
	 * Synchronized so concurrent calls run one at a time; each call overwrites the stored run,
	 * partition and client before initializing.
	 */
	public synchronized int startServer(JVMStarterClient jvmStarterClient, long runId, long partitionId) {
		// Stays 1 unless initialize returns without throwing.
		int retCode = 1;
		try{
			this._lRunID = runId;
			this._lPartitionID=partitionId;
			this._oJvmStarterClient=jvmStarterClient;

			initialize();
			retCode= 0;

		} catch (PreStartupException pse) {
			System.err.println("Can't handle this startup error - exiting.... "+pse.getMessage());
			pse.printStackTrace();
			
		} catch (StartupException se) {
			System.err.println("Startup sequence has failed - exiting....."+se.getMessage());
			se.printStackTrace();
		}
		catch (Exception e)
		{
			System.err.println("Can't handle this runtime startup error: "+e.toString());
			e.printStackTrace();
		}
		return retCode;
	}


	/**
	 * All of the main startup logic is contained in the initialize method.
	 */
	private void initialize ()
			throws StartupException, PreStartupException, Exception {

		String jobsBasePath = ResourceFactory.getInstance().getRootPath();
		String debugPath=jobsBasePath +ResourceFactory.FILESEP+"EJS-DATA";
		String debugFile=debugPath + ResourceFactory.FILESEP;


		boolean store = true;

		try {
			// Every configuration failure is printed and rethrown as StartupException, so
			// startServer reports 1.
			ResourceFactory.getInstance().externalJVMConfig(this._lRunID);
		} catch(ConfigPropertiesException cpe) {
			String msgStart = "ResourceFactory initialization failure: system-conf.properties Not Valid - ";
			System.err.println(msgStart + cpe.getMessage());
			throw new StartupException(cpe);
		}catch(Exception pr) {
			String msgStart = "ResourceFactory initialization failure: ";
			System.err.println(msgStart + pr.getMessage());
			throw new  StartupException(pr);
		}

		// reads the stdin pipe on a separate thread
		new StdInProcessReaderThread(System.in).start();

		try {
			ExternalJVMJobServerLogHandler handler = new ExternalJVMJobServerLogHandler();
			// The handler built here serves both SysLog and ContainerLogger.
			SysLog.initInstance(handler,null,9999);
			ContainerLogger.initializeForExternalJVM(handler);
		} catch (IOException syslogEx) {
			System.err.println("Failure to create SYS_LOG_DIR or SYS_LOG_FILE");
			throw new StartupException(syslogEx);
		}

          // A second handler instance, separate from the one given to SysLog, is wrapped for
          // ResourceFactory and the root logger.
          ExternalJVMJobServerLogHandler ExternalJVMHandler= new ExternalJVMJobServerLogHandler();
          EJHandler externalHandler = new EJHandler(ExternalJVMHandler);
          ResourceFactory.getInstance().setEJHandler(externalHandler);
          Logger.getLogger("").addHandler(externalHandler);
          // Records below INFO from any JDK logger are dropped.
          Logger.getLogger("").setLevel(Level.INFO);

        // warm up the shared database connection
    	SharedDbCon.getInstance();

        // The instance is fetched once before start is called on it.
        LazyProcessor.getInstance();
		LazyProcessor.getInstance().start();

		WbManagerOneShot shot = null;
		try {
			shot = new WbManagerOneShot(this._oJvmStarterClient, this._lPartitionID);
			// The job runs to completion on this thread before LazyProcessor is closed and shut
			// down.
			shot.runJob(this._lRunID);
			store = true;
			LazyProcessor.getInstance().gracefulClose();
			LazyProcessor.getInstance().shutdown();
		}
		catch (RuntimeException e)
		{
			// A RuntimeException marks the run as failed so the finally block closes the manager.
			store = false;
			System.err.println("Failure starting up WbManagerOneShot - shutting them back down");
			throw new StartupException(e);
		} finally {
			// shot is null when its constructor threw, so close is skipped then; a successful run
			// does not close it here.
			if (store == false && shot != null)
				shot.close();
		}
	}

}
