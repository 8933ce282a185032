package dranovel.jobserver.core.flow;

import java.sql.SQLException;

import dranovel.common.db.DbWrapper;
import dranovel.jobserver.core.log.SysLog;
import dranovel.jobserver.util.ResourceFactory;

/**
 * The engine's shared writer connection: one long-lived, auto-committing connection of the
 * ResourceFactory driver, kept open by a DbWrapper, used by the partition managers to take runs out
 * of the queue and by the Mesos reply router. getInstance() needs ResourceFactory's driver, so it is
 * first called once the server (or external JVM) configuration is loaded; that first call opens the
 * connection.
 */
public class SharedDbCon {

    private static SharedDbCon _oSelf = null;

    private DbWrapper _oDbWrapperWriter = null;

    private SharedDbCon() {
        _oDbWrapperWriter = new DbWrapper(ResourceFactory.getInstance().getDriver());
        try {
            _oDbWrapperWriter.getCurrentCon();
        } catch (SQLException e) {
            // the wrapper opens the connection again when it is next asked for one
            if (SysLog.getInstance() != null)
                SysLog.getInstance().logWarn("Shared database writer connection not opened yet", e);
        }
    }

    public static synchronized SharedDbCon getInstance() {
        if (_oSelf == null)
            _oSelf = new SharedDbCon();
        return _oSelf;
    }

    public DbWrapper getDbWrapperWriter() {
        return _oDbWrapperWriter;
    }
}
