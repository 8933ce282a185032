/*
 * Starts a separate JVM server for the run id and scheduler partition given in the js.jvmRunID and
 * js.jvmPartitionID system properties. On Unix it first prints "EXTJVMRDY" to stdout. It then
 * loads JVMSERVER resources, logs to System.out, and converts the result of
 * JVMServerContainer.startServer into the process exit status.
 */
package dranovel.jobserver.client;

import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;

import dranovel.jobserver.core.log.StartupLog;
import dranovel.jobserver.server.JVMManagerInf;
import dranovel.jobserver.server.JVMServerContainer;
import dranovel.jobserver.util.ResourceFactory;

/**
 * Entry point that starts a JVMServerContainer for the run id and partition id
 * given in the system properties.
 */
public class JVMStarterClient {
	
	/**
	 * Exit statuses of the process; only EXITED_GRACEFULLY and EXITED_WITH_PROBLEMS_STARTUP are
	 * passed to System.exit in this class.
	 */
	public static final int EXITED_GRACEFULLY = 0;
	public static final int EXITED_FROM_KILL = 1;
	public static final int EXITED_FROM_SHUTDOWN = 2;
	public static final int EXITED_WITH_PROBLEMS_STARTUP = 5;
	public static final int EXITED_WITH_PROBLEMS1 = 6;
	public static final int EXITED_WITH_PROBLEMS2 = 7;

	private JVMManagerInf _oJsImp = null;
	private Registry _oRegistry = null;
	private String _stRmiName = null;

	private JVMStarterClient() { }

	public static void main(String args[]) {

		// The marker is flushed before any resource loading, so it is the first output a reader of
		// this process's stdout receives.
		if (ResourceFactory.isUnix() == true) {
			System.out.print("EXTJVMRDY");
			System.out.flush();
		}

		JVMStarterClient jsf = new JVMStarterClient();

		try {
			jsf.go(args);
		} catch (java.lang.Exception e) {
			System.err.println("Error: Problem Starting JobServerJVM");
			e.printStackTrace(); 
			System.exit(EXITED_WITH_PROBLEMS_STARTUP);
		}

	}

	private void go(String[] args) throws Exception {

		ResourceFactory.initInstance(System.getProperty("EJS_HOME"), ResourceFactory.RFactoryType.JVMSERVER);
		ResourceFactory.getInstance().loadResources(true);

		String stRunId = System.getProperty("js.jvmRunID");
		long lRunId = -1;
		try {
			// A missing or non-numeric property throws NumberFormatException from Long.parseLong,
			// and the process exits with status 5.
			lRunId = Long.parseLong(stRunId);
		} catch (java.lang.NumberFormatException nfe) {
			System.err.println("js.jvmRunID not correct format:" + stRunId );
			nfe.printStackTrace();
			System.exit(JVMStarterClient.EXITED_WITH_PROBLEMS_STARTUP);
		}

		String stSchdPartitionID = System.getProperty("js.jvmPartitionID");
		long lSchdPartitionID = -1;

		try {
			lSchdPartitionID = Long.parseLong(stSchdPartitionID);
		} catch (java.lang.NumberFormatException nfe) {
			System.err.println("js.jvmPartitionID not correct format:" + stSchdPartitionID );
			nfe.printStackTrace();
			System.exit(JVMStarterClient.EXITED_WITH_PROBLEMS_STARTUP);
		}
		
		/* Run with minimal context and connections */
		StartupLog.initInstance(System.out);

		ResourceFactory.getInstance().getHostName();

		try {
			// A return of EXITED_GRACEFULLY (0) exits with 0. Any other return value, or any
			// Throwable including Errors, exits with 5.
			if (new JVMServerContainer().startServer(this, lRunId, lSchdPartitionID) == EXITED_GRACEFULLY) {
				System.exit(EXITED_GRACEFULLY);
			} else {
				System.exit(EXITED_WITH_PROBLEMS_STARTUP);				
			}
		} catch (java.lang.Throwable e) {
			e.printStackTrace();
			System.exit(EXITED_WITH_PROBLEMS_STARTUP);
		}
	}

	/**
	 * Acts only when both the registry and the exported object are set: it unbinds the name if one
	 * was recorded, then forcibly unexports the object. A failure prints a message and is not
	 * rethrown.
	 */
	private void cleanupRMI() {
		try {
			if (_oRegistry != null && _oJsImp != null) {
				if (_stRmiName != null) {
					_oRegistry.unbind(_stRmiName);
				}
				UnicastRemoteObject.unexportObject(_oJsImp, true);						
			}
		} catch (java.lang.Exception ignore) {
			System.err.println("Failed to unbind RMI");
		}
	}

}
