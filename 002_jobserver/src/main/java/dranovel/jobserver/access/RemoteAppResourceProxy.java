package dranovel.jobserver.access;

import java.net.MalformedURLException;
import java.rmi.Naming;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;

import dranovel.common.db.DbConnection;
import dranovel.common.db.DbManager;
import dranovel.common.db.DbPoolMgr;
import dranovel.common.util.Debug;
import dranovel.jobserver.core.log.SysLog;
import dranovel.jobserver.server.EJServerInf;
import dranovel.jobserver.util.DbPropUtil;
import dranovel.jobserver.util.ResourceFactory;
import dranovel.jobserver.util.Schema;
import dranovel.wgf.acl.UserThreadLocal;

/**
 * The hub through which the processes outside the JobServer container (web server, external job
 * JVM, tools) reach it: the container's RMI object, database connections from the process's pool
 * (or driver), and the audit trail. ResourceFactory creates the singleton with initInstance when it
 * configures such a process.
 */
public class RemoteAppResourceProxy {

    private static RemoteAppResourceProxy _oSelf = null;

    private final ResourceFactory _oResourceFactory;

    /** The container's RMI stub, kept until flagEJServerInfReset drops it. */
    private EJServerInf _oEJServerInf = null;

    private RemoteAppResourceProxy(ResourceFactory oResourceFactory) {
        _oResourceFactory = oResourceFactory;
    }

    /**
     * Creates the singleton for the configured process; later calls for the same ResourceFactory
     * keep it, one made after closeInstance binds a new one to the new settings.
     */
    public static synchronized void initInstance(ResourceFactory oResourceFactory) {
        if (_oSelf == null || _oSelf._oResourceFactory != oResourceFactory) {
            _oSelf = new RemoteAppResourceProxy(oResourceFactory);
        }
    }

    /**
     * The singleton; null before initInstance.
     */
    public static RemoteAppResourceProxy getInstance() {
        return _oSelf;
    }

    /**
     * The container's RMI object, looked up on the current scheduler server and kept for later
     * calls. When that server does not answer and a primary/secondary pair is configured, the
     * other server of the pair is tried, and on success it becomes the current one.
     */
    public synchronized EJServerInf getEJServerInf() throws ContainerException {
        if (_oEJServerInf != null) {
            return _oEJServerInf;
        }
        String stCurrent = _oResourceFactory.getCurrentSchedServer();
        try {
            _oEJServerInf = lookupEJServer(stCurrent);
        } catch (ContainerException e) {
            String stPrimary = _oResourceFactory.getPrimaryServer();
            String stSecondary = _oResourceFactory.getSecondaryServer();
            if (stPrimary == null || stSecondary == null) {
                throw e;
            }
            boolean bToPrimary = !stPrimary.equals(stCurrent);
            _oEJServerInf = lookupEJServer(bToPrimary ? stPrimary : stSecondary);
            if (bToPrimary) {
                _oResourceFactory.setCurrentSchedServerToPrimary();
            } else {
                _oResourceFactory.setCurrentSchedServerToSecondary();
            }
        }
        return _oEJServerInf;
    }

    /**
     * A fresh lookup of the container's RMI object on the current scheduler server only, without
     * the kept stub and without trying the other server.
     */
    public EJServerInf getEJServerInfSimple() throws ContainerException {
        return lookupEJServer(_oResourceFactory.getCurrentSchedServer());
    }

    /**
     * Drops the kept stub (after a RemoteException, or around a start or stop of the container),
     * so that the next getEJServerInf looks the container up again.
     */
    public synchronized void flagEJServerInfReset() {
        _oEJServerInf = null;
    }

    /**
     * A database connection from the process's pool, or straight from the driver when the process
     * has no pool (tools). The caller closes it.
     */
    public DbConnection getDbConnection() throws SQLException {
        DbPoolMgr oPool = _oResourceFactory.getPool();
        if (oPool != null) {
            return oPool.getDbConnection();
        }
        DbManager oDriver = _oResourceFactory.getDriver();
        if (oDriver == null) {
            throw new SQLException("No database configured for this process");
        }
        return oDriver.getDbConnection();
    }

    /**
     * Writes one entry to the audit trail: the action code, its key (a user, group or partition)
     * and details, with the time and the user bound to the current thread (UserThreadLocal), or
     * "admin-tool" for a process without a web user. A failure is only logged, never thrown.
     */
    public void logAction(int iAction, String stKey, String stDetails) {
        String stUsername = UserThreadLocal.getUsername();
        if (stUsername == null && !_oResourceFactory.isWebConfig()) {
            stUsername = "admin-tool";
        }

        DbConnection oCon = null;
        PreparedStatement oStmt = null;
        try {
            oCon = getDbConnection();
            oStmt = oCon.getJdbcConnection().prepareStatement("INSERT INTO " + Schema.ATRAIL
                    + " (dtAction, stUsername, iAction, stActionKey, stActionDetails) VALUES (?, ?, ?, ?, ?)");
            oStmt.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
            oStmt.setString(2, cut(stUsername, DbPropUtil.USERNAME_COL_MAX));
            oStmt.setInt(3, iAction);
            oStmt.setString(4, cut(stKey, DbPropUtil.ACTION_KEY_COL_MAX));
            oStmt.setString(5, cut(stDetails, DbPropUtil.ACTION_DETAILS_COL_MAX));
            oStmt.executeUpdate();
            if (!oCon.getJdbcConnection().getAutoCommit()) {
                oCon.getJdbcConnection().commit();
            }
        } catch (SQLException e) {
            String stMsg = "Not able to write audit trail entry " + iAction + " for " + stKey;
            if (SysLog.getInstance() != null) {
                SysLog.getInstance().logWarn(stMsg, e);
            } else {
                Debug.print_1(stMsg + ": " + e, this);
            }
        } finally {
            if (oStmt != null) {
                try {
                    oStmt.close();
                } catch (SQLException e) {
                    Debug.print_1("Closing audit statement failed: " + e, this);
                }
            }
            if (oCon != null) {
                oCon.close();
            }
        }
    }

    private EJServerInf lookupEJServer(String stHost) throws ContainerException {
        String stUrl = "//" + stHost + ":" + _oResourceFactory.getRmiPort() + "/"
                + ResourceFactory.RMI_EJ_SERVER;
        try {
            return (EJServerInf) Naming.lookup(stUrl);
        } catch (NotBoundException e) {
            throw new ContainerException("JobServer container not bound at " + stUrl, e);
        } catch (RemoteException e) {
            throw new ContainerException("JobServer container not reachable at " + stUrl, e);
        } catch (MalformedURLException e) {
            throw new ContainerException("Bad JobServer container address " + stUrl, e);
        }
    }

    private static String cut(String stValue, int iMax) {
        if (stValue != null && stValue.length() > iMax) {
            return stValue.substring(0, iMax);
        }
        return stValue;
    }
}
