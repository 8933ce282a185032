/*
 * Exposes the job server's controls to remote Java RMI callers. Most methods first check the
 * running state of the singleton ServerContainer, then hand the work to process-wide singletons
 * such as SuperScheduler, Queue, WbMaster, DbLoader, the email caches and JSMesosFrameworkManager.
 * A mode number held by the container ties the scheduler and the master queue together: 1 means
 * scheduler on and queue open, 2 means both off, 3 means scheduler off and queue open, and 4 means
 * scheduler on and queue locked. Database work borrows a DbConnection from the ResourceFactory
 * pool and closes it in a finally block. Many int results follow one code: 0 for success, -1 for a
 * server not in the needed state, and -2 for failure.
 */
package dranovel.jobserver.server;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import dranovel.common.db.DbConnection;
import dranovel.common.util.Debug;
import dranovel.jobserver.access.DomainProcAccess;
import dranovel.jobserver.access.ServerTxException;
import dranovel.jobserver.core.flow.AgentInfo;
import dranovel.jobserver.core.flow.DbLoader;
import dranovel.jobserver.core.flow.DependRuleFinder;
import dranovel.jobserver.core.flow.DependencyRuleChangeException;
import dranovel.jobserver.core.flow.EngineStatusTable;
import dranovel.jobserver.core.flow.GroupPartitionEmailCache;
import dranovel.jobserver.core.flow.MesosServerInfo;
import dranovel.jobserver.core.flow.OneAtTimeCache;
import dranovel.jobserver.core.flow.Queue;
import dranovel.jobserver.core.flow.SchedulerInfo;
import dranovel.jobserver.core.flow.SuperScheduler;
import dranovel.jobserver.core.flow.SystemEmailCache;
import dranovel.jobserver.core.flow.WbManager;
import dranovel.jobserver.core.flow.WbMaster;
import dranovel.jobserver.core.flow.WbMgrDetail;
import dranovel.jobserver.core.flow.WbMgrInfo;
import dranovel.jobserver.core.flow.WbState;
import dranovel.jobserver.core.flow.WbStateInfo;
import dranovel.jobserver.core.flow.dba.BlobUtil;
import dranovel.jobserver.core.flow.dba.DepRuleModel;
import dranovel.jobserver.core.flow.dba.JobModelRO;
import dranovel.jobserver.core.flow.dba.JobModelRaw;
import dranovel.jobserver.core.flow.dba.ServerJobFactory;
import dranovel.jobserver.core.log.StartupLog;
import dranovel.jobserver.core.log.SysLog;
import dranovel.jobserver.mesos.JSMesosFrameworkManager;
import dranovel.jobserver.util.FileBufferWrapper;
import dranovel.jobserver.util.ResourceFactory;
import dranovel.jobserver.util.TriggerJobUtil;

/**
 * Extending UnicastRemoteObject means constructing an instance exports it for RMI. The
 * synchronized methods below all lock this one instance, so mode changes, shutdowns and scheduler
 * toggles made through it run one at a time.
 */
public class EJServerImp extends UnicastRemoteObject implements
		EJServerInf {

	/**
	 * Declares RemoteException because the UnicastRemoteObject superclass constructor exports the
	 * object and can throw it.
	 */
	public EJServerImp() throws RemoteException {
	}

	/**
	 * Starts the container in the way the mode picks: 1 calls startServer, 3 calls gStartServer, 4
	 * calls gStartWithPreviousState, and any other value (0 or 2, for example) calls
	 * disableSchedStartServer. Returns 1 when the chosen call finishes without throwing, otherwise
	 * 0. In the 0 case a ShutdownMonitorThread has already been started, so the process goes on to
	 * shut down.
	 */
	public synchronized int startServer(int mode) {

		ServerContainer jsc = null;
		int ret = 0;

		try {
			jsc = ServerContainer.getInstance();
			// The container has to be in its pre-configured state. The RemoteException thrown here
			// is caught by the generic Exception handler below, so the caller gets 0 and the
			// shutdown thread starts, just as for any other startup error.
			if (!jsc.isPreConfigured()) {
				throw new RemoteException(
						"Failure: Can't startup - JSContainer must in startup mode");
			}
			if (mode == 1) {
				jsc.startServer();
			} else if (mode == 3) {
				jsc.gStartServer();
			} else if (mode == 4) {
				jsc.gStartWithPreviousState();
			} else {
				jsc.disableSchedStartServer();
			}
			// This is set only after the chosen start call returns normally. The finally block
			// decides whether to shut down from this value alone.
			ret = 1;
		} catch (PreStartupException pse) {
			// A PreStartupException is reported only to standard error, with its stack trace, and
			// is not written to the startup log.
			Debug.print_1("Not sure what when wrong", pse, this);
			System.err
					.println("Can't handle this startup error - exiting.... "
							+ pse.getMessage());
			pse.printStackTrace();
		} catch (StartupException se) {
			Debug.print_1("Not sure what when wrong", se, this);
			StartupLog.getInstance().logError(
					"Startup sequence has failed - exiting.....", se);
		} catch (Exception ex) {
			Debug.print_1("Not sure what when wrong", ex, this);
			// StartupLog may not exist yet when the error came early, so the code falls back to
			// standard error when the instance is null.
			if (StartupLog.getInstance() != null) {
				StartupLog.getInstance().logError(
						"Can't handle this runtime startup error", ex);
			} else {
				System.err
						.println("Can't handle this runtime startup error: "
								+ ex.toString());
				ex.printStackTrace();
			}
		} finally {
			// startup failed - shut the process down
			if (ret == 0) {
				// The finally block runs on all three catch paths as well as on success. This one
				// ret check therefore covers every failure, and the 0 is still returned to the
				// caller after the thread is started.
				new dranovel.jobserver.server.ShutdownMonitorThread(2).start();
			}
		}
		return ret;
	}

	public void init() {
		// creates the singleton ServerContainer
		ServerContainer.getInstance();
	}

	public boolean getDebugCompiled() {
		return Debug.getDebugCompiled();
	}

	public boolean getDebug() {
		return Debug.getDebug();
	}

	/**
	 * The Debug settings are static, process-wide state. Each setter in this group also writes the
	 * new value to SysLog, so every change leaves a trace in the system log.
	 */
	public void setDebug(boolean debug) {
		Debug.setDebug(debug);
		SysLog.getInstance().logMsg("Debug mode changed to " + debug);
	}

	public int getLevel() {
		return Debug.getLevel();
	}

	public void setLevel(int level) {
		Debug.setLevel(level);
		SysLog.getInstance().logMsg("Debug level changed to " + level);
	}

	public String getDebugClasses() {
		return Debug.getDebugClasses();
	}

	public void setDebugClasses(String classes) {
		Debug.setDebugClasses(classes);
		SysLog.getInstance().logMsg("Debug classes changed to " + classes);
	}

	/**
	 * Returns at once without blocking: 0 when the container reports it is running normally, 1 in
	 * every other state.
	 */
	@Override
	public int getServerStatusAndWait() {
		int ret = 1;
		ServerContainer jsc = null;

		jsc = ServerContainer.getInstance();

		if (jsc.isServerRunningNormal())
			ret = 0;

		return ret;
	}

	/**
	 * Uses the same 0/1 convention as getServerStatusAndWait, but based only on whether the Mesos
	 * framework manager is connected.
	 */
	@Override
	public int getMesosServerStatusAndWait() {
		int ret = 1;

		if (JSMesosFrameworkManager.getInstance().isConnected())
			ret = 0;
		return ret;
	}

	/**
	 * Maps the container's not-synchronized running state to a ping code. Not running gives 2,
	 * running value 2 gives 3, and running value 3 gives 4. Any other running state gives 1. For
	 * example, a container whose getRunningNotSync returns 3 answers 4.
	 */
	@Override
	public int ping() {
		if (!ServerContainer.getInstance().isServerRunningNotSync())
			return 2;
		else if (ServerContainer.getInstance().getRunningNotSync() == 2)
			return 3;
		else if (ServerContainer.getInstance().getRunningNotSync() == 3)
			return 4;
		return 1;
	}

	/**
	 * The permanent-shutdown mark is set before the running check, so it applies on both paths.
	 * Returns 1 when the process is exited through the monitor thread, and 0 when an immediate
	 * xShutdown of the running server is requested instead.
	 */
	public int shutdownContainer() throws RemoteException {
		int retVal = 0;

		ServerContainer.getInstance().markForPermShutdown();

		// server is not running - just exit the process
		if (!ServerContainer.getInstance().isServerRunningNotSync()) {
			new dranovel.jobserver.server.ShutdownMonitorThread(1).start();
			retVal = 1;
		} else {
			ServerContainer.getInstance().xShutdown();
		}
		return retVal;
	}

	/**
	 * gShutdown is called even when the server is not running. The ServerStateException afterwards
	 * only tells the caller the server was not running, and the shutdown request has been issued
	 * anyway.
	 */
	public synchronized void shutdownServerGracefully()
			throws dranovel.jobserver.access.ServerStateException {

		if (!ServerContainer.getInstance().isServerRunning()) {
			ServerContainer.getInstance().gShutdown();
			throw new dranovel.jobserver.access.ServerStateException(
					"Server not running");
		}
		ServerContainer.getInstance().gShutdown();
	}

	/**
	 * Same pattern as shutdownServerGracefully, using xShutdown. The exception is thrown after the
	 * shutdown call, not instead of it.
	 */
	public synchronized void shutdownServerNow()
			throws dranovel.jobserver.access.ServerStateException {
		if (!ServerContainer.getInstance().isServerRunning()) {
			ServerContainer.getInstance().xShutdown();
			throw new dranovel.jobserver.access.ServerStateException(
					"Server not running");
		}
		ServerContainer.getInstance().xShutdown();
	}

	/**
	 * Silently does nothing unless the server runs normally. A true flag enables the scheduler
	 * with this id and false disables it, without checking or changing the container mode.
	 */
	public synchronized void setSchedulerState(long schedId, boolean flag) {
		if (!ServerContainer.getInstance().isServerRunningNormal())
			return;
		SuperScheduler sched = SuperScheduler.getInstance();
		if (flag) {
			sched.enableSched(schedId);
		} else {
			sched.disableSched(schedId);
		}
	}

	/**
	 * When the server is not running normally this returns true without changing anything, so a
	 * true result does not prove the pool size was applied.
	 */
	public synchronized boolean setSchedulerThreadSize(long schedId, int size) {
		if (!ServerContainer.getInstance().isServerRunningNormal())
			return true;
		return SuperScheduler.getInstance().setSchedThreadPoolSize(schedId,
				size);
	}

	/**
	 * Also returns without effect when schedulers are configured per partition. Only in the
	 * single-scheduler setup does it resize the default pool through the overload that takes no
	 * scheduler id.
	 */
	public void setDefaultSchedulerThreadSize(int size) {
		if (!ServerContainer.getInstance().isServerRunningNormal())
			return;
		if (ResourceFactory.getInstance().getSchedulerPerPartition())
			return;
		SuperScheduler sched = SuperScheduler.getInstance();
		sched.setSchedThreadPoolSize(size);
	}

	/**
	 * After the state check this acts only in mode 1. In modes 2, 3 and 4 it returns normally
	 * without enabling anything or logging.
	 */
	public synchronized void enableSched(long id)
			throws dranovel.jobserver.access.ServerTxException,
			dranovel.jobserver.access.ServerStateException {
		if (!ServerContainer.getInstance().isServerRunningNormal())
			throw new dranovel.jobserver.access.ServerStateException(
					"Server not running - Can't Disable Scheduler / Enable Queue");
		if (ServerContainer.getInstance().getMode() == 1) {
			SuperScheduler.getInstance().enableSched(id);
			SysLog.getInstance().logMsg("Scheduler Enabled id=" + id);
		}
	}

	/**
	 * Same mode-1-only rule as enableSched. In other modes the scheduler stays as it is and no
	 * error is raised.
	 */
	public synchronized void disableSched(long id)
			throws dranovel.jobserver.access.ServerTxException,
			dranovel.jobserver.access.ServerStateException {
		if (!ServerContainer.getInstance().isServerRunningNormal())
			throw new dranovel.jobserver.access.ServerStateException(
					"Server not running - Can't Disable Scheduler / Enable Queue");
		if (ServerContainer.getInstance().getMode() == 1) {
			SuperScheduler.getInstance().disableSched(id);
			SysLog.getInstance().logMsg("Scheduler Disable id=" + id);
		}
	}

	/**
	 * Moves to mode 3 (scheduler off, queue open). If already in mode 3 it returns at once. From
	 * mode 1 only the scheduler is disabled. From mode 2 the queue is loaded and unlocked. From
	 * mode 4 both.
	 */
	public synchronized void disableSched()
			throws dranovel.jobserver.access.ServerTxException,
			dranovel.jobserver.access.ServerStateException {
		if (!ServerContainer.getInstance().isServerRunningNormal())
			throw new dranovel.jobserver.access.ServerStateException(
					"Server not running - Can't Disable Scheduler / Enable Queue");
		if (ServerContainer.getInstance().getMode() == 3) {
			return;
		}
		if (ServerContainer.getInstance().getMode() == 1 || ServerContainer.getInstance().getMode() == 4) {
			SuperScheduler.getInstance().tmpDisableSched();
			SysLog.getInstance().logMsg("Scheduler Disabled");
		}

		// Mode 4 enters both this block and the one above it: the scheduler is disabled first,
		// then the queue is opened here.
		if (ServerContainer.getInstance().getMode() == 2 || ServerContainer.getInstance().getMode() == 4) {
			DbConnection dbc = null;
			try {
				// The persistent queue is loaded only once. A connection is borrowed only when
				// loading is needed, so dbc can stay null and the null check in the finally block
				// matters.
				if (!Queue.getInstance().isPeristentQueueLoaded()) {
					dbc = ResourceFactory.getInstance().getPool()
							.getDbConnection();
					Queue.getInstance().loadData(dbc);
				}
				Queue.getInstance().unLock();
				SysLog.getInstance().logMsg("Queue Enabled");
			} catch (SQLException se) {
				// Throwing here skips the setMode(3) call below, so the container keeps its
				// previous mode number. A scheduler disabled above for mode 4 stays disabled.
				throw new dranovel.jobserver.access.ServerTxException(
						"Enabling Queue failed: " + se.getMessage(), se);
			} finally {
				if (dbc != null) {
					dbc.close();
				}
			}
		}
		// Every path that gets past the checks ends here, including a starting mode outside 1 to
		// 4, so the container always reports mode 3 afterwards.
		ServerContainer.getInstance().setMode(3);
	}

	/**
	 * Uses isServerRunningFully, a different check from the isServerRunningNormal guard on the
	 * mode-changing methods. Reports enabled as the inverse of the queue lock.
	 */
	public boolean isMasterQueueEnabled()
			throws dranovel.jobserver.access.ServerStateException {
		if (!ServerContainer.getInstance().isServerRunningFully())
			throw new dranovel.jobserver.access.ServerStateException(
					"Server not running normally");
		return !Queue.getInstance().isLocked();
	}

	/**
	 * Locks or unlocks only when the queue is not already in the wanted state. The mode is then
	 * recomputed from the actual scheduler and queue states. For example, with the scheduler
	 * enabled and a false flag, the queue is locked and resetServerMode sets mode 4.
	 */
	public void setMasterQueueState(boolean flag)
			throws dranovel.jobserver.access.ServerStateException {
		if (!ServerContainer.getInstance().isServerRunningFully())
			throw new dranovel.jobserver.access.ServerStateException(
					"Server not running normally - Can't Disable Queue");
		if (flag) {
			if (Queue.getInstance().isLocked())
				Queue.getInstance().unLock();
		} else {
			if (!Queue.getInstance().isLocked())
				Queue.getInstance().lock();
		}
		resetServerMode(SuperScheduler.getInstance().isEnabled(), Queue
				.getInstance().isLocked());

		// The new queue state is stored in the engine status table under this engine's id. A
		// SQLException is only logged, so the in-memory lock and the new mode stay in effect even
		// when the table write fails.
		long engid = SysLog.getInstance().getEJSID();
		DbConnection dbc = null;
		EngineStatusTable status = null;
		try {
			dbc = ResourceFactory.getInstance().getPool().getDbConnection();
			status = new EngineStatusTable();
			status.updateEngineJProcState(engid, dbc, flag);
		} catch (SQLException se) {
			SysLog.getInstance().logError(se);
		} finally {
			if (dbc != null) {
				dbc.close();
			}
		}
	}

	public boolean isSuperSchedulerEnabled()
			throws dranovel.jobserver.access.ServerStateException {
		if (!ServerContainer.getInstance().isServerRunningFully())
			throw new dranovel.jobserver.access.ServerStateException(
					"Server not running");
		return SuperScheduler.getInstance().isEnabled();
	}

	/**
	 * Toggles the scheduler with the temporary enable or disable calls, then recomputes the mode.
	 * For example, a false flag with an unlocked queue gives mode 3. As in setMasterQueueState,
	 * the engine status write runs last and its SQL errors are only logged.
	 */
	public void setSuperSchedulerState(boolean flag)
			throws dranovel.jobserver.access.ServerStateException {
		if (!ServerContainer.getInstance().isServerRunningFully())
			throw new dranovel.jobserver.access.ServerStateException(
					"Server not running");
		if (flag)
			SuperScheduler.getInstance().tmpEnableSched();
		else
			SuperScheduler.getInstance().tmpDisableSched();

		resetServerMode(SuperScheduler.getInstance().isEnabled(), Queue
				.getInstance().isLocked());
		long engid = SysLog.getInstance().getEJSID();

		DbConnection dbc = null;
		EngineStatusTable status = null;
		try {
			dbc = ResourceFactory.getInstance().getPool().getDbConnection();
			status = new EngineStatusTable();
			status.updateEngineJSchedState(engid, dbc, flag);

		} catch (SQLException se) {
			SysLog.getInstance().logError(se);
		} finally {
			if (dbc != null) {
				dbc.close();
			}
		}
	}

	/**
	 * Moves to mode 2 (scheduler and queue off). Modes 1 and 4 lock the queue and disable the
	 * scheduler. Other modes only lock the queue.
	 */
	public synchronized void disableAll()
			throws dranovel.jobserver.access.ServerStateException {
		if (!ServerContainer.getInstance().isServerRunningNormal())
			throw new dranovel.jobserver.access.ServerStateException(
					"Server not running - Can't Disable Scheduler / Queue");

		if (ServerContainer.getInstance().getMode() == 2) {
			return;
		}
		// Both branches lock the queue. Only modes 1 and 4, where the scheduler may be on, also
		// call tmpDisableSched.
		if (ServerContainer.getInstance().getMode() == 1 || ServerContainer.getInstance().getMode() == 4) {
			Queue.getInstance().lock();
			SuperScheduler.getInstance().tmpDisableSched();
		} else {
			Queue.getInstance().lock();
		}
		// The mode becomes 2 from any starting mode other than 2, including mode 3, where only the
		// queue needed locking.
		ServerContainer.getInstance().setMode(2);
		SysLog.getInstance().logMsg("Scheduler/Queue Disabled");
	}

	/**
	 * Moves to mode 1. In modes 2 and 4 the queue is loaded if needed and unlocked, then the
	 * scheduler is enabled. In any other mode only the scheduler is enabled.
	 */
	public synchronized void enableAll()
			throws dranovel.jobserver.access.ServerTxException,
			dranovel.jobserver.access.ServerStateException {
		if (!ServerContainer.getInstance().isServerRunningNormal())
			throw new dranovel.jobserver.access.ServerStateException(
					"Server not running - Can't Enable Scheduler / Queue");
		if (ServerContainer.getInstance().getMode() == 1) {
			return;
		}

		if (ServerContainer.getInstance().getMode() == 2 || ServerContainer.getInstance().getMode() == 4) {

			DbConnection dbc = null;
			try {
				// Same lazy load as in disableSched: the queue data is read from the database only
				// the first time, on a freshly borrowed connection.
				if (!Queue.getInstance().isPeristentQueueLoaded()) {
					dbc = ResourceFactory.getInstance().getPool()
							.getDbConnection();
					Queue.getInstance().loadData(dbc);
				}
				Queue.getInstance().unLock();
			} catch (SQLException se) {
				// On a SQL error the exception leaves before tmpEnableSched and setMode(1), so the
				// scheduler state and the mode number stay as they were.
				throw new dranovel.jobserver.access.ServerTxException(
						"enabledAll failed: " + se.getMessage(), se);
			} finally {
				if (dbc != null) {
					dbc.close();
				}
			}
			// The scheduler is enabled only after the queue is loaded and unlocked. A failed queue
			// load therefore never leaves the scheduler running against a closed queue on this
			// path.
			SuperScheduler.getInstance().tmpEnableSched();
		} else {
			SuperScheduler.getInstance().tmpEnableSched();
		}
		ServerContainer.getInstance().setMode(1);
		SysLog.getInstance().logMsg("Scheduler/Queue Enabled");
	}

	/**
	 * Uses two locks in turn. The state and mode check holds the ServerContainer monitor. The
	 * reload then holds this object's monitor, the same one the synchronized mode methods use, so
	 * a reload and a mode change made here do not overlap. Modes 2 and 3, where the scheduler is
	 * off, return without reloading.
	 */
	public void reloadAllJobs() throws dranovel.jobserver.access.ServerTxException,
			dranovel.jobserver.access.ServerStateException {

		synchronized (ServerContainer.getInstance()) {
			if (!ServerContainer.getInstance().isServerRunningNormal())
				throw new dranovel.jobserver.access.ServerStateException(
						"Server not running - Can't Reload Jobs");
			if ((ServerContainer.getInstance().getMode() == 2)
					|| (ServerContainer.getInstance().getMode() == 3))
				return;
		}
		synchronized (this) {
			DbConnection dbc = null;
			try {
				dbc = ResourceFactory.getInstance().getPool()
						.getDbConnection();
				// With autocommit on, JDBC commits each statement DbLoader runs during the reload
				// on its own, so no explicit commit follows.
				dbc.getJdbcConnection().setAutoCommit(true);
				new DbLoader(dbc).reloadJobs();
			} catch (SQLException se) {
				throw new dranovel.jobserver.access.ServerTxException(
						"Problem realoding All Jobs", se);
			} finally {
				if (dbc != null) {
					dbc.close();
				}
			}
		}
	}

	public String getEngineHostname() {
		return ResourceFactory.getInstance().getHostName();
	}

	/**
	 * Maps state to a client-facing code. Not running gives 1, running value 2 gives 5 and 3 gives
	 * 6. Otherwise mode 1 gives 2, 2 gives 3, 3 gives 4 and 4 gives 8. For example, a normally
	 * running container in mode 4 returns 8, and any unmatched mode leaves -1.
	 */
	public int getServerMode() {
		int retI = -1;
		if (!ServerContainer.getInstance().isServerRunning()) {
			retI = 1;
		} else if (ServerContainer.getInstance().getRunning() == 2) {
			retI = 5;
		} else if (ServerContainer.getInstance().getRunning() == 3) {
			retI = 6;
		} else if (ServerContainer.getInstance().getMode() == 1) {
			retI = 2;
		} else if (ServerContainer.getInstance().getMode() == 2) {
			retI = 3;
		} else if (ServerContainer.getInstance().getMode() == 3) {
			retI = 4;
		} else if (ServerContainer.getInstance().getMode() == 4) {
			retI = 8;
		}
		return retI;
	}

	/**
	 * Returns true whenever the server runs normally and DbLoader.newJob returns. No result from
	 * the load is checked here.
	 */
	public boolean createJob(JobModelRaw jmr) {
		if (!ServerContainer.getInstance().isServerRunningNormal())
			return false;
		DbLoader dbl = new DbLoader();
		dbl.newJob(jmr);
		return true;
	}

	/*
	 * OUT: 0 ok and everything good -1 server not running -2 update failed
	 */
	public int activateJobFromPaused(long jid) {
		if (!ServerContainer.getInstance().isServerRunningNormal())
			return -1;
		boolean b = false;
		DbLoader dbl = new DbLoader();
		b = dbl.activateJobFromPause(jid);
		if (b)
			return 0;
		return -2;
	}

	/*
	 * OUT: 0 ok and everything good -1 server not running -2 update failed
	 */
	public int updateJob(JobModelRaw jmr, int webFormFlag) {
		if (!ServerContainer.getInstance().isServerRunningNormal())
			return -1;
		DbLoader dbl = new DbLoader();
		boolean b = false;
		if (webFormFlag == 1)
			b = dbl.noSchedImpactUpdateJob(jmr);
		else if (webFormFlag == 2)
			b = dbl.schedImpactUpdateJobNoDates(jmr);
		else if (webFormFlag == 3)
			b = dbl.schedImpactUpdateJobWithDates(jmr);

		if (b)
			return 0;
		return -2;
	}

	/*
	 * OUT: 0 ok and everything good -1 server not running -2 update failed
	 */
	public int updateJobPreCommit(long jobId) {
		if (!ServerContainer.getInstance().isServerRunningNormal())
			return -1;

		if (jobId == -1)
			return 0;

		if (SuperScheduler.getInstance().getJob(jobId) != null)
			return 0;

		return -2;
	}

	/*
	 * OUT: 0 ok and everything good -1 server not running -2 update failed
	 */
	public int stopJob(long jid) {
		if (!ServerContainer.getInstance().isServerRunningNormal())
			return -1;
		DbLoader dbl = new DbLoader();
		boolean b = dbl.stopJob(jid);
		if (b)
			return 0;
		return -2;
	}

	/*
	 * OUT: 0 ok and everything good -1 server not running -2 update failed
	 */
	public int stopAndRetireJob(long jid) {
		if (!ServerContainer.getInstance().isServerRunningNormal())
			return -1;
		DbLoader dbl = new DbLoader();
		boolean b = dbl.stopAndRetireJob(jid);
		if (b)
			return 0;
		return -2;
	}

	/*
	 * OUT: 0 ok and everything good -1 server not running -2 update failed
	 */
	public int unretireJob(long jid) {
		if (!ServerContainer.getInstance().isServerRunningNormal())
			return -1;
		DbLoader dbl = new DbLoader();
		boolean b = dbl.unretireJob(jid);
		if (b)
			return 0;
		return -2;
	}

	/*
	 * OUT: 0 ok and everything good -1 server not running -2 update failed
	 */
	public int deleteJob(long jid) {
		if (!ServerContainer.getInstance().isServerRunningNormal())
			return -1;
		DbLoader dbl = new DbLoader();
		boolean b = dbl.deleteJob(jid);
		if (b)
			return 0;
		return -2;
	}

	/**
	 * DbLoader.updateTask's own result code is returned unchanged. Only the -1 for a server that
	 * is not running normally is added here.
	 */
	public int reloadTask(long jid, long tid) {
		if (!ServerContainer.getInstance().isServerRunningNormal())
			return -1;

		return new DbLoader().updateTask(jid, tid);
	}

	public int reloadAllTasks(long jid) {
		if (!ServerContainer.getInstance().isServerRunningNormal())
			return -1;
		return new DbLoader().updateAllTasks(jid);
	}

	/**
	 * Convenience overload: passes -1 as the run-status override and null for both override maps.
	 */
	public long runJob(long jid, Date executionDate, Date agentRestartDate,
			String processName, String userName) throws
			dranovel.jobserver.access.ServerTxException,
			dranovel.jobserver.access.ServerStateException {
		return runJob(jid, executionDate, agentRestartDate, processName,
				userName, -1, null, null);
	}

	/**
	 * Performs no server-state check of its own. TriggerJobUtil does all the work and is the
	 * source of the declared exceptions.
	 */
	public long runJob(long jid, Date executionDate, Date agentRestartDate,
			String processName, String userName, int overrideRunStatStatus,
			Map<String,Object> argOverride, Map<String,FileBufferWrapper> wbTaskFileOverride) throws
			dranovel.jobserver.access.ServerTxException,
			dranovel.jobserver.access.ServerStateException {

		TriggerJobUtil trigger = new TriggerJobUtil();
		return trigger.runJob(jid, executionDate, agentRestartDate,
				processName, userName, overrideRunStatStatus, argOverride, wbTaskFileOverride);

	}

	/*
	 * OUT: 0 ok and everything good -1 server not running -2 update failed
	 */
	public int pauseJob(long jid) {
		if (!ServerContainer.getInstance().isServerRunningNormal())
			return -1;
		DbLoader dbl = new DbLoader();
		boolean b = dbl.pauseJob(jid);
		if (b)
			return 0;
		return -2;
	}

	/**
	 * The WbMaster queries in this group only need isServerRunning, not the normal-running check.
	 * A count of -1 or a null list means the server was not running, so callers must test for
	 * that.
	 */
	public int getRunningWbs() {
		if (!ServerContainer.getInstance().isServerRunning())
			return -1;

		return WbMaster.getInstance().getTotalRunningWbs();
	}

	public void killRunningJob(long jid, long rwid, String nhsURL) {
		if (!ServerContainer.getInstance().isServerRunning())
			return;
		WbMaster.getInstance().killRunningJob(jid, rwid, nhsURL);
	}

	public int getRunningWbs(long grpId) {
		if (!ServerContainer.getInstance().isServerRunning())
			return -1;

		return WbMaster.getInstance().getRunningWbs(grpId);
	}

	public ArrayList getRunningWbList() {
		if (!ServerContainer.getInstance().isServerRunning())
			return null;

		return WbMaster.getInstance().getAllWbsRunningList();
	}

	public ArrayList getRunningWbList(long partition) {
		if (!ServerContainer.getInstance().isServerRunning())
			return null;

		return WbMaster.getInstance().getWbsRunningList(partition);
	}

	@Override
	public List<WbStateInfo> getWbStateInfoList(long partition) {
		if (!ServerContainer.getInstance().isServerRunning())
			return null;

		return WbMaster.getInstance().getWbStateInfoList(partition);
	}

	public ArrayList getWbStateInfoList() {
		if (!ServerContainer.getInstance().isServerRunning())
			return null;

		return WbMaster.getInstance().getWbStateInfoList();
	}

	/**
	 * Unlike the partition overload below, which returns null, this variant throws when the server
	 * is not running.
	 */
	public ArrayList getWbMgrInfo()
			throws dranovel.jobserver.access.ServerStateException {
		if (!ServerContainer.getInstance().isServerRunning())
			throw new dranovel.jobserver.access.ServerStateException(
					"Server not in proper mode");
		return WbMaster.getInstance().getWbManagerInfo();
	}

	public WbMgrInfo getWbMgrInfo(long partition) {
		if (!ServerContainer.getInstance().isServerRunning())
			return null;

		return WbMaster.getInstance().getWbManagerInfo(partition);
	}

	public int getMaxPoolSize(long partition) {
		if (!ServerContainer.getInstance().isServerRunning())
			return -1;

		return WbMaster.getInstance().getMaxPoolSize(partition);
	}

	/**
	 * The connection is taken in its own try, so a pool failure returns -2 before WbMaster is
	 * called. Afterwards 0 means WbMaster accepted the new max and min sizes and -2 that it
	 * refused them. The connection is closed in both cases.
	 */
	public int setMaxPoolSize(long partition, int maxSize, int minSize) {
		if (!ServerContainer.getInstance().isServerRunning())
			return -1;

		DbConnection dbc = null;
		try {
			dbc = ResourceFactory.getInstance().getPool().getDbConnection();
		} catch (Exception e) {
			SysLog.getInstance().logError(e);
			if (dbc != null) {
				dbc.close();
			}
			return -2;
		}
		try {
			if (WbMaster.getInstance().setMaxPoolSize(dbc, partition, maxSize,
					minSize))
				return 0;
		} finally {
			if (dbc != null) {
				dbc.close();
			}
		}
		return -2;
	}

	public void updatePartitionAttributes(WbMgrDetail detail) {
		if (!ServerContainer.getInstance().isServerRunning())
			return;
		long partition = detail.getGrpId();

		// update attributes
		if (detail.isSetAlertAddresses()) {
			String alertAddresses = detail.getAlertAddresses();
			ArrayList partitionEmails = new ArrayList();
			if (alertAddresses != null && alertAddresses.trim().length() > 0) {
				// StringTokenizer splits only on commas, skips empty fields and does not trim. For
				// example, "a@x,,b@y" gives two entries, while "a@x, b@y" keeps the leading space
				// in " b@y".
				StringTokenizer st = new StringTokenizer(alertAddresses, ",");
				while (st.hasMoreTokens()) {
					partitionEmails.add(st.nextToken());
				}
			}
			GroupPartitionEmailCache.getInstance().updatePartition(partition,
					partitionEmails);
		}

		// The whole detail is stored whether or not the alert addresses were set above.
		GroupPartitionEmailCache.getInstance().updatePartitionDetail(partition,
				detail);

		// and we also have to edit the wb mgr properties
		WbManager mgr = WbMaster.getInstance().getWbManager(detail.getGrpId());
		// The Mesos CPU, memory and queue-type defaults reach a live manager only when WbMaster
		// has one for this partition. Otherwise only the cached detail is updated.
		if (mgr != null) {
			mgr.setMesosDefaultCPUSizeRequest(detail.getMesosCpuSize());
			mgr.setMesosDefaultMemSizeRequest(detail.getMesosMemSize());
			mgr.setMesosQueueType(detail.getMesosQueueType());
		}
	}

	public void createPartitionAttributes(WbMgrDetail detail) {
		if (!ServerContainer.getInstance().isServerRunning())
			return;

		GroupPartitionEmailCache.getInstance().createPartitionDetail(detail);
	}

	public void updateJobGroupAlertAddresses(long partition,
			String alertAddresses) {
		if (!ServerContainer.getInstance().isServerRunning())
			return;
		// Same splitting as in updatePartitionAttributes. A null or blank value clears the
		// group's list.
		ArrayList al = new ArrayList();
		if (alertAddresses != null && alertAddresses.trim().length() > 0) {
			StringTokenizer st = new StringTokenizer(alertAddresses, ",");
			while (st.hasMoreTokens()) {
				al.add(st.nextToken());
			}
		}
		GroupPartitionEmailCache.getInstance().updateGroup(partition, al);
	}

	/**
	 * The scalar mail settings are always overwritten, even with null values. The two
	 * error-recipient lists are replaced only when non-null, so passing null keeps the current
	 * list.
	 */
	public void updateSystemAlertAddressInfo(String hostname, String replyTo,
			String username, String password, int port, int securityType, ArrayList sysError, ArrayList jobError) {
		if (!ServerContainer.getInstance().isServerRunning())
			return;
		SystemEmailCache.getInstance().setReplyAddress(replyTo);
		SystemEmailCache.getInstance().setEmailServerUser(username);
		SystemEmailCache.getInstance().setEmailServerPass(password);
		SystemEmailCache.getInstance().setMailPort(port);
		SystemEmailCache.getInstance().setMailSecurityType(securityType);
		SystemEmailCache.getInstance().setEmailServerName(hostname);
		if (sysError != null)
			SystemEmailCache.getInstance().updateSysErrorEmail(sysError);
		if (jobError != null)
			SystemEmailCache.getInstance().updateJobErrorEmail(jobError);
	}

	/**
	 * Turns on autocommit on the borrowed connection so each statement WbMaster.freeze issues
	 * commits at once. Returns -1 when not running, 0 on success, and -2 when the pool fails or
	 * freeze returns false.
	 */
	public int freezeJp(long jpId) {
		if (!ServerContainer.getInstance().isServerRunning())
			return -1;

		DbConnection dbc = null;
		try {
			dbc = ResourceFactory.getInstance().getPool().getDbConnection();
			dbc.getJdbcConnection().setAutoCommit(true);
		} catch (Exception e) {
			SysLog.getInstance().logError(e);
			if (dbc != null) {
				dbc.close();
			}
			return -2;
		}
		try {
			if (WbMaster.getInstance().freeze(dbc, jpId))
				return 0;
		} finally {
			if (dbc != null) {
				dbc.close();
			}
		}
		return -2;
	}

	/**
	 * Same connection handling and result codes as freezeJp, delegating to WbMaster.thaw.
	 */
	public int thawJp(long jpId) {
		if (!ServerContainer.getInstance().isServerRunning())
			return -1;
		DbConnection dbc = null;
		try {
			dbc = ResourceFactory.getInstance().getPool().getDbConnection();
			dbc.getJdbcConnection().setAutoCommit(true);
		} catch (Exception e) {
			SysLog.getInstance().logError(e);
			if (dbc != null) {
				dbc.close();
			}
			return -2;
		}
		try {
			if (WbMaster.getInstance().thaw(dbc, jpId))
				return 0;
		} finally {
			if (dbc != null) {
				dbc.close();
			}
		}
		return -2;
	}

	/**
	 * Same pattern as freezeJp, using the local variant freezeLocal.
	 */
	public int freezeLocalJp(long jpId) {
		if (!ServerContainer.getInstance().isServerRunning())
			return -1;

		DbConnection dbc = null;
		try {
			dbc = ResourceFactory.getInstance().getPool().getDbConnection();
			dbc.getJdbcConnection().setAutoCommit(true);
		} catch (Exception e) {
			SysLog.getInstance().logError(e);
			if (dbc != null) {
				dbc.close();
			}
			return -2;
		}
		try {
			if (WbMaster.getInstance().freezeLocal(dbc, jpId))
				return 0;
		} finally {
			if (dbc != null) {
				dbc.close();
			}
		}
		return -2;
	}

	/**
	 * Same pattern as thawJp, using the local variant thawLocal.
	 */
	public int thawLocalJp(long jpId) {
		if (!ServerContainer.getInstance().isServerRunning())
			return -1;

		DbConnection dbc = null;
		try {
			dbc = ResourceFactory.getInstance().getPool().getDbConnection();
			dbc.getJdbcConnection().setAutoCommit(true);
		} catch (Exception e) {
			SysLog.getInstance().logError(e);
			if (dbc != null) {
				dbc.close();
			}
			return -2;
		}
		try {
			if (WbMaster.getInstance().thawLocal(dbc, jpId))
				return 0;
		} finally {
			if (dbc != null) {
				dbc.close();
			}
		}
		return -2;
	}

	/**
	 * SuperScheduler.addNewScheduler runs for jpId whether or not addWbMgr succeeded. The returned
	 * code reflects only the addWbMgr result.
	 */
	public int addWbResourceGrp(long jpId, String name, int maxSize,
			int minSize, boolean isDefault) {
		if (!ServerContainer.getInstance().isServerRunningNormal())
			return -1;

		boolean added = WbMaster.getInstance().addWbMgr(jpId, name, maxSize, minSize,
				isDefault, false);
		SuperScheduler.getInstance().addNewScheduler(jpId, 2, true);
		if (added)
			return 0;
		return -2;
	}

	/**
	 * The job models come from a new ServerJobFactory on each call. This method throws, rather
	 * than returning null, when the server is not running normally.
	 */
	public ArrayList getSchedJobModelList()
			throws dranovel.jobserver.access.ServerStateException {
		if (!ServerContainer.getInstance().isServerRunningNormal())
			throw new dranovel.jobserver.access.ServerStateException("Server Not Running");
		return new ServerJobFactory().readJobModelList();
	}

	public ArrayList getSchedJobModelList(long from, long to)
			throws dranovel.jobserver.access.ServerStateException {
		if (!ServerContainer.getInstance().isServerRunningNormal())
			throw new dranovel.jobserver.access.ServerStateException("Server Not Running");
		return new ServerJobFactory().readJobModelList(from, to);
	}

	/**
	 * The model read for jobId is wrapped in a JobModelRO before it is returned to the caller.
	 */
	public JobModelRO getSchedJobModel(long jobId)
			throws dranovel.jobserver.access.ServerStateException {
		if (!ServerContainer.getInstance().isServerRunningNormal())
			throw new dranovel.jobserver.access.ServerStateException("Server Not Running");
		ServerJobFactory ro = new ServerJobFactory();
		return new JobModelRO(ro.readJobModel(jobId).getJobModel());
	}

	/**
	 * Returns a two-element array: a Long holding the master's sleep time, then a Calendar set to
	 * the master's reference time, or null when the sleep time is 0. This Calendar holds the
	 * reference time alone, while getSchedulerInfo adds the sleep time to it.
	 */
	public Object[] getSchedSleepTimeInfo()
			throws dranovel.jobserver.access.ServerStateException {
		if (!ServerContainer.getInstance().isServerRunningNormal())
			throw new dranovel.jobserver.access.ServerStateException("Server not Started");
		Object[] ret = new Object[2];
		long time = SuperScheduler.getInstance().getMaster().getSleepTime();
		Calendar wakeTime = Calendar.getInstance();
		wakeTime.setTimeInMillis(SuperScheduler.getInstance().getMaster()
				.getRefTime());
		ret[0] = new Long(time);
		if (time == 0)
			ret[1] = null;
		else
			ret[1] = wakeTime;
		return ret;
	}

	/**
	 * When the scheduler is missing or disabled, a default SchedulerInfo comes back with none of
	 * its fields set.
	 */
	public SchedulerInfo getSchedulerInfo() throws RemoteException,
			dranovel.jobserver.access.ServerStateException {
		if (!ServerContainer.getInstance().isServerRunningNormal())
			throw new dranovel.jobserver.access.ServerStateException("Server Not Running");
		SchedulerInfo ret = new SchedulerInfo();
		SuperScheduler sched = SuperScheduler.getInstance();
		if (sched != null && sched.isEnabled()) {
			ret.bIsSchedulerEnabled = true;
			ret.bIsTestMode = sched.getTestMode();
			ret.lTestModeJumpTime = sched.getTestModeTimeJump();
			ret.lTestModeWaitTime = sched.getTestModeWaitIncrement();
			// Outside test mode the reference time is simply "now". In test mode a clone of the
			// scheduler's own Calendar is returned, so the result does not hold that object.
			if (!ret.bIsTestMode)
				ret.calRefTime = Calendar.getInstance();
			else {
				sched.getRefTime().getTimeInMillis();
				ret.calRefTime = (Calendar) sched.getRefTime().clone();

			}
			ret.bDisableJobs = sched.getTestModeDisableJobs();
			// The wake-up time is the master's reference time plus its sleep time. For example, a
			// reference time of 10,000 ms and a sleep of 5,000 ms give a wake-up at 15,000 ms.
			Calendar wakeTime = Calendar.getInstance();
			wakeTime.setTimeInMillis(sched.getMaster().getRefTime()
					+ sched.getMaster().getSleepTime());
			ret.calSchedWakupTime = wakeTime;

		}

		return ret;
	}

	/**
	 * The whole SchedulerInfo is passed to setTimeMachineProperties. The null check on the
	 * scheduler gives a clearer error than a NullPointerException.
	 */
	public void setSchedulerInfo(SchedulerInfo info) throws RemoteException,
			dranovel.jobserver.access.ServerStateException {
		if (!ServerContainer.getInstance().isServerRunningNormal())
			throw new dranovel.jobserver.access.ServerStateException("Server Not Running");
		SuperScheduler sched = SuperScheduler.getInstance();
		if (sched == null) {
			throw new dranovel.jobserver.access.ServerStateException("Scheduler not found");
		}
		sched.setTimeMachineProperties(info);

	}

	/**
	 * Needs only isServerRunning, so the list can be read in any running state. The result comes
	 * from Queue.getClonedList for the partition.
	 */
	public ArrayList getQueuedJobs(long partition)
			throws dranovel.jobserver.access.ServerStateException {

		if (!ServerContainer.getInstance().isServerRunning())
			throw new dranovel.jobserver.access.ServerStateException("Server not Started");
		return Queue.getInstance().getClonedList(partition);
	}

	/**
	 * Any exception, including a pool failure, is logged and turned into -2. Otherwise
	 * Queue.editOrder's own code is returned unchanged, with isUp choosing the direction of the
	 * move.
	 */
	public int editQueuedJobOrder(long grpId, long rwId, boolean isUp)
			throws dranovel.jobserver.access.ServerStateException {
		if (!ServerContainer.getInstance().isServerRunningNormal())
			throw new dranovel.jobserver.access.ServerStateException("Server not running");

		DbConnection dbc = null;
		try {
			dbc = ResourceFactory.getInstance().getPool().getDbConnection();
			return Queue.getInstance().editOrder(dbc, grpId, rwId, isUp);
		} catch (Exception e) {
			SysLog.getInstance().logError(e);
			return -2;
		} finally {
			if (dbc != null) {
				dbc.close();
			}
		}
	}

	/**
	 * Same error handling as editQueuedJobOrder. Queue.editPriority's result is passed through
	 * unchanged.
	 */
	public int editQueuedJobPriority(long grpId, long rwId, int priority)
			throws dranovel.jobserver.access.ServerStateException {
		if (!ServerContainer.getInstance().isServerRunningNormal())
			throw new dranovel.jobserver.access.ServerStateException("Server not running");

		DbConnection dbc = null;
		try {
			dbc = ResourceFactory.getInstance().getPool().getDbConnection();
			return Queue.getInstance().editPriority(dbc, grpId, rwId, priority);
		} catch (Exception e) {
			SysLog.getInstance().logError(e);
			return -2;
		} finally {
			if (dbc != null) {
				dbc.close();
			}
		}
	}

	/**
	 * Same error handling as editQueuedJobOrder, removing queued entry id from group grpId through
	 * Queue.delete.
	 */
	public int deleteQueuedJob(long grpId, long id)
			throws dranovel.jobserver.access.ServerStateException {
		if (!ServerContainer.getInstance().isServerRunningNormal())
			throw new dranovel.jobserver.access.ServerStateException("Server not running");
		DbConnection dbc = null;
		try {
			dbc = ResourceFactory.getInstance().getPool().getDbConnection();
			return Queue.getInstance().delete(dbc, grpId, id);
		} catch (Exception e) {
			SysLog.getInstance().logError(e);
			return -2;
		} finally {
			if (dbc != null) {
				dbc.close();
			}
		}
	}

	/**
	 * Silently does nothing unless the server runs normally. Only registers the rule with
	 * DependRuleFinder.
	 */
	public void addRule(DepRuleModel rule) throws DependencyRuleChangeException {
		if (!ServerContainer.getInstance().isServerRunningNormal())
			return;
		DependRuleFinder.getInstance().add(rule);
	}

	/**
	 * Does the same add as addRule, then rehashes all schedules so they reflect the changed
	 * dependency rule. A DependencyRuleChangeException from add skips the rehash.
	 */
	public void changeDependRule(DepRuleModel rule)
			throws DependencyRuleChangeException {
		if (!ServerContainer.getInstance().isServerRunningNormal())
			return;
		DependRuleFinder.getInstance().add(rule);
		SuperScheduler.getInstance().rehashSchedules();

	}

	/**
	 * Routes a log request from outside the server. ERROR and WARNING use the Raw logger variant
	 * when write_ex is true and the normal one otherwise. Any other mode logs only msg and drops
	 * the throwable.
	 */
	public void syslogProxy(SysLog.EXT_JVM_LOG_MODE logMode, boolean write_ex, String msg, Throwable e)
	{
		if (SysLog.EXT_JVM_LOG_MODE.ERROR == logMode)
		{
			if (write_ex) {
				SysLog.getInstance().logErrorRaw( msg,e);
			}
			else{
				SysLog.getInstance().logError( msg,e);
			}
		}
		else if (SysLog.EXT_JVM_LOG_MODE.WARNING == logMode)
		{
			if (write_ex) {
				SysLog.getInstance().logWarnRaw( msg,e);
			}
			else{
				SysLog.getInstance().logWarn( msg,e);
			}
		}
		else {
			SysLog.getInstance().logMsg(msg);
		}
	}
	/**
	 * Derives the mode from the two flags: scheduler on with queue open gives 1, scheduler on with
	 * queue locked gives 4, both off gives 2, and scheduler off with queue open gives 3.
	 */
	private void resetServerMode(boolean schedEnabled, boolean queueLocked) {

		if (schedEnabled && !queueLocked) {
			ServerContainer.getInstance().setMode(1);
		} else if (schedEnabled && queueLocked) {
			ServerContainer.getInstance().setMode(4);
		} else if (!schedEnabled && !queueLocked) {
			ServerContainer.getInstance().setMode(3);
		} else {
			ServerContainer.getInstance().setMode(2);
		}
	}

	public void changeNodeMaxSize(long grpId, String hpi, int maxSize)
			throws RemoteException {
		if (!ServerContainer.getInstance().isServerRunning())
			return;
		WbMaster.getInstance().changeNodeMaxSize(grpId, hpi, maxSize);
	}

	/**
	 * Asks WbMaster to check the node server status for this group.
	 */
	public void checkNodeServerStatus(long grpId, String hpi)
			throws RemoteException {
		if (!ServerContainer.getInstance().isServerRunning())
			return;

		WbMaster.getInstance().checkNodeServerStatus(grpId);
	}

	/**
	 * Checks each group in the array in turn. An empty array does nothing.
	 */
	public void checkNodeServerStatus(long[] grpIdList, String hpi)
			throws RemoteException {
		if (!ServerContainer.getInstance().isServerRunning())
			return;

		for (int i = 0; i < grpIdList.length; i++) {
			WbMaster.getInstance().checkNodeServerStatus(grpIdList[i]);
		}
	}

	public void addNodePartitionRel(String jpiHostName,
			String jpiServerEngineName, int maxsize, boolean iShareLocalFSWithEx
			, boolean isRemote,
			long grpId) throws RemoteException {
		if (!ServerContainer.getInstance().isServerRunning())
			return;
		WbMaster.getInstance().addNode(jpiHostName, jpiServerEngineName, maxsize, iShareLocalFSWithEx, isRemote, grpId);
	}

	public void deleteNodePartitionRel(String hpi, long grpId)
			throws RemoteException {
		if (!ServerContainer.getInstance().isServerRunning())
			return;
		WbMaster.getInstance().deleteNode(grpId, hpi);
	}

	public List<AgentInfo> getNodeAgentInfo(long grpId)
			throws RemoteException, dranovel.jobserver.access.ServerStateException {
		if (!ServerContainer.getInstance().isServerRunning())
		{
			throw new dranovel.jobserver.access.ServerStateException("JS Server not running");
		}
		return WbMaster.getInstance().getNodeAgentInfo(grpId);
	}

	public void syncNodePartitionServerState(long grpId, String hpi, boolean isDownOrDead)
			throws RemoteException {
		if (!ServerContainer.getInstance().isServerRunning())
			return;
		WbMaster.getInstance().changeNodeState(grpId, hpi, isDownOrDead, 2);
	}

	public void syncNodeServerSize(long grpId, String hpi, long jpID,
			int maxSize) throws RemoteException {
		if (!ServerContainer.getInstance().isServerRunning())
			return;
		WbMaster.getInstance().changeNodeMaxSize(grpId, hpi, maxSize);
	}

	public void syncNodeServerState(long[] grpIdList, String hpi,
			boolean isDown) throws RemoteException {
		if (!ServerContainer.getInstance().isServerRunning())
			return;

		// Applies the same host state change to every listed group, one call per group.
		for (int i = 0; i < grpIdList.length; i++) {
			WbMaster.getInstance().changeNodeState(grpIdList[i], hpi, isDown, 1);
		}
	}

	/**
	 * stats needs at least six entries, or an ArrayIndexOutOfBoundsException follows. Entries 0,
	 * 1, 2 and 5 are narrowed to int, and entries 3 and 4 stay long.
	 */
	public void relayNodeJobCompleted(String hpi, long rwid, long engid,
			long[] stats) throws RemoteException {

		if (!ServerContainer.getInstance().isServerRunning())
			return;
		WbMaster.getInstance().remoteJobCompleted(rwid, engid, hpi,
				(int) stats[0], (int) stats[1], (int) stats[2], stats[3],
				stats[4], (int) stats[5]);
	}

	public void relayNodeOneAtTime(String hpi, long jid, long grpId)
			throws RemoteException {
		if (!ServerContainer.getInstance().isServerRunning())
			return;
		// The job is removed from OneAtTimeCache before SuperScheduler posts it again for the
		// group.
		OneAtTimeCache.getInstance().removeJob(jid);
		SuperScheduler.getInstance().postJobByID(jid, grpId);
	}

	/**
	 * The queue push and the commit both use the same connection, and on failure that connection
	 * is rolled back. Errors during rollback are swallowed so the original error stays the one
	 * logged. Returns false when the server is not running normally or the run was not queued.
	 */
	public boolean retryJob(WbState task, long grpId) throws RemoteException {
		if (!ServerContainer.getInstance().isServerRunningNormal())
			return false;

		DbConnection dbc = null;
		try {
			// Any exception, including a pool failure, is logged and leads to false. Only when the
			// push, the delete and the commit all finish without throwing does the method go on to
			// return true.
			dbc = ResourceFactory.getInstance().getPool().getDbConnection();
			Queue.getInstance().push(task, dbc, false);
			BlobUtil.deleteJobRunWbState(grpId);
			dbc.getJdbcConnection().commit();
		} catch (Exception e) {

			SysLog.getInstance().logError(e);
			if (dbc != null) {
				try {
					dbc.getJdbcConnection().rollback();
				} catch (SQLException se) {
				}
			}
			return false;
		} finally {
			if (dbc != null) {
				dbc.close();
			}
		}

		return true;
	}

	public int updateClusterTypeJp(long jpId,
			DomainProcAccess.ClusterType type, int maxCpus)
			throws RemoteException {
		if (!ServerContainer.getInstance().isServerRunning())
			return -1;

		DbConnection dbc = null;
		try {
			dbc = ResourceFactory.getInstance().getPool().getDbConnection();
		} catch (Exception e) {
			SysLog.getInstance().logError(e);
			if (dbc != null) {
				dbc.close();
			}
			return -2;
		}
		try {
			// Maps the enum to the integer WbMaster expects: AGENT gives 1, MESOS gives 3, and any
			// other value gives 2. Returns 0 only when updateClusterType reports success.
			int mType = 2;
			if (type == DomainProcAccess.ClusterType.AGENT)
				mType = 1;
			else if (type == DomainProcAccess.ClusterType.MESOS)
				mType = 3;

			if (WbMaster.getInstance().updateClusterType(dbc, jpId, mType,
					maxCpus))
				return 0;
		} finally {
			if (dbc != null) {
				dbc.close();
			}
		}
		return -2;
	}

	@Override
	public Date getLastMesosOfferReceived() throws RemoteException {
		// Reads the offer date from the manager's latest offer statistics.
		return JSMesosFrameworkManager.getInstance().getLatestOfferStats()
				.getOfferDate();
	}

	/**
	 * Connects to Mesos only when needed. An already connected manager may just be marked ready
	 * for offers. A manager left in a failure state is shut down first. A missing URL or
	 * native-library property stops the call quietly. After reinitialising, the scheduler is
	 * started only if initialisation succeeded.
	 */
	@Override
	public void mesosConnect() throws RemoteException {

		// already connected to the mesos master - nothing to connect
		if (JSMesosFrameworkManager.getInstance().isConnected()) {
			// if server was restarted mesos object is in startup mode
			if (ServerContainer.getInstance().isServerRunningNotSync()
					&& !JSMesosFrameworkManager.getInstance().isReadyToProcessOffers())
				JSMesosFrameworkManager.getInstance().setReadyToProcessOffers();
			return;
		}

		// clean up a mesos object left in a failure state
		if (JSMesosFrameworkManager.getInstance().isConnectedFailure()) {
			JSMesosFrameworkManager.getInstance().mesosShutdown();
		}

			// location of the mesos native library
		String nativeLib = System.getProperty(
				"MESOS_NATIVE_JAVA_LIBRARY", "");

			// get the connection properties for mesos from resource factory singleton
		String url = ResourceFactory.getInstance().getMesosMasterURL();
		String user = ResourceFactory.getInstance().getMesosMasterUser();
		String pass = ResourceFactory.getInstance().getMesosMasterPass();

			// if at least ZK url and native lib are not set do nothing
		if (url == null || url.trim().length() == 0
				|| nativeLib.trim().length() == 0) {
			// Only the URL and the native-library path are required here. User and password may be
			// empty or null and are passed on as they are.
			return;
		}

		// The stored accept-offers setting decides whether the reinitialised manager accepts
		// offers from the start.
		boolean initAcceptMsgs = ResourceFactory.getInstance()
				.getMesosAcceptOffersDBInitValue();
			// reinitialize the mesos singleton; set flag for accepting messages
		JSMesosFrameworkManager.getInstance().reinitalizeMesos(
				url, user, pass, initAcceptMsgs);

			// if the singleton did not start up ok stop here
		if (!JSMesosFrameworkManager.getInstance().isMesosInitialized()) {
			return;
		}

		// if server has started full mode register scheduler for message processing
		boolean changeStateOnly = false;
		if (ServerContainer.getInstance().isServerRunningNotSync()) {
			changeStateOnly = true;
		}
		// register the scheduler for message callbacks
		JSMesosFrameworkManager.getInstance().startScheduler(changeStateOnly);

	}

	@Override
	public void mesosDisconnect() throws RemoteException {
		// Shuts down only a connected manager. A manager in the failure state is left for
		// mesosConnect to clean up.
		if (JSMesosFrameworkManager.getInstance().isConnected()) {
			JSMesosFrameworkManager.getInstance().mesosShutdown();
		}
	}

	@Override
	public MesosServerInfo getMesosServerInfo() throws RemoteException {
		// The first two constructor arguments are the URL the manager holds and the configured
		// URL. In the never-initialised case both come from the configuration. An error message is
		// supplied only in the disconnected cases where the manager existed.
		boolean initialized = JSMesosFrameworkManager.getInstance()
				.isMesosInitialized();
		boolean failure = JSMesosFrameworkManager.getInstance()
				.isConnectedFailure();
			// if mesos is connected; the mesos singleton is in a valid state.
		if (JSMesosFrameworkManager.getInstance().isConnected()) {
			return new MesosServerInfo(JSMesosFrameworkManager.getInstance()
					.getMesosMasterURL(), ResourceFactory.getInstance()
					.getMesosMasterURL(), ResourceFactory.getInstance()
					.getMesosMasterUser(), ResourceFactory.getInstance()
					.getMesosMasterPass(), ResourceFactory.getInstance()
					.getMesosAcceptOffersDBInitValue(), JSMesosFrameworkManager
					.getInstance().getLatestOfferStats(), JSMesosFrameworkManager.getInstance().getPendingRequestStats(), MesosServerInfo.MesosServerStatus.CONNECTED,
					null);
		} else if (failure) {
			return new MesosServerInfo(JSMesosFrameworkManager.getInstance()
					.getMesosMasterURL(), ResourceFactory.getInstance()
					.getMesosMasterURL(), ResourceFactory.getInstance()
					.getMesosMasterUser(), ResourceFactory.getInstance()
					.getMesosMasterPass(), ResourceFactory.getInstance()
					.getMesosAcceptOffersDBInitValue(), JSMesosFrameworkManager
					.getInstance().getLatestOfferStats(), JSMesosFrameworkManager.getInstance().getPendingRequestStats(), MesosServerInfo.MesosServerStatus.DISCONNECTED,
					JSMesosFrameworkManager.getInstance().getLastMesosErrorMsg());
		} else {
			if (initialized) {
				return new MesosServerInfo(JSMesosFrameworkManager
						.getInstance().getMesosMasterURL(),
						ResourceFactory.getInstance().getMesosMasterURL(),
						ResourceFactory.getInstance().getMesosMasterUser(),
						ResourceFactory.getInstance().getMesosMasterPass(),
						ResourceFactory.getInstance().getMesosAcceptOffersDBInitValue(),
						JSMesosFrameworkManager.getInstance()
								.getLatestOfferStats(), JSMesosFrameworkManager.getInstance().getPendingRequestStats(),
						MesosServerInfo.MesosServerStatus.DISCONNECTED, JSMesosFrameworkManager
								.getInstance().getLastMesosErrorMsg());
			}
				// never initialized - derive the status from the configuration
			String nativeLib = System.getProperty(
					"MESOS_NATIVE_JAVA_LIBRARY", "");
			// With no URL configured, DISCONNECTED_NO_URL wins even when the library path is
			// missing too. Only a configured URL with no library path gives
			// DISCONNECTED_NO_NATIVE_LIB. When both are set, the status stays plain DISCONNECTED.
			MesosServerInfo.MesosServerStatus status = MesosServerInfo.MesosServerStatus.DISCONNECTED;
			String url = ResourceFactory.getInstance().getMesosMasterURL();
			if (url == null || url.trim().length() == 0) {
				status = MesosServerInfo.MesosServerStatus.DISCONNECTED_NO_URL;
			} else if (nativeLib == null || nativeLib.trim().length() == 0) {
				status = MesosServerInfo.MesosServerStatus.DISCONNECTED_NO_NATIVE_LIB;
			}
			return new MesosServerInfo(ResourceFactory.getInstance()
					.getMesosMasterURL(), ResourceFactory.getInstance()
					.getMesosMasterURL(), ResourceFactory.getInstance()
					.getMesosMasterUser(), ResourceFactory.getInstance()
					.getMesosMasterPass(), ResourceFactory.getInstance()
					.getMesosAcceptOffersDBInitValue(), JSMesosFrameworkManager
					.getInstance().getLatestOfferStats(), JSMesosFrameworkManager.getInstance().getPendingRequestStats(), status, null);

		}
	}

	@Override
	public void updateMesosAcceptDecline(boolean isAccept)
			throws RemoteException {
		// The new accept setting takes effect on the manager at once. It is then stored through
		// ResourceFactory when that exists, so later reconnects start with it.
		JSMesosFrameworkManager.getInstance().setAcceptingOffers(isAccept);

		// persist the setting
		if (ResourceFactory.getInstance() != null) {
			ResourceFactory.getInstance().setMesosAcceptOffersDBInitValue(isAccept);

		}
	}

	@Override
	public boolean updateMesosConfig(String url, String user, String pass)
			throws RemoteException {

                // Returns false only when Mesos is connected. In that case the new settings are
                // stored but the current connection keeps running on the old ones.
                boolean retVal = false;
		// if mesos was not initialized only store the configuration
		if (!JSMesosFrameworkManager.getInstance().isMesosInitialized()) {
			ResourceFactory.getInstance().setMesosMasterConfig(url, user, pass);
                        retVal = true;

		} else if (!JSMesosFrameworkManager.getInstance().isConnected()) {
			ResourceFactory.getInstance().setMesosMasterConfig(url, user, pass);
			boolean initAcceptMsgs = ResourceFactory.getInstance()
					.getMesosAcceptOffersDBInitValue();
			// Initialised but not connected: the manager is rebuilt right away with the new
			// settings and the stored accept flag.
			JSMesosFrameworkManager.getInstance().reinitalizeMesos(url, user, pass,
					initAcceptMsgs);
                        retVal = true;

		} else {
			// if mesos is connected leave connection but set configuration...
			ResourceFactory.getInstance().setMesosMasterConfig(url, user, pass);
		}
                return retVal;

	}

	@Override
	public boolean killMesosRunningJob(long jpId, long rwId, String nhsURL, String taskId)
			throws RemoteException {
		// Returns false when Mesos is not connected. Otherwise it returns the manager's result for
		// killing the task with this Mesos task id.
		if (!JSMesosFrameworkManager.getInstance().isConnected())
			return false;

		return JSMesosFrameworkManager.getInstance().killTask(taskId);
	}

}
