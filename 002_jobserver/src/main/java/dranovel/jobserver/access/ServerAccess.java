/*
 * Drives a job server container from the client side and reports on the processes around it.
 * Control calls such as start, shutdown and the enable/disable switches go through the remote
 * server interface that RemoteAppResourceProxy caches, and most of them flag that interface for
 * reset when a RemoteException arrives before wrapping it in ServerTxException. Settings such as
 * the time zone, alert mail and Mesos options are written to the database over a short-lived
 * DbConnection that is closed in a finally block, and several are also pushed to the running
 * server or into SystemEmailCache. Web-facing calls build an endpoint URL from ResourceFactory
 * settings and reach it either through a Hessian proxy or through a Mule client. A database lock
 * is taken with setDatabaseLock and must be ended with releaseDatabaseLock on the same connection.
 */
package dranovel.jobserver.access;

import com.caucho.hessian.client.HessianProxyFactory;

import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TimeZone;

import org.mule.module.client.MuleClient;

import dranovel.common.db.DbConnection;
import dranovel.jobserver.core.flow.MesosDbInfo;
import dranovel.jobserver.core.flow.MesosServerInfo;
import dranovel.jobserver.core.flow.SystemDetails;
import dranovel.jobserver.core.flow.SystemEmailCache;
import dranovel.jobserver.core.flow.SystemPropsTable;
import dranovel.jobserver.core.log.SysLog;
import dranovel.jobserver.core.view.JSSystemInfoModel;
import dranovel.jobserver.core.view.JSSystemInfoReader;
import dranovel.jobserver.core.view.JSSystemInfoWriter;
import dranovel.jobserver.server.EJServerInf;
import dranovel.jobserver.util.FileBufferWrapper;
import dranovel.jobserver.util.JobServerService;
import dranovel.jobserver.util.PWShuffleException;
import dranovel.jobserver.util.PWShufflerUtil;
import dranovel.jobserver.util.ResourceFactory;
import dranovel.jobserver.util.Schema;
import dranovel.jobserver.wsi.JobServerOpenService;

/**
 * Holds no state of its own: the constructor sets nothing and the methods read their connections
 * and settings from the singletons RemoteAppResourceProxy, ResourceFactory and SystemEmailCache,
 * so a fresh instance behaves like any other.
 */
public class ServerAccess {

	/**
	 * Start modes passed unchanged to startServer by start(); of these, only NORMAL and
	 * SCHED_QUEUE_DISABLED make start() write an action-log entry.
	 */
	public static final int NORMAL = 1;

	public static final int SCHED_QUEUE_DISABLED = 3;
	public static final int START_WITH_PREV_MODE = 4;

	/**
	 * Lock types for setDatabaseLock; the number is written into both the SET and the WHERE part
	 * of the lock-table update, so each type addresses its own row.
	 */
	public static final int DB_LOCK_NORTERA_SFB_EXPAND = 1;
	public static final int DB_LOCK_JS_MUTEX = 2;
	// for locking the database

	public static final String SERVER_UNAVAILABLE_MSG = "Shutdown";
	/**
	 * getServerStatusInfo reports this text both for server mode 1 and whenever the mode cannot be
	 * read at all.
	 */
	public static final String SERVER_NOT_STARTED_MSG = "Idling";
	public static final String SERVER_GSHUTDOWN_MSG = "In Graceful Shutdown";
	public static final String SERVER_XSHUTDOWN_MSG = "In Immediate Shutdown";
	public static final String SERVER_NORMAL_MSG = "Running";
	public static final String SERVER_RUNNING_JOB_PROC_SUSPENDED_MSG = "Running (Job Processing Suspended)";
	public static final String SERVER_RUNNING_JOB_PROC_SCHED_SUSPENDED_MSG = "Running (Job Scheduling & Processing Suspended)";
	public static final String SERVER_RUNNING_SCHEDULER_SUSPENDED_MSG = "Running (Job Scheduling Suspended)";

	/**
	 * Result holder filled by getServerStatusInfo; stServerStateMsg comes back null when the
	 * server reports a mode that method does not map.
	 */
	public static class ServerStatusInfo {
		public boolean bServerRunning = false;
		public String stServerStateMsg = "";
	}

	public ServerAccess() {
	}

	/**
	 * Returns whatever startServer returns. The cached interface is flagged for reset again on any
	 * failure, and every exception, including one from the log call after a successful start, is
	 * wrapped in ServerTxException.
	 */
	public int start(int iStartMode) throws ServerTxException {
		int iResult = 0;
		try {
			// reset the cached server interface before starting

			RemoteAppResourceProxy.getInstance().flagEJServerInfReset();
			iResult = RemoteAppResourceProxy.getInstance().getEJServerInf().startServer(iStartMode);

			// START_WITH_PREV_MODE and any other mode start the server without an action-log
			// entry.
			if (iStartMode == ServerAccess.NORMAL)
				RemoteAppResourceProxy.getInstance().logAction(23, null,
						null);
			else if (iStartMode == ServerAccess.SCHED_QUEUE_DISABLED)
				RemoteAppResourceProxy.getInstance().logAction(37, null,
						null);
		} catch (Exception e) {
			RemoteAppResourceProxy.getInstance().flagEJServerInfReset();
			throw new ServerTxException(e);
		}
		return iResult;
	}

	/**
	 * Same reset-call-reset pattern as start(), but it calls init on the interface from
	 * getEJServerInfSimple and writes no log entry.
	 */
	public void initForDebug() throws ServerTxException {
		try {
			RemoteAppResourceProxy.getInstance().flagEJServerInfReset();
			EJServerInf servInf = RemoteAppResourceProxy.getInstance().getEJServerInfSimple();
			servInf.init();
		} catch (Exception e) {
			RemoteAppResourceProxy.getInstance().flagEJServerInfReset();
			throw new ServerTxException(e);
		}
	}

	/**
	 * Builds a multi-line text report with one line each for the environment, the configured
	 * containers, the JS container, the optional agent container, the web server and the database.
	 * Probe failures are turned into state words such as "Shutdown" or "(not responding)" instead
	 * of being thrown.
	 */
	public String status() {
		String stInfo = "";
		String stState = ServerAccess.SERVER_UNAVAILABLE_MSG;
		int iState = 0;
		boolean isDatabaseRunning = false;
		String sInstanceName = "";

		// The database counts as running only if the system info model can be read; any Throwable
		// leaves isDatabaseRunning false and the name empty, which drops the "Name" part. Example:
		// ID "V1" and name "Prod" give "Environment ( ID = V1 | Name = Prod )".
		try {
			JSSystemInfoModel infoModel = getJSSystemInfoModel();
			sInstanceName = infoModel.getInstanceDisplayName();
			isDatabaseRunning = true;
		} catch (Throwable e) {
		}

		stInfo = stInfo + "Environment ( ID = "
				+ ResourceFactory.getInstance().getInstanceVersion();
		if (sInstanceName.length() > 0) {
			stInfo = stInfo + " | Name = " + sInstanceName;
		}
		stInfo = stInfo + " )" + "\n";

		EJServerInf ejServ = null;
		try {
			// Ping code 2 is shown as "Idle" and any other code as "Active"; a null interface or a
			// ContainerException leaves the state at "Shutdown", and a RemoteException also flags
			// the cached interface for reset.
			ejServ = RemoteAppResourceProxy.getInstance().getEJServerInfSimple();
			if (ejServ != null) {
				iState = ejServ.ping();
				if (iState == 2) {
					stState = "Idle";
				} else {
					stState = "Active";
				}
			} else {
				stState = "Shutdown";
			}
		} catch (RemoteException e) {
			RemoteAppResourceProxy.getInstance().flagEJServerInfReset();
		} catch (ContainerException e) {
		}

		String stPort = "";
		String stHost = "";
		// The host is asked for only when the container answered; a RemoteException here shows the
		// host as "ERROR" without resetting the cached interface.
		if (!stState.equals("Shutdown")) {
			try {
				if (ejServ != null)
					stHost = ejServ.getEngineHostname();
				else
					stHost = "na";
			} catch (RemoteException e) {
				stHost = "ERROR";
			}
			stPort = " | host = " + stHost;
		}

		// report the primary/secondary servers status if they are setup
		String stWebPingHost = ResourceFactory.getInstance().getPrimaryServer();
		String stWebPingSecondaryHost = ResourceFactory.getInstance().getSecondaryServer();

		if (stWebPingHost == null || stWebPingHost.trim().length() == 0)
			stWebPingHost = "na";
		if (stWebPingSecondaryHost == null || stWebPingSecondaryHost.trim().length() == 0)
			stWebPingSecondaryHost = "na";

		// The configured-containers line appears only when a primary is set. A configured server
		// whose name equals this container's host is taken as the live one and is not probed. Each
		// suffix is set to " (not responding)" before its probe and replaced by " (standby)" only
		// if the heartbeat returns. Example: primary a, secondary b, host a and b answering give
		// "primary = a |  secondary = b (standby)".
		if (!stWebPingHost.equals("na")) {
			String stNotUpA = "";
			String stNotUpB = "";
			if (stWebPingHost.equals(stHost)) {
				if (!stWebPingSecondaryHost.equals("na")) {
					try {
						stNotUpB = " (not responding)";
						simpleWebserverContainerStatusCheck(stWebPingSecondaryHost);
						stNotUpB = " (standby)";
					} catch (Exception eX) {
					}
				}
			} else if (!stWebPingSecondaryHost.equals("na")
					&& stWebPingSecondaryHost.equals(stHost)) {
				try {
					stNotUpA = " (not responding)";
					simpleWebserverContainerStatusCheck(stWebPingHost);
					stNotUpA = " (standby)";
				} catch (Exception eX) {
				}
			} else {
				try {
					stNotUpA = " (not responding)";
					simpleWebserverContainerStatusCheck(stWebPingHost);
					stNotUpA = " (standby)";
				} catch (Exception eX) {
				}
				if (!stWebPingSecondaryHost.equals("na")) {
					// check the secondary as well
					try {
						stNotUpB = " (not responding)";
						simpleWebserverContainerStatusCheck(stWebPingSecondaryHost);
						stNotUpB = " (standby)";
					} catch (Exception eX) {
					}
				}
			}
			String stSysCfgd = "primary" + " = " + stWebPingHost + stNotUpA + " |  " + "secondary"
					+ " = " + stWebPingSecondaryHost + stNotUpB;
			stInfo = stInfo + "Configured JS Containers" + " - [ " + stSysCfgd + " " + "]" + "\n";
		}

		// The port shown is the RMI port; the host part is present only when the container
		// answered.
		stInfo = stInfo + "  JS Container    [ status = " + stState + " | port = "
				+ ResourceFactory.getInstance().getRmiPort() + stPort + " ]" + "\n";

		// The agent line is added only when a node RMI port is configured, -1 meaning none. Codes
		// 1 to 6 map to the texts below; any other code leaves stNodeState null, which prints as
		// "null". A RemoteException shows "(not responding)" and a ContainerException "Shutdown".
		if (ResourceFactory.getInstance().getNodeRmiPort() != -1) {
			String stNodeState = null;
			try {
				int iStatusCode = RemoteNodeResourceProxy.getInstance().getNodeServerInfSimple()
						.statusAndState();
				if (iStatusCode == 1) {
					stNodeState = "Idle";
				} else if (iStatusCode == 2) {
					stNodeState = "Starting Up";
				} else if (iStatusCode == 3) {
					stNodeState = "Running/Enabled";
				} else if (iStatusCode == 4) {
					stNodeState = "Running/Disabled";
				} else if (iStatusCode == 5) {
					stNodeState = "Shutting Down (Graceful)";
				} else if (iStatusCode == 6) {
					stNodeState = "Shutting Down (Immediate)";
				}
			} catch (RemoteException e) {
				stNodeState = "(not responding)";
			} catch (ContainerException e) {
				stNodeState = "Shutdown";
			}
			stInfo = stInfo
					+ "  Agent Container [ status = "
					+ stNodeState
					+ " | port = "
					+ ResourceFactory.getInstance().getNodeRmiPort()
					+ " | host = "
					+ ResourceFactory.getInstance().getHostName()
					+ " ]" + "\n";
		}

		// stState is reused: the web server counts as active if the Hessian heartbeat to the local
		// host name returns without an exception.
		try {
			simpleWebserverContainerStatusCheck();
			stState = "Active";
		} catch (Exception eX) {
			stState = "Shutdown";
		}

		// The SOAP port is appended after the HTTP port only when configured; ports 8080 and 8443
		// give "port = 8080 | 8443".
		String stTempSoapPort = "";
		if (ResourceFactory.getInstance().getSoapPort() != -1)
			stTempSoapPort = " | " + String.valueOf(ResourceFactory.getInstance().getSoapPort());
		stInfo = stInfo + "  Web Server      [ status = " + stState + " | port = "
				+ ResourceFactory.getInstance().getHttpPort() + stTempSoapPort + " | host = "
				+ ResourceFactory.getInstance().getHostName() + " ]" + "\n";

		// Uses the flag set by the first step rather than querying the database again.
		if (isDatabaseRunning) {
			stState = "Active";
		} else {
			stState = "Shutdown";
		}
		stInfo = stInfo + "  Database        [ status = " + stState + " | "
				+ ResourceFactory.getInstance().getJdbcUrl() + " ]" + "\n";
		return stInfo;
	}

	/**
	 * Returns the raw ping code, which status() and saveNewTimeZone treat as idle when it is 2.
	 * Unlike status(), failures are thrown as ServerTxException, and a RemoteException first flags
	 * the cached interface for reset.
	 */
	public int ping() throws ServerTxException {
		try {
			EJServerInf ejServ = RemoteAppResourceProxy.getInstance().getEJServerInfSimple();
			int iRet = ejServ.ping();
			return iRet;
		} catch (RemoteException e) {
			RemoteAppResourceProxy.getInstance().flagEJServerInfReset();
			throw new ServerTxException(e);
		} catch (ContainerException e) {
			throw new ServerTxException(e);
		}
	}

	/**
	 * Returns the raw mode code read through getEJServerInf; getServerStatusInfo turns it into
	 * display text.
	 */
	public int getServerMode() throws ServerTxException {
		try {
			EJServerInf ejServ = RemoteAppResourceProxy.getInstance().getEJServerInf();
			int iMode = ejServ.getServerMode();
			return iMode;
		} catch (RemoteException e) {
			RemoteAppResourceProxy.getInstance().flagEJServerInfReset();
			throw new ServerTxException(e);
		} catch (ContainerException e) {
			throw new ServerTxException(e);
		}
	}

	/**
	 * Same as getServerMode, but the interface comes from getEJServerInfSimple.
	 */
	public int getServerModeSimple() throws ServerTxException {
		try {
			EJServerInf ejServ = RemoteAppResourceProxy.getInstance().getEJServerInfSimple();
			int iServerMode = ejServ.getServerMode();
			return iServerMode;
		} catch (RemoteException e) {
			RemoteAppResourceProxy.getInstance().flagEJServerInfReset();
			throw new ServerTxException(e);
		} catch (ContainerException e) {
			throw new ServerTxException(e);
		}
	}

	/**
	 * Returns the container's result and logs the same immediate-shutdown entry as shutdownNow,
	 * but unlike shutdownNow it leaves the cached interface alone on success.
	 */
	public int shutdownContainer() throws ServerTxException, ServerStateException {
		try {
			EJServerInf ejServ = RemoteAppResourceProxy.getInstance().getEJServerInfSimple();
			int iRet = ejServ.shutdownContainer();
			RemoteAppResourceProxy.getInstance().logAction(24, null,
					"Immediate shutdown");
			return iRet;
		} catch (RemoteException e) {
			RemoteAppResourceProxy.getInstance().flagEJServerInfReset();
			throw new ServerTxException(e);
		} catch (ContainerException e) {
			throw new ServerTxException(e);
		}
	}

	/**
	 * After the server accepts the request the cached interface is flagged for reset, and only
	 * then is the action logged.
	 */
	public void shutdownNow() throws ServerTxException, ServerStateException {
		try {
			RemoteAppResourceProxy.getInstance().getEJServerInf().shutdownServerNow();
			RemoteAppResourceProxy.getInstance().flagEJServerInfReset();
			RemoteAppResourceProxy.getInstance().logAction(24, null,
					"Immediate shutdown");
		} catch (RemoteException e) {
			RemoteAppResourceProxy.getInstance().flagEJServerInfReset();
			throw new ServerTxException(e);
		} catch (ContainerException e) {
			throw new ServerTxException(e);
		}
	}

	/**
	 * Same order of steps as shutdownNow, with the log text naming a graceful shutdown.
	 */
	public void shutdownGracefully() throws ServerTxException, ServerStateException {
		try {
			RemoteAppResourceProxy.getInstance().getEJServerInf().shutdownServerGracefully();
			RemoteAppResourceProxy.getInstance().flagEJServerInfReset();
			RemoteAppResourceProxy.getInstance().logAction(24, null,
					"Graceful shutdown");
		} catch (RemoteException e) {
			RemoteAppResourceProxy.getInstance().flagEJServerInfReset();
			throw new ServerTxException(e);
		} catch (ContainerException e) {
			throw new ServerTxException(e);
		}
	}

	/**
	 * Like disableAll and enableAll below, a plain pass-through to the server: no log entry is
	 * written, and a RemoteException flags the cached interface for reset.
	 */
	public void disableSched() throws ServerTxException, ServerStateException {
		try {
			RemoteAppResourceProxy.getInstance().getEJServerInf().disableSched();
		} catch (RemoteException e) {
			RemoteAppResourceProxy.getInstance().flagEJServerInfReset();
			throw new ServerTxException(e);
		} catch (ContainerException e) {
			throw new ServerTxException(e);
		}
	}

	public void disableAll() throws ServerTxException, ServerStateException {
		try {
			RemoteAppResourceProxy.getInstance().getEJServerInf().disableAll();
		} catch (RemoteException e) {
			RemoteAppResourceProxy.getInstance().flagEJServerInfReset();
			throw new ServerTxException(e);
		} catch (ContainerException e) {
			throw new ServerTxException(e);
		}
	}

	public void enableAll() throws ServerTxException, ServerStateException {
		try {
			RemoteAppResourceProxy.getInstance().getEJServerInf().enableAll();
		} catch (RemoteException e) {
			RemoteAppResourceProxy.getInstance().flagEJServerInfReset();
			throw new ServerTxException(e);
		} catch (ContainerException e) {
			throw new ServerTxException(e);
		}
	}

	/**
	 * Bare JVM zone IDs; getDisplayableAvailableTimeZones adds display names and sorting.
	 */
	public String[] getAvailableTimeZones() {
		return TimeZone.getAvailableIDs();
	}

	/**
	 * Builds one "ID -- display name" entry for each zone ID the JVM lists. If the JVM default
	 * zone is not among them, as with a custom ID like "GMT+05:30", an entry for it is appended so
	 * the current setting can still be shown. The array is sorted on the whole text, so entries
	 * come out in ID order.
	 */
	public String[] getDisplayableAvailableTimeZones() {
		String stPossibleTimeZones[] = TimeZone.getAvailableIDs();

		String stTZ[] = new String[stPossibleTimeZones.length];

		String stCurrentTz = TimeZone.getDefault().getID();
		boolean isCurrentTzPresent = false;

		for (int indexA = 0; indexA < stPossibleTimeZones.length; indexA++) {
			stTZ[indexA] = stPossibleTimeZones[indexA] + " -- "
					+ TimeZone.getTimeZone(stPossibleTimeZones[indexA]).getDisplayName();
			if (isCurrentTzPresent == false && stCurrentTz.equals(stPossibleTimeZones[indexA])) {
				isCurrentTzPresent = true;
			}
		}

		if (isCurrentTzPresent == false) {
			String stNewTZ[] = new String[stTZ.length + 1];
			System.arraycopy(stTZ, 0, stNewTZ, 0, stTZ.length);
			stNewTZ[stTZ.length] = stCurrentTz + " -- "
					+ TimeZone.getTimeZone(stCurrentTz).getDisplayName();
			stTZ = stNewTZ;
		}
		Arrays.sort(stTZ);
		return stTZ;
	}

	/**
	 * The JVM default, which saveNewTimeZone changes; getSavedTimeZone returns the value held by
	 * SystemEmailCache, and the two can differ.
	 */
	public String getCurrentActiveTimeZone() {
		TimeZone tz = TimeZone.getDefault();
		return tz.getID();
	}

	public String getSavedTimeZone() {
		return SystemEmailCache.getInstance().getTimeZone();
	}

	/**
	 * Changes the zone only while the server's ping code is 2, which status() shows as "Idle";
	 * otherwise it returns false and writes nothing. The zone is stored through SystemEmailCache
	 * before the JVM default changes, so a database failure leaves the default untouched.
	 * TimeZone.getTimeZone maps an unknown ID to GMT, so such an ID is stored as given while the
	 * JVM switches to GMT.
	 */
	public boolean saveNewTimeZone(String stTimeZone) throws ServerTxException {
		DbConnection dbConn = null;

		try {
			EJServerInf ejServ = RemoteAppResourceProxy.getInstance().getEJServerInf();
			int iPing = ejServ.ping();
			if (iPing != 2)
				return false;

			dbConn = RemoteAppResourceProxy.getInstance().getDbConnection();

			SystemEmailCache.getInstance().updateTimeZone(dbConn, stTimeZone);
			TimeZone.setDefault(TimeZone.getTimeZone(stTimeZone));
		} catch (SQLException e) {
			throw new ServerTxException(e);
		} catch (RemoteException e1) {
			RemoteAppResourceProxy.getInstance().flagEJServerInfReset();
			throw new ServerTxException(e1);
		} catch (ContainerException e1) {
			throw new ServerTxException(e1);
		} finally {
			if (dbConn != null) {
				dbConn.close();
			}
		}
		return true;
	}

	/**
	 * Persists the flag through SystemEmailCache only; nothing is sent to the running server.
	 */
	public void saveMuleServerState(boolean isEnabled) throws ServerTxException {

		DbConnection dbConn = null;

		try {
			dbConn = RemoteAppResourceProxy.getInstance().getDbConnection();

			SystemEmailCache.getInstance().updateMuleEnabled(dbConn, isEnabled);
		} catch (SQLException e) {
			throw new ServerTxException(e);
		} finally {
			if (dbConn != null) {
				dbConn.close();
			}
		}
	}

	/**
	 * Returns a new SystemDetails loaded straight from the database rather than from the cache.
	 */
	public SystemDetails getServerAlertInfo() throws ServerTxException {

		SystemDetails sysDetails = null;
		DbConnection dbConn = null;

		sysDetails = new SystemDetails();

		try {
			dbConn = RemoteAppResourceProxy.getInstance().getDbConnection();

			sysDetails.loadFromDb(dbConn);
		} catch (SQLException e) {
			throw new ServerTxException(e);
		} finally {
			if (dbConn != null) {
				dbConn.close();
			}
		}
		return sysDetails;
	}

	/**
	 * Writes all alert settings to the database first, then copies the mail-server fields into
	 * SystemEmailCache, then pushes them to the running server. When both alert types are off,
	 * null lists are sent and the cached address lists keep their old content. Otherwise both
	 * lists are built and sent even if only one type is enabled.
	 */
	public void updateServerAlertInfo(String stServer, String stSrc, String stUser, String stPass,
			int iPort, int iSecType,
			String stSysErrorEmail, boolean isSysErrorEnabled, String stJobErrorEmail,
			boolean isJobErrorEnabled) throws ServerTxException {

		DbConnection dbConn = null;

		try {
			dbConn = RemoteAppResourceProxy.getInstance().getDbConnection();

			SystemEmailCache.updateDatabase(dbConn, stServer, stSrc, stUser, stPass, iPort,
					iSecType, stSysErrorEmail, isSysErrorEnabled, stJobErrorEmail, isJobErrorEnabled);

			SystemEmailCache.getInstance().setEmailServerName(stServer);
			SystemEmailCache.getInstance().setEmailServerUser(stUser);
			SystemEmailCache.getInstance().setEmailServerPass(stPass);
			SystemEmailCache.getInstance().setMailPort(iPort);
			SystemEmailCache.getInstance().setMailSecurityType(iSecType);
			SystemEmailCache.getInstance().setReplyAddress(stSrc);

			if (!isSysErrorEnabled && !isJobErrorEnabled) {
				EJServerInf ejServ = RemoteAppResourceProxy.getInstance().getEJServerInf();

				ejServ.updateSystemAlertAddressInfo(stServer, stSrc, stUser, stPass, iPort,
						iSecType, null, null);
				// null for system and job error emails, since they were disabled
			} else {
				ArrayList<String> sysErrEmailList = new ArrayList<String>();
				ArrayList<String> jobErrEmailList = new ArrayList<String>();

				StringTokenizer st = null;
				if (stSysErrorEmail != null && stSysErrorEmail.trim().length() > 0) {
					st = new StringTokenizer(stSysErrorEmail, ",");
					while (st.hasMoreTokens()) {
						sysErrEmailList.add(st.nextToken());
					}
				}

				// update the list in the cache
				SystemEmailCache.getInstance().updateSysErrorEmail(sysErrEmailList);

				if (stJobErrorEmail != null && stJobErrorEmail.trim().length() > 0) {
					st = new StringTokenizer(stJobErrorEmail, ",");
					while (st.hasMoreTokens()) {
						jobErrEmailList.add(st.nextToken());
					}
				}

				// update the list in the cache
				SystemEmailCache.getInstance().updateJobErrorEmail(jobErrEmailList);

				EJServerInf ejServ = RemoteAppResourceProxy.getInstance().getEJServerInf();
				ejServ.updateSystemAlertAddressInfo(stServer, stSrc, stUser, stPass, iPort,
						iSecType, sysErrEmailList, jobErrEmailList);
			}

		} catch (SQLException e) {
			throw new ServerTxException(e);
		} catch (RemoteException e1) {
			RemoteAppResourceProxy.getInstance().flagEJServerInfReset();
			throw new ServerTxException(e1);
		} catch (ContainerException e1) {
			throw new ServerTxException(e1);
		} finally {
			if (dbConn != null) {
				dbConn.close();
			}
		}
	}

	public void simpleWebserverContainerStatusCheck(String stHostIpAddr) throws Exception {
		String http = "http://";

		if (ResourceFactory.getInstance().isSSLEnabled()) {
			http = "https://";
		}
		String URL = http + stHostIpAddr + ":" + ResourceFactory.getInstance().getHttpPort()
				+ "/jobserver/simplesoa";
		HessianProxyFactory factory = new HessianProxyFactory();

		JobServerOpenService seaFace = (JobServerOpenService) factory.create(
				JobServerOpenService.class, URL);
		seaFace.webserverHeartBeat();
	}

	/**
	 * Probes the host name from ResourceFactory.
	 */
	public void simpleWebserverContainerStatusCheck() throws Exception {

		String stHostIpAddr = ResourceFactory.getInstance().getHostName();

		this.simpleWebserverContainerStatusCheck(stHostIpAddr);
	}

	/**
	 * Same local endpoint URL as the heartbeat, but through JobServerService; returns the
	 * container status code the web server reports.
	 */
	public int simpleWebServiceJobserverContainerStatusCheck() throws Exception {

		String stHostIpAddr = ResourceFactory.getInstance().getHostName();

		String http = "http://";

		if (ResourceFactory.getInstance().isSSLEnabled()) {
			http = "https://";
		}

		String URL = http + stHostIpAddr + ":" + ResourceFactory.getInstance().getHttpPort()
				+ "/jobserver/simplesoa";
		HessianProxyFactory factory = new HessianProxyFactory();

		JobServerService seaFace = (JobServerService) factory.create(JobServerService.class, URL);
		return seaFace.jobserverContainerStatus();
	}

	/**
	 * Calls preStopWebServer on the same local Hessian endpoint.
	 */
	public void simpleWebServicePreStopWebServer() throws Exception {

		String stHostIpAddr = ResourceFactory.getInstance().getHostName();

		String http = "http://";

		if (ResourceFactory.getInstance().isSSLEnabled()) {
			http = "https://";
		}

		String URL = http + stHostIpAddr + ":" + ResourceFactory.getInstance().getHttpPort()
				+ "/jobserver/simplesoa";
		HessianProxyFactory factory = new HessianProxyFactory();

		JobServerService seaFace = (JobServerService) factory.create(JobServerService.class, URL);
		seaFace.preStopWebServer();
	}

	/**
	 * Triggers a job through the local endpoint and returns the server's long result. The remote
	 * call takes the group before the name and the definition id as text, so id 42 is sent as
	 * "42".
	 */
	public long simpleWebServiceJobserverJobTrigger(String jobName, String jobGroup,
			long jobDefInstId,
			Map<String, Object> jobParameters, Map<String, FileBufferWrapper> inputFileMap)
			throws Exception {
		String stHostIpAddr = ResourceFactory.getInstance().getHostName();
		String http = "http://";
		if (ResourceFactory.getInstance().isSSLEnabled()) {
			http = "https://";
		}
		String stUrl = http + stHostIpAddr + ":" + ResourceFactory.getInstance().getHttpPort()
				+ "/jobserver/simplesoa";

		HessianProxyFactory factory = new HessianProxyFactory();
		// triggerJob is overloaded: the call names the variant by its argument types
		factory.setOverloadEnabled(true);

		JobServerService seaFace = (JobServerService) factory.create(JobServerService.class, stUrl);

		return seaFace.triggerJob(jobGroup, jobName, String.valueOf(jobDefInstId), jobParameters,
				inputFileMap);
	}

	/**
	 * Picks one of three remote calls: allowed with a start time uses the windowed variant,
	 * passing endTime even when null; allowed without a start time ignores both times; not allowed
	 * suspends the rule and also ignores both times.
	 */
	public int simpleWebServiceJobserverRuleConfigure(String stDependencyName,
			String stGroupName, String stRuleName, boolean isRuleSetAllowed, Calendar startTime,
			Calendar endTime) throws Exception {
		String stHostIpAddr = ResourceFactory.getInstance().getHostName();
		String http = "http://";
		if (ResourceFactory.getInstance().isSSLEnabled()) {
			http = "https://";
		}
		String stUrl = http + stHostIpAddr + ":" + ResourceFactory.getInstance().getHttpPort()
				+ "/jobserver/simplesoa";

		int rc = -1;
		HessianProxyFactory factory = new HessianProxyFactory();
		// setJobSchedulingAllowed is overloaded: the call names the variant by its argument types
		factory.setOverloadEnabled(true);
		JobServerService seaFace = (JobServerService) factory.create(JobServerService.class, stUrl);

		if (isRuleSetAllowed && startTime != null) {
			rc = seaFace.setJobSchedulingAllowed(stDependencyName, stGroupName, stRuleName,
					startTime, endTime);
		} else if (isRuleSetAllowed) {
			rc = seaFace.setJobSchedulingAllowed(stDependencyName, stGroupName, stRuleName);
		} else {
			rc = seaFace.setJobSchedulingSuspended(stDependencyName, stGroupName, stRuleName);
		}
		return rc;
	}

	public void muleWebserverContainerStatusCheck(String stHostIpAddr) throws Exception {

		String http = "axis:http://";

		if (ResourceFactory.getInstance().isSSLEnabled()) {
			http = "axis:https://";
		}

		String URL = http + stHostIpAddr + ":" + ResourceFactory.getInstance().getSoapPort()
				+ "/services/jobserverService?method=webserverHeartBeat";

		Object[] arguments = {};
		MuleClient client = new MuleClient();
		try {
			client.send(URL, arguments, null);
		} finally {
			client.dispose();
		}
	}

	/**
	 * Probes the host name from ResourceFactory over the Mule path.
	 */
	public void muleWebserverContainerStatusCheck() throws Exception {

		String stHostIpAddr = ResourceFactory.getInstance().getHostName();

		this.muleWebserverContainerStatusCheck(stHostIpAddr);
	}

	/**
	 * The reply payload is parsed as an integer, so a non-numeric reply throws
	 * NumberFormatException after the client is disposed.
	 */
	public int muleJobserverContainerStatusCheck() throws Exception {

		String stHostIpAddr = ResourceFactory.getInstance().getHostName();

		String http = "axis:http://";

		if (ResourceFactory.getInstance().isSSLEnabled()) {
			http = "axis:https://";
		}

		String URL = http + stHostIpAddr + ":" + ResourceFactory.getInstance().getSoapPort()
				+ "/services/jobserverService?method=jobserverContainerStatus";

		Object[] arguments = {};
		MuleClient client = new MuleClient();

		try {
			return Integer.parseInt(client.send(URL, arguments, null).getPayloadAsString());
		} finally {
			client.dispose();
		}
	}

	/**
	 * A single remote method receives the allowed flag as a Boolean; four arguments are sent when
	 * beginTime is null, which drops endTime, and six otherwise.
	 */
	public int muleJobserverRuleConfigure(String stDependencyName, String stGroupName,
			String stRuleName, boolean isRuleSetAllowed, Calendar beginTime, Calendar endTime)
			throws Exception {
		String stHostIpAddr = ResourceFactory.getInstance().getHostName();
		String http = "axis:http://";
		if (ResourceFactory.getInstance().isSSLEnabled()) {
			http = "axis:https://";
		}

		String URL = http + stHostIpAddr + ":" + ResourceFactory.getInstance().getSoapPort()
				+ "/services/jobserverService?method=setDependencyRuleState";

		Object[] arguments = null;
		if (beginTime == null) {
			arguments = new Object[4];
			arguments[0] = stDependencyName;
			arguments[1] = stGroupName;
			arguments[2] = stRuleName;
			arguments[3] = new Boolean(isRuleSetAllowed);
		} else {
			arguments = new Object[6];
			arguments[0] = stDependencyName;
			arguments[1] = stGroupName;
			arguments[2] = stRuleName;
			arguments[3] = new Boolean(isRuleSetAllowed);
			arguments[4] = beginTime;
			arguments[5] = endTime;
		}

		MuleClient client = new MuleClient();

		try {
			return Integer.parseInt(client.send(URL, arguments, null).getPayloadAsString());
		} finally {
			client.dispose();
		}
	}

	/**
	 * The parameter map is sent only when non-empty, so null and empty both give the
	 * three-argument call. The name comes before the group, the reverse of the Hessian triggerJob
	 * call, and the result is an int parsed from the reply rather than a long.
	 */
	public int muleJobserverJobTrigger(String jobDefinitionName, String jobDefinitionGroup,
			long jobDefinitionId,
			Map<String, Object> jobParameters) throws Exception {

		String stHostIpAddr = ResourceFactory.getInstance().getHostName();
		String http = "axis:http://";
		if (ResourceFactory.getInstance().isSSLEnabled()) {
			http = "axis:https://";
		}
		String URL = http + stHostIpAddr + ":" + ResourceFactory.getInstance().getSoapPort()
				+ "/services/jobserverService?method=triggerJob";
		Object[] arguments = null;
		if (jobParameters == null || jobParameters.isEmpty())
			arguments = new Object[] { jobDefinitionName, jobDefinitionGroup,
					new Long(jobDefinitionId) };
		else
			arguments = new Object[] { jobDefinitionName, jobDefinitionGroup,
					new Long(jobDefinitionId),
					jobParameters };

		// The client is created inside the try, so the null check skips dispose when the
		// constructor itself fails.
		MuleClient client = null;
		try {
			client = new MuleClient();

			return Integer.parseInt(client.send(URL, arguments, null).getPayloadAsString());
		} finally {
			if (client != null) {
				client.dispose();
			}
		}
	}

	/**
	 * Turns auto-commit off and updates the lock row, leaving the transaction open until
	 * releaseDatabaseLock commits on the same connection; under row-level locking a second caller
	 * updating the same row waits until then. Example: DB_LOCK_JS_MUTEX gives "UPDATE <lock table>
	 * SET val=2 WHERE type=2". Returns the connection passed in, which the caller still owns and
	 * closes. A SQL failure rolls back and is thrown as ServerTxException; a failing rollback is
	 * only logged.
	 */
	public DbConnection setDatabaseLock(DbConnection dbConn, int iLockType)
			throws ServerTxException {

		Statement smtA = null;
		try {
			dbConn.getJdbcConnection().setAutoCommit(false);
			smtA = dbConn.getJdbcConnection().createStatement();
			smtA.executeUpdate("UPDATE " + Schema.LOCK_TBL + " SET val=" + iLockType
					+ " WHERE type=" + iLockType);
			// Nulling the statement after closing it keeps the finally block from closing it a
			// second time.
			smtA.close();
			smtA = null;
		} catch (SQLException e) {
			if (dbConn != null) {
				try {
					dbConn.getJdbcConnection().rollback();
					if (smtA != null)
						smtA.close();
				} catch (SQLException e1) {
					SysLog.getInstance().logError(e1);
				}
			}
			throw new ServerTxException(e);
		} finally {
			if (smtA != null) {
				try {
					smtA.close();
				} catch (SQLException e2) {
					SysLog.getInstance().logError(e2);
				}
			}
		}
		return dbConn;
	}

	/**
	 * Committing ends the transaction that setDatabaseLock opened and with it the lock; a null
	 * connection is ignored. If the commit fails a rollback is tried, its own failure only logged,
	 * and the commit error is thrown.
	 */
	public void releaseDatabaseLock(DbConnection dbConn) throws ServerTxException {

		try {
			if (dbConn != null)
				dbConn.getJdbcConnection().commit();
		} catch (SQLException e) {
			try {
				dbConn.getJdbcConnection().rollback();
			} catch (SQLException e1) {
				SysLog.getInstance().logError(e1);
			}
			throw new ServerTxException(e);
		}
	}

	/**
	 * Refreshes SystemEmailCache from the database over a short-lived connection.
	 */
	public void reloadSystemEmailCache() throws ServerTxException {
		DbConnection dbConn = null;

		try {
			dbConn = RemoteAppResourceProxy.getInstance().getDbConnection();

			SystemEmailCache.getInstance().loadFromDb(dbConn);
		} catch (SQLException e) {
			throw new ServerTxException(e);
		} finally {
			if (dbConn != null) {
				dbConn.close();
			}
		}
	}

	/**
	 * Reads the model over its own connection; status() calls this as its database probe and
	 * discards the exception.
	 */
	public JSSystemInfoModel getJSSystemInfoModel() throws ServerTxException {

		DbConnection dbConn = null;
		try {
			dbConn = RemoteAppResourceProxy.getInstance().getDbConnection();
			JSSystemInfoModel infoModel = JSSystemInfoReader.getSystemInfoModel(dbConn);
			return infoModel;

		} catch (SQLException e) {
			throw new ServerTxException(e);
		} finally {
			if (dbConn != null) {
				dbConn.close();
			}
		}
	}

	/**
	 * Reads the tag from root/EJS-DATA/version/sync-system-info, built with
	 * ResourceFactory.FILESEP; an IOException is wrapped in ServerTxException.
	 */
	public String getJobServerSyncTagFromFile() throws ServerTxException {

		try {
			String stTag = JSSystemInfoReader
					.getSystemSyncTagFromFile(new File(ResourceFactory.getInstance().getRootPath()
							+ ResourceFactory.FILESEP
							+ "EJS-DATA" + ResourceFactory.FILESEP + "version"
							+ ResourceFactory.FILESEP + "sync-system-info"));

			return stTag;

		} catch (IOException e) {
			throw new ServerTxException(e);
		}
	}

	/**
	 * Writes the model over its own connection, closed afterwards.
	 */
	public void updateJSSystemInfoModel(JSSystemInfoModel infoModel) throws ServerTxException {

		DbConnection dbConn = null;

		try {
			dbConn = RemoteAppResourceProxy.getInstance().getDbConnection();
			JSSystemInfoWriter.updateModel(dbConn, infoModel);
		} catch (SQLException e) {
			throw new ServerTxException(e);
		} finally {
			if (dbConn != null) {
				dbConn.close();
			}
		}
	}

	/**
	 * Translates getServerMode codes: 5 and 6 are shutdowns in progress but still count as
	 * running, 2, 3, 4 and 8 are running variants, and 1 is idling. A ServerTxException is
	 * reported as idling and not running. Any other code gives not running with a null message.
	 * The finally block copies whatever was decided into statInfo; helper is a separate instance,
	 * equivalent here because the class holds no state.
	 */
	public ServerStatusInfo getServerStatusInfo() {
		// true means it is running
		// false means it is not running
		boolean isRunning = false;
		String stMsg = null;
		int iServerStatus = -1;

		ServerAccess helper = new ServerAccess();
		ServerStatusInfo statInfo = new ServerStatusInfo();

		try {

			iServerStatus = helper.getServerMode();

			if (iServerStatus == 5) { // graceful shutdown
				stMsg = ServerAccess.SERVER_GSHUTDOWN_MSG;
				isRunning = true;
			} else if (iServerStatus == 6) { // immediate shutdown
				stMsg = ServerAccess.SERVER_XSHUTDOWN_MSG;
				isRunning = true;
			} else if (iServerStatus == 2
					|| iServerStatus == 4
					|| iServerStatus == 8
					|| iServerStatus == 3) { // running
				if (iServerStatus == 2) {
					isRunning = true;
					stMsg = ServerAccess.SERVER_NORMAL_MSG;
				} else if (iServerStatus == 3) {
					isRunning = true;
					// both job scheduling & processing suspended
					stMsg = ServerAccess.SERVER_RUNNING_JOB_PROC_SCHED_SUSPENDED_MSG;
				} else if (iServerStatus == 4) {
					isRunning = true;
					stMsg = ServerAccess.SERVER_RUNNING_SCHEDULER_SUSPENDED_MSG;
				} else if (iServerStatus == 8) {
					isRunning = true;
					// only job processing suspended
					stMsg = ServerAccess.SERVER_RUNNING_JOB_PROC_SUSPENDED_MSG;
				}
			} else if (iServerStatus == 1) {
				isRunning = false;
				stMsg = ServerAccess.SERVER_NOT_STARTED_MSG;
			}
		} catch (ServerTxException e) {
			isRunning = false;
			stMsg = ServerAccess.SERVER_NOT_STARTED_MSG;
		} finally {
			statInfo.bServerRunning = isRunning;
			statInfo.stServerStateMsg = stMsg;
		}

		return statInfo;
	}

	/**
	 * Mesos settings as stored in the database, read over a short-lived connection.
	 */
	public MesosDbInfo getMesosDbInfo() throws ServerTxException {
		DbConnection dbConn = null;
		MesosDbInfo mesosDbInfo = null;
		try {
			dbConn = RemoteAppResourceProxy.getInstance().getDbConnection();
			mesosDbInfo = SystemPropsTable.getMesosInfo(dbConn);
		} catch (SQLException eX) {
			throw new ServerTxException(eX);
		} finally {
			if (dbConn != null)
				dbConn.close();
		}
		return mesosDbInfo;
	}

	/**
	 * Mesos state as the running server reports it, which can differ from the stored settings.
	 */
	public MesosServerInfo getMesosServerInfo() throws ServerTxException {
		try {
			EJServerInf ejServ = RemoteAppResourceProxy.getInstance().getEJServerInf();
			MesosServerInfo mesosServInfo = ejServ.getMesosServerInfo();
			return mesosServInfo;
		} catch (RemoteException e) {
			RemoteAppResourceProxy.getInstance().flagEJServerInfReset();
			throw new ServerTxException(e);
		} catch (ContainerException e) {
			throw new ServerTxException(e);
		}
	}

	/**
	 * mesosConnect and mesosDisconnect log under the same action code and differ only in the log
	 * text.
	 */
	public void mesosConnect() throws ServerTxException {
		try {
			RemoteAppResourceProxy.getInstance().getEJServerInf().mesosConnect();
			RemoteAppResourceProxy.getInstance().logAction(63, null,
					"Mesos Connect");
		} catch (RemoteException e) {
			RemoteAppResourceProxy.getInstance().flagEJServerInfReset();
			throw new ServerTxException(e);
		} catch (ContainerException e) {
			throw new ServerTxException(e);
		}
	}

	public void mesosDisconnect() throws ServerTxException {
		try {
			RemoteAppResourceProxy.getInstance().getEJServerInf().mesosDisconnect();
			RemoteAppResourceProxy.getInstance().logAction(63, null,
					"Mesos Disconnect");
		} catch (RemoteException e) {
			RemoteAppResourceProxy.getInstance().flagEJServerInfReset();
			throw new ServerTxException(e);
		} catch (ContainerException e) {
			throw new ServerTxException(e);
		}
	}

	/**
	 * The server interface is fetched before the database write, so a ContainerException there
	 * leaves the database unchanged; once the row is written, a later server failure leaves it
	 * changed. The database receives the password as passed, while the server receives it
	 * transformed by PWShufflerUtil when it is non-empty and clear-password mode is off. Returns
	 * the server's result.
	 */
	public boolean setMesosMasterConfig(String stServerInfo, String stMesosUserName,
			String stMesosPassword) throws ServerTxException {
		boolean rc = false;
		DbConnection dbConn = null;

		try {
			EJServerInf ejServ = RemoteAppResourceProxy.getInstance().getEJServerInf();

			dbConn = RemoteAppResourceProxy.getInstance().getDbConnection();
			SystemPropsTable.updateMesosConfig(dbConn, stServerInfo, stMesosUserName,
					stMesosPassword);
			if (stMesosPassword != null && stMesosPassword.length() > 0
					&& !ResourceFactory.getInstance().isClearPW()) {
				stMesosPassword = PWShufflerUtil.wackUsingDes(stMesosPassword);
			}

			rc = ejServ.updateMesosConfig(stServerInfo, stMesosUserName, stMesosPassword);
			RemoteAppResourceProxy.getInstance().logAction(63, null,
					"URL edit");
			return rc;
		} catch (SQLException e) {
			throw new ServerTxException(e);
		} catch (PWShuffleException e) {
			throw new ServerTxException(e);
		} catch (RemoteException e) {
			RemoteAppResourceProxy.getInstance().flagEJServerInfReset();
			throw new ServerTxException(e);
		} catch (ContainerException e) {
			throw new ServerTxException(e);
		} finally {
			if (dbConn != null) {
				dbConn.close();
			}
		}
	}

	/**
	 * Returns the date the running server reports for the last Mesos offer; failures are wrapped
	 * as in the other server calls.
	 */
	public Date getMesosLastOfferReceived() throws ServerTxException {
		try {
			EJServerInf ejServ = RemoteAppResourceProxy.getInstance().getEJServerInf();
			return ejServ.getLastMesosOfferReceived();
		} catch (RemoteException e) {
			RemoteAppResourceProxy.getInstance().flagEJServerInfReset();
			throw new ServerTxException(e);
		} catch (ContainerException e) {
			throw new ServerTxException(e);
		}
	}

	/**
	 * Writes the database first, then updates the server, then logs "Accept offers" or "Decline
	 * offers"; a server failure after the write leaves the database changed and no log entry.
	 */
	public void setMesosAcceptDeclineStatus(boolean isAccept) throws ServerTxException {
		DbConnection dbConn = null;

		try {
			dbConn = RemoteAppResourceProxy.getInstance().getDbConnection();
			SystemPropsTable.updateMesosAcceptDecline(dbConn, isAccept);

			EJServerInf ejServ = RemoteAppResourceProxy.getInstance().getEJServerInf();
			ejServ.updateMesosAcceptDecline(isAccept);
			String stLog = "Accept offers";
			if (!isAccept)
				stLog = "Decline offers";
			RemoteAppResourceProxy.getInstance().logAction(63, null,
					stLog);
		} catch (SQLException e) {
			throw new ServerTxException(e);
		} catch (RemoteException e) {
			RemoteAppResourceProxy.getInstance().flagEJServerInfReset();
			throw new ServerTxException(e);
		} catch (ContainerException e) {
			throw new ServerTxException(e);
		} finally {
			if (dbConn != null) {
				dbConn.close();
			}
		}
	}
}
