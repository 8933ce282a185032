package dranovel.jobserver.server;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import dranovel.common.db.DbConnection;
import dranovel.jobserver.core.flow.EngineStatusTable;
import dranovel.jobserver.core.flow.JobJumpStarter;
import dranovel.jobserver.core.flow.LazyProcessor;
import dranovel.jobserver.core.flow.Queue;
import dranovel.jobserver.core.flow.StatusTable;
import dranovel.jobserver.core.flow.SuperScheduler;
import dranovel.jobserver.core.flow.WbMaster;
import dranovel.jobserver.core.flow.WbState;
import dranovel.jobserver.core.log.JobServerEmailHandler;
import dranovel.jobserver.core.log.StartupLog;
import dranovel.jobserver.core.log.SysLog;
import dranovel.jobserver.mesos.JSMesosFrameworkManager;
import dranovel.jobserver.util.MuleLoaderUtil;
import dranovel.jobserver.util.ResourceFactory;
import dranovel.jobserver.util.SeqKeeper;

/**
 * The state machine of the JobServer engine inside its container process (singleton, created by
 * EJServerImp.init()).
 * <p>
 * The container starts idle. A start (startServer, gStartServer, disableSchedStartServer,
 * gStartWithPreviousState) makes the database pool (ResourceFactory.serverConfigPart2()), opens the
 * system log of this engine run, writes the run's engine status row, and starts the engine parts:
 * the partitions (WbMaster), the queue (loaded from the database unless both the scheduler and the
 * queue start disabled) and the scheduler. The mode then tells what is enabled:
 * 1 scheduler on and queue open, 2 both off, 3 scheduler off and queue open, 4 scheduler on and
 * queue locked.
 * <p>
 * A graceful stop (gShutdown) stops the scheduler and locks the queue, waits until no job runs any
 * more, then closes the partitions; an immediate stop (xShutdown) tells the running jobs to shut
 * down at once. Either runs on its own thread, and the container is idle again afterwards, unless
 * it was marked for its permanent shutdown: then the process ends.
 * <p>
 * The start and stop sequences are serialized on their own lock; the state itself is read and
 * written under this object's monitor. The *NotSync queries read it without locking.
 */
public class ServerContainer {

	/** Running states (getRunning()). */
	public static final int NOT_RUNNING = 0;
	public static final int RUNNING = 1;
	public static final int GRACEFUL_SHUTDOWN = 2;
	public static final int IMMEDIATE_SHUTDOWN = 3;

	/** Modes of a running engine (getMode()). */
	public static final int MODE_ALL_ENABLED = 1;
	public static final int MODE_ALL_DISABLED = 2;
	public static final int MODE_SCHED_DISABLED = 3;
	public static final int MODE_QUEUE_DISABLED = 4;

	/** SeqKeeper type of the engine run ids. */
	private static final int ENGINE_RUN_SEQ = 4;

	/** Pause between two checks for running jobs during a graceful stop. */
	private static final long GRACEFUL_WAIT_MS = 1000;

	private static ServerContainer _oSelf = null;

	private final Object _oStartStopLock = new Object();

	private volatile int _iRunning = NOT_RUNNING;
	private volatile int _iMode = MODE_ALL_DISABLED;
	private boolean _bPreConfigured = false;
	private boolean _bPermShutdown = false;
	private boolean _bContainerEnded = false;

	private long _lEngineStartupID = -1;
	private boolean _bPrevProcEnabled = true;
	private boolean _bPrevSchedEnabled = true;
	/** True once the row of _lEngineStartupID has been closed by an engine stop. */
	private boolean _bEngineRowClosed = false;
	private boolean _bLazyProcessorStarted = false;
	private final List<String> _oCachedWarnings = new ArrayList<String>();

	private ServerContainer() {
		// A process ended from outside (a signal) still closes the row of its engine run.
		Runtime.getRuntime().addShutdownHook(new Thread("JSContainerShutdownHook") {
			@Override
			public void run() {
				closeRowOnProcessExit();
			}
		});
	}

	public static synchronized ServerContainer getInstance() {
		if (_oSelf == null) {
			_oSelf = new ServerContainer();
		}
		return _oSelf;
	}

	// ------------------------------------------------------------------------------------------
	// Set up by the container's startup (JSStarterClient)
	// ------------------------------------------------------------------------------------------

	public synchronized boolean isPreConfigured() {
		return _bPreConfigured;
	}

	/**
	 * The container's startup is done; from now on remote calls may start the engine. The system
	 * log is opened now if no engine start has opened it yet.
	 */
	public synchronized void setPreConfigured() {
		_bPreConfigured = true;
		try {
			initLogging();
		} catch (IOException e) {
			StartupLog.getInstance().logError("Could not open the system log - it is opened again when the engine starts", e);
		}
		startMule();
	}

	/**
	 * With js.useMule=true: the Mule class loader (MuleLoaderUtil) becomes the tasklets' parent
	 * loader; with the Mule server switched on (ServerAccess.saveMuleServerState) the container's
	 * Mule context is built from sys/mule-conf and mule/my-mule-conf (MuleClassLoadSetup); and with
	 * MuleClientInitialize the shared client of JobContext.getMuleClient() is made
	 * (MuleClientInitializeSetup). Both are loaded through the Mule loader, which is also the
	 * context class loader meanwhile. A failure is logged and the container goes on without Mule.
	 */
	private void startMule() {
		ResourceFactory oRF = ResourceFactory.getInstance();
		if (!oRF.isMuleAvailable()) {
			return;
		}
		Thread oThread = Thread.currentThread();
		ClassLoader oPrevLoader = oThread.getContextClassLoader();
		try {
			ClassLoader oMuleLoader = MuleLoaderUtil.loadJSWebServerMuleJARs(oPrevLoader, true, false);
			oRF.setMuleFullClassLoader(oMuleLoader);
			oThread.setContextClassLoader(oMuleLoader);
			if (oRF.isMuleServerEnabled()) {
				Class.forName("dranovel.jobserver.muleutil.MuleClassLoadSetup", true, oMuleLoader).getDeclaredConstructor().newInstance();
				if (oRF.getMuleContext() != null) {
					logMsg("Mule context started from sys/mule-conf and mule/my-mule-conf");
				}
			}
			if (oRF.isMuleClientInitialize()) {
				Class.forName("dranovel.jobserver.muleutil.MuleClientInitializeSetup", true, oMuleLoader).getDeclaredConstructor().newInstance();
				logMsg("Mule client initialized");
			}
		} catch (Exception e) {
			logError("Could not start Mule", e);
		} finally {
			oThread.setContextClassLoader(oPrevLoader);
		}
	}

	/**
	 * The run id of this container's engine (SeqKeeper type 4); it also names the system log file.
	 */
	public synchronized void setEngineStartupID(long lEngineStartupID) {
		_lEngineStartupID = lEngineStartupID;
	}

	public synchronized void setPrevProcEnabled(boolean bEnabled) {
		_bPrevProcEnabled = bEnabled;
	}

	public synchronized void setPrevSchedEnabled(boolean bEnabled) {
		_bPrevSchedEnabled = bEnabled;
	}

	/**
	 * A warning found before the system log exists (for example by the job retries at startup):
	 * it is kept and written to the system log, as a warning, once that is open.
	 */
	public synchronized void setCacheWarningMsgToLog(String stMsg) {
		_oCachedWarnings.add(stMsg);
		if (SysLog.getInstance() != null) {
			flushCachedWarnings();
		}
	}

	// ------------------------------------------------------------------------------------------
	// Engine start
	// ------------------------------------------------------------------------------------------

	/**
	 * Starts the engine with the scheduler on and the queue open (mode 1).
	 */
	public void startServer() throws PreStartupException, StartupException {
		startEngine(MODE_ALL_ENABLED, true);
	}

	/**
	 * Starts the engine with both the scheduler and the queue disabled (mode 2).
	 */
	public void gStartServer() throws PreStartupException, StartupException {
		startEngine(MODE_ALL_DISABLED, true);
	}

	/**
	 * Starts the engine with the scheduler disabled and the queue open (mode 3).
	 */
	public void disableSchedStartServer() throws PreStartupException, StartupException {
		startEngine(MODE_SCHED_DISABLED, true);
	}

	/**
	 * Starts the engine with the scheduler and the queue as the previous engine run left them.
	 */
	public void gStartWithPreviousState() throws PreStartupException, StartupException {
		gStartWithPreviousState(true);
	}

	/**
	 * As gStartWithPreviousState(). bManualStart is false only for the automatic start during the
	 * container's startup, which has written no idling row for this run: the run's row is then
	 * written now, as an automatic start.
	 */
	public void gStartWithPreviousState(boolean bManualStart) throws PreStartupException, StartupException {
		int iMode;
		synchronized (this) {
			if (_bPrevSchedEnabled && _bPrevProcEnabled) {
				iMode = MODE_ALL_ENABLED;
			} else if (_bPrevSchedEnabled) {
				iMode = MODE_QUEUE_DISABLED;
			} else if (_bPrevProcEnabled) {
				iMode = MODE_SCHED_DISABLED;
			} else {
				iMode = MODE_ALL_DISABLED;
			}
		}
		startEngine(iMode, bManualStart);
	}

	private void startEngine(int iMode, boolean bManualStart) throws PreStartupException, StartupException {
		synchronized (_oStartStopLock) {
			synchronized (this) {
				if (_bPermShutdown) {
					throw new PreStartupException("The JobServer container is shutting down - engine not started");
				}
				if (_iRunning != NOT_RUNNING) {
					logMsg("Engine start ignored - the engine is already running or stopping");
					return;
				}
			}

			ResourceFactory oRF = ResourceFactory.getInstance();
			try {
				oRF.serverConfigPart2();
			} catch (Exception e) {
				StartupLog.getInstance().logError("Could not configure the database connection pool", e);
				throw new StartupException(e);
			}

			DbConnection oCon = null;
			try {
				oCon = oRF.getPool().getDbConnection();
				long lRunId = writeEngineRunRow(oCon, bManualStart);
				initLogging();

				boolean bSchedOn = (iMode == MODE_ALL_ENABLED || iMode == MODE_QUEUE_DISABLED);
				boolean bQueueOpen = (iMode == MODE_ALL_ENABLED || iMode == MODE_SCHED_DISABLED);

				// The queue stays locked until the partitions are there to take its jobs.
				Queue oQueue = Queue.getInstance();
				oQueue.lock();
				WbMaster.getInstance().start(oCon);
				if (iMode != MODE_ALL_DISABLED && !oQueue.isPeristentQueueLoaded()) {
					oQueue.loadData(oCon);
				}
				if (bQueueOpen) {
					oQueue.unLock();
				}

				SuperScheduler oSched = SuperScheduler.getInstance();
				if (bSchedOn) {
					oSched.tmpEnableSched();
				} else {
					oSched.tmpDisableSched();
				}
				oSched.start(oCon);

				// Only now, with the scheduler's jobs loaded, do callers see the engine running: a job
				// created earlier would be dropped by the scheduler's initial load.
				synchronized (this) {
					_iMode = iMode;
					_iRunning = RUNNING;
				}

				EngineStatusTable oEngTbl = new EngineStatusTable();
				oEngTbl.updateEngineJProcState(lRunId, oCon, bQueueOpen);
				oEngTbl.updateEngineJSchedState(lRunId, oCon, bSchedOn);

				// Mesos offers may be taken from now on (the flag is kept until Mesos connects).
				JSMesosFrameworkManager.getInstance().setReadyToProcessOffers();

				logMsg("JobServer engine started on " + oRF.getHostName() + " (run id=" + lRunId + ", mode=" + iMode + ")");
			} catch (Exception e) {
				synchronized (this) {
					_iRunning = NOT_RUNNING;
				}
				if (SysLog.getInstance() != null) {
					SysLog.getInstance().logError("JobServer engine startup failed", e);
				}
				throw new StartupException(e);
			} finally {
				if (oCon != null) {
					oCon.close();
				}
			}
		}
	}

	/**
	 * Puts the engine status row of this start in place and returns its run id: the idling row of
	 * the container's startup becomes RUNNING; the automatic start of the container's startup
	 * writes the row itself; a start after an engine stop in the same container takes a new run
	 * id with a row of its own.
	 */
	private long writeEngineRunRow(DbConnection oCon, boolean bManualStart) throws SQLException {
		EngineStatusTable oEngTbl = new EngineStatusTable();
		String stHost = ResourceFactory.getInstance().getHostName();
		synchronized (this) {
			if (_bEngineRowClosed) {
				_lEngineStartupID = SeqKeeper.getNextSeq(oCon, ENGINE_RUN_SEQ);
				oEngTbl.startEngineRunning(_lEngineStartupID, oCon, stHost, true);
				_bEngineRowClosed = false;
			} else if (!_bPreConfigured && !bManualStart) {
				oEngTbl.startEngineRunning(_lEngineStartupID, oCon, stHost, false);
			} else {
				oEngTbl.updateEngineToRunning(_lEngineStartupID, oCon);
			}
			return _lEngineStartupID;
		}
	}

	/**
	 * Opens the system log of the current engine run (sys-log-<run id>.txt, alerts through
	 * JobServerEmailHandler) unless it is open already, starts the alert mail thread once, and
	 * writes the warnings kept until now.
	 */
	private synchronized void initLogging() throws IOException {
		if (SysLog.getInstance() == null || SysLog.getInstance().getEJSID() != _lEngineStartupID) {
			SysLog.initInstance(null, new JobServerEmailHandler(), _lEngineStartupID);
		}
		if (!_bLazyProcessorStarted) {
			LazyProcessor.getInstance().start();
			_bLazyProcessorStarted = true;
		}
		flushCachedWarnings();
	}

	private void flushCachedWarnings() {
		for (Iterator<String> it = _oCachedWarnings.iterator(); it.hasNext();) {
			SysLog.getInstance().logWarn(it.next());
		}
		_oCachedWarnings.clear();
	}

	// ------------------------------------------------------------------------------------------
	// State queries
	// ------------------------------------------------------------------------------------------

	/**
	 * Running in any state, stopping included; read without locking.
	 */
	public boolean isServerRunningNotSync() {
		return _iRunning != NOT_RUNNING;
	}

	/**
	 * The running state (NOT_RUNNING, RUNNING, GRACEFUL_SHUTDOWN, IMMEDIATE_SHUTDOWN); read
	 * without locking.
	 */
	public int getRunningNotSync() {
		return _iRunning;
	}

	public synchronized boolean isServerRunning() {
		return _iRunning != NOT_RUNNING;
	}

	public synchronized int getRunning() {
		return _iRunning;
	}

	/**
	 * Running and not stopping.
	 */
	public synchronized boolean isServerRunningNormal() {
		return _iRunning == RUNNING;
	}

	/**
	 * Running, not stopping, and with the queue's stored jobs loaded (they are not loaded while
	 * the engine runs in mode 2 since its start).
	 */
	public synchronized boolean isServerRunningFully() {
		return _iRunning == RUNNING && Queue.getInstance().isPeristentQueueLoaded();
	}

	public synchronized int getMode() {
		return _iMode;
	}

	public synchronized void setMode(int iMode) {
		_iMode = iMode;
	}

	// ------------------------------------------------------------------------------------------
	// Engine stop and container end
	// ------------------------------------------------------------------------------------------

	/**
	 * The container ends once the engine has stopped.
	 */
	public synchronized void markForPermShutdown() {
		_bPermShutdown = true;
	}

	/**
	 * Stops the engine after the running jobs have finished. Returns at once; the stop runs on
	 * its own thread. Does nothing when the engine is not running or already stopping.
	 */
	public void gShutdown() {
		requestStop(GRACEFUL_SHUTDOWN);
	}

	/**
	 * Stops the engine now, telling the running jobs to shut down. Returns at once; a graceful
	 * stop under way becomes an immediate one.
	 */
	public void xShutdown() {
		requestStop(IMMEDIATE_SHUTDOWN);
	}

	private synchronized void requestStop(int iHow) {
		if (_iRunning == NOT_RUNNING || _iRunning == IMMEDIATE_SHUTDOWN) {
			return;
		}
		if (_iRunning == GRACEFUL_SHUTDOWN) {
			if (iHow == IMMEDIATE_SHUTDOWN) {
				_iRunning = IMMEDIATE_SHUTDOWN;
				notifyAll();
			}
			return;
		}
		_iRunning = iHow;
		new Thread("JSEngineShutdown") {
			@Override
			public void run() {
				stopEngine();
			}
		}.start();
	}

	/**
	 * The stop sequence, on the thread started by requestStop.
	 */
	private void stopEngine() {
		synchronized (_oStartStopLock) {
			SuperScheduler oSched = SuperScheduler.getInstance();
			Queue oQueue = Queue.getInstance();
			synchronized (this) {
				// What the engine ran with is what the next start with the previous state gets.
				_bPrevSchedEnabled = oSched.isEnabled();
				_bPrevProcEnabled = !oQueue.isLocked();
			}
			logMsg("JobServer engine " + (getRunning() == GRACEFUL_SHUTDOWN ? "graceful" : "immediate") + " shutdown started");

			try {
				oSched.tmpDisableSched();
				oSched.shutdown();
				oQueue.lock();

				// A graceful stop waits for the running jobs, unless it is made immediate meanwhile.
				while (getRunning() == GRACEFUL_SHUTDOWN && WbMaster.getInstance().getTotalRunningWbs() > 0) {
					synchronized (this) {
						if (_iRunning == GRACEFUL_SHUTDOWN) {
							wait(GRACEFUL_WAIT_MS);
						}
					}
				}

				boolean bImmediate = (getRunning() == IMMEDIATE_SHUTDOWN);
				if (bImmediate) {
					for (Iterator it = WbMaster.getInstance().getAllWbsRunningList().iterator(); it.hasNext();) {
						JobJumpStarter oJob = ((WbState) it.next()).getWbThread();
						if (oJob != null) {
							oJob.setShutdownQuick();
						}
					}
				}
				WbMaster.getInstance().close();
				WbMaster.getInstance().shutdown();

				DbConnection oCon = ResourceFactory.getInstance().getPool().getDbConnection();
				try {
					if (bImmediate) {
						// The runs of this server that were cut off are ended in the job log now.
						new StatusTable().shutdownAllJobsCleanup(oCon, "JobServer immediate shutdown", -1);
					}
					EngineStatusTable.exitingEngine(_lEngineStartupID,
							bImmediate ? EngineStatusTable.SHUTDOWN_ABRUPT : EngineStatusTable.SHUTDOWN_GRACE, oCon);
				} finally {
					oCon.close();
				}
			} catch (Exception e) {
				logError("Problem during the JobServer engine shutdown", e);
			}

			boolean bEndContainer;
			synchronized (this) {
				_iRunning = NOT_RUNNING;
				_bEngineRowClosed = true;
				bEndContainer = _bPermShutdown;
			}
			logMsg("JobServer engine stopped");

			if (bEndContainer) {
				endContainer(ShutdownMonitorThread.REASON_CONTAINER_STOP);
			}
		}
	}

	/**
	 * Ends the container process: closes the open engine status row (as idling, or as an abrupt
	 * end after a failed startup), lets the alert mail thread send what it holds, closes the
	 * system log and the database pool, and exits with 0, or with 3 after a failed startup.
	 */
	public void endContainer(int iReason) {
		boolean bStartupFailed = (iReason == ShutdownMonitorThread.REASON_STARTUP_FAILED);
		boolean bCloseRow;
		synchronized (this) {
			bCloseRow = !_bEngineRowClosed && _lEngineStartupID > 0;
			_bEngineRowClosed = true;
			_bContainerEnded = true;
		}
		if (bCloseRow) {
			closeEngineRow(bStartupFailed ? EngineStatusTable.SHUTDOWN_ABRUPT : EngineStatusTable.IDLING);
		}
		logMsg("JobServer container exiting" + (bStartupFailed ? " after a failed startup" : ""));

		if (_bLazyProcessorStarted) {
			LazyProcessor.getInstance().gracefulClose();
			LazyProcessor.getInstance().shutdown();
		}
		SysLog.closeInstance();
		ResourceFactory.closeInstance();
		System.out.flush();
		System.err.flush();
		System.exit(bStartupFailed ? 3 : 0);
	}

	/**
	 * The shutdown hook: a process that ends without endContainer (a signal) closes the row of its
	 * engine run, as SHUTDOWN_HOOK_CALLED while the engine runs, as IDLING otherwise.
	 */
	private void closeRowOnProcessExit() {
		int iExitStatus;
		synchronized (this) {
			if (_bContainerEnded || _bEngineRowClosed || _lEngineStartupID <= 0) {
				return;
			}
			iExitStatus = (_iRunning == NOT_RUNNING) ? EngineStatusTable.IDLING : EngineStatusTable.SHUTDOWN_HOOK_CALLED;
			_bEngineRowClosed = true;
		}
		closeEngineRow(iExitStatus);
	}

	private void closeEngineRow(int iExitStatus) {
		ResourceFactory oRF = ResourceFactory.getInstance();
		if (oRF == null || oRF.getDriver() == null) {
			return;
		}
		DbConnection oCon = null;
		try {
			oCon = (oRF.getPool() != null) ? oRF.getPool().getDbConnection() : oRF.getDriver().getDbConnection();
			EngineStatusTable.exitingEngine(_lEngineStartupID, iExitStatus, oCon);
		} catch (SQLException e) {
			logError("Could not close the engine status record of run id=" + _lEngineStartupID, e);
		} finally {
			if (oCon != null) {
				oCon.close();
			}
		}
	}

	/**
	 * To the system log once it is open, to the startup log before.
	 */
	private void logMsg(String stMsg) {
		if (SysLog.getInstance() != null) {
			SysLog.getInstance().logMsg(stMsg);
		} else if (StartupLog.getInstance() != null) {
			StartupLog.getInstance().logMsg(stMsg);
		}
	}

	private void logError(String stMsg, Throwable t) {
		if (SysLog.getInstance() != null) {
			SysLog.getInstance().logError(stMsg, t);
		} else if (StartupLog.getInstance() != null) {
			StartupLog.getInstance().logError(stMsg, t);
		}
	}
}
