package dranovel.jobserver.core.flow.dba;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import dranovel.common.db.DbConnection;
import dranovel.jobserver.util.Schema;

/**
 * Copies the tasklets of one job to another: the js_jobbean rows, their links
 * (js_op_bean_link) and their input bean versions (js_op_prop_link). Tasklet ids are kept, as
 * they are unique only within a job. Runs on the caller's connection and does not commit.
 */
public class TaskGrpClone implements DbAction {

    private DbConnection _oDbCon = null;
    private long _lNewJobId = -1L;
    private long _lSrcJobId = -1L;

    public TaskGrpClone(DbConnection oDbCon, long lNewJobId, long lSrcJobId) {
        _oDbCon = oDbCon;
        _lNewJobId = lNewJobId;
        _lSrcJobId = lSrcJobId;
    }

    @Override
    public void execute() throws SQLException {
        copy(Schema.TASKBEAN, "idtask,iseq,stname,stdescr,sttype,ienabled,ierrordep,iiosave,"
                + "ithreadjoin,stmuleendpoints,sthtmlinject");
        copy(Schema.TASKBEAN_REL, "idtask,idsourcetask");
        copy(Schema.TB_PROP_REL, "idtask,dteff,clbean");
    }

    private void copy(String stTable, String stCols) throws SQLException {
        PreparedStatement oPs = _oDbCon.getJdbcConnection().prepareStatement(
                "INSERT INTO " + stTable + " (idjob," + stCols + ") SELECT CAST(? AS BIGINT),"
                + stCols + " FROM " + stTable + " WHERE idjob=?");
        try {
            oPs.setLong(1, _lNewJobId);
            oPs.setLong(2, _lSrcJobId);
            oPs.executeUpdate();
        } finally {
            oPs.close();
        }
    }
}
