package dranovel.jobserver.core.flow.dba;

import java.sql.SQLException;

/**
 * One unit of database work done on the connection given to the action's constructor. The
 * action neither commits nor closes that connection; the caller owns both.
 */
public interface DbAction {

    public void execute() throws SQLException;
}
