package dranovel.jobserver.core.flow;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.nortera.bundle.workflow.JobDependencyRule;
import org.nortera.bundle.workflow.WorkflowContainerException;

import dranovel.common.db.DbConnection;
import dranovel.jobserver.access.RemoteAgentServiceProxy;
import dranovel.jobserver.core.flow.dba.DepRuleModel;
import dranovel.jobserver.core.flow.dba.JobModelRaw;
import dranovel.jobserver.util.ResourceFactory;
import dranovel.jobserver.util.Schema;

/**
 * The dependency rules (js_depend) by name, as the scheduler checks them: a job that names rules
 * in stDepend1..3 has its scheduled runs held until every one of them is allowed. The database is
 * the reference: the scheduler reloads the rules on every scan, and a change is written there
 * first.
 */
public class DependRuleFinder {

    private static DependRuleFinder _oSelf = null;

    private HashMap<String, DepRuleModel> _hmRules = new HashMap<String, DepRuleModel>();

    private DependRuleFinder() {
    }

    public static synchronized DependRuleFinder getInstance() {
        if (_oSelf == null) _oSelf = new DependRuleFinder();
        return _oSelf;
    }

    /** Replaces the rules held here with those of the js_depend table. */
    public void load(DbConnection oCon) throws SQLException {
        HashMap<String, DepRuleModel> hmRules = new HashMap<String, DepRuleModel>();
        PreparedStatement oPs = oCon.getJdbcConnection().prepareStatement(
            "SELECT stname, stdescr, tstate, dtallowfrom, dtallowto FROM " + Schema.DEPEND);
        try {
            ResultSet oRs = oPs.executeQuery();
            while (oRs.next()) {
                DepRuleModel oRule = new DepRuleModel(oRs.getString(1), oRs.getString(2), oRs.getInt(3),
                    oRs.getTimestamp(4), oRs.getTimestamp(5));
                hmRules.put(oRule.getName(), oRule);
            }
        } finally {
            oPs.close();
        }
        synchronized (this) {
            _hmRules = hmRules;
        }
    }

    /**
     * Adds a rule, or replaces the rule of the same name: it is written to js_depend and then
     * held here.
     */
    public void add(DepRuleModel oRule) throws DependencyRuleChangeException {
        if ((oRule == null) || (oRule.getName() == null) || (oRule.getName().trim().length() == 0)) {
            throw new DependencyRuleChangeException("A dependency rule needs a name");
        }
        if ((oRule.getState() != DepRuleModel.STATE_ALLOWED) && (oRule.getState() != DepRuleModel.STATE_SUSPENDED)) {
            throw new DependencyRuleChangeException("Unknown state " + oRule.getState() + " of dependency rule "
                + oRule.getName());
        }
        DbConnection oCon = null;
        try {
            oCon = ResourceFactory.getInstance().getPool().getDbConnection();
            store(oCon, oRule);
        } catch (SQLException e) {
            throw new DependencyRuleChangeException("Not able to store dependency rule " + oRule.getName(), e);
        } finally {
            if (oCon != null) oCon.close();
        }
        synchronized (this) {
            _hmRules.put(oRule.getName(), oRule);
        }
    }

    private void store(DbConnection oCon, DepRuleModel oRule) throws SQLException {
        PreparedStatement oPs = oCon.getJdbcConnection().prepareStatement("UPDATE " + Schema.DEPEND
            + " SET stdescr=?, tstate=?, dtallowfrom=?, dtallowto=? WHERE stname=?");
        int iRows;
        try {
            oPs.setString(1, oRule.getDescr());
            oPs.setInt(2, oRule.getState());
            setTimestamp(oPs, 3, oRule.getAllowFrom());
            setTimestamp(oPs, 4, oRule.getAllowTo());
            oPs.setString(5, oRule.getName());
            iRows = oPs.executeUpdate();
        } finally {
            oPs.close();
        }
        if (iRows == 0) {
            oPs = oCon.getJdbcConnection().prepareStatement("INSERT INTO " + Schema.DEPEND
                + " (stname, stdescr, tstate, dtallowfrom, dtallowto) VALUES (?,?,?,?,?)");
            try {
                oPs.setString(1, oRule.getName());
                oPs.setString(2, oRule.getDescr());
                oPs.setInt(3, oRule.getState());
                setTimestamp(oPs, 4, oRule.getAllowFrom());
                setTimestamp(oPs, 5, oRule.getAllowTo());
                oPs.executeUpdate();
            } finally {
                oPs.close();
            }
        }
        if (!oCon.getJdbcConnection().getAutoCommit()) oCon.getJdbcConnection().commit();
    }

    private static void setTimestamp(PreparedStatement oPs, int iIdx, Date dt) throws SQLException {
        if (dt == null) oPs.setNull(iIdx, Types.TIMESTAMP);
        else oPs.setTimestamp(iIdx, new Timestamp(dt.getTime()));
    }

    /** The rule of that name, or null. */
    public synchronized DepRuleModel getRule(String stName) {
        return _hmRules.get(stName);
    }

    /**
     * The rule of that name as tasklets see it (JobContext.getDependencyRule), or null when there
     * is none.
     * @throws IllegalArgumentException if the name is null
     */
    public JobDependencyRule getDependencyRule(String stName) {
        if (stName == null) throw new IllegalArgumentException("Dependency rule name is null");
        // an agent or external JVM runs no scheduler, which loads the rules elsewhere
        if ((getRule(stName) == null) && isRelayed()) {
            DbConnection oCon = null;
            try {
                oCon = ResourceFactory.getInstance().getPool().getDbConnection();
                load(oCon);
            } catch (SQLException e) {
                throw new IllegalStateException("Not able to load dependency rules", e);
            } finally {
                if (oCon != null) oCon.close();
            }
        }
        if (getRule(stName) == null) return null;
        return new RuleHandle(stName);
    }

    /** True on an agent or in an external JVM, whose rule changes go to the JobServer. */
    private static boolean isRelayed() {
        return ResourceFactory.getInstance().isNodeServer() || ResourceFactory.getInstance().isExternalJVMConfig();
    }

    /**
     * True when every rule the job names (stDepend1..3) exists and lets it run at dtWhen; a job
     * that names none is always allowed.
     */
    public boolean isJobAllowed(JobModelRaw oJob, Date dtWhen) {
        return isRuleAllowed(oJob.stDepend1, dtWhen) && isRuleAllowed(oJob.stDepend2, dtWhen)
            && isRuleAllowed(oJob.stDepend3, dtWhen);
    }

    private boolean isRuleAllowed(String stName, Date dtWhen) {
        if ((stName == null) || (stName.trim().length() == 0)) return true;
        DepRuleModel oRule = getRule(stName.trim());
        if (oRule == null) return false;
        return oRule.isAllowedAt(dtWhen);
    }

    /**
     * A tasklet's handle on one rule. A change is stored through add and then the scheduler is
     * woken, so the jobs the rule held are looked at again.
     */
    private class RuleHandle implements JobDependencyRule {

        private final String _stName;

        RuleHandle(String stName) {
            _stName = stName;
        }

        public String getName() {
            return _stName;
        }

        public boolean isAllowed() {
            DepRuleModel oRule = getRule(_stName);
            return (oRule != null) && oRule.isAllowedAt(new Date());
        }

        public void setAllowed() {
            change(DepRuleModel.STATE_ALLOWED, null, null);
        }

        public void setAllowed(Calendar oFrom, Calendar oTo) {
            change(DepRuleModel.STATE_ALLOWED, (oFrom == null) ? null : oFrom.getTime(),
                (oTo == null) ? null : oTo.getTime());
        }

        public void setSuspended() {
            change(DepRuleModel.STATE_SUSPENDED, null, null);
        }

        private void change(int iState, Date dtFrom, Date dtTo) {
            DepRuleModel oOld = getRule(_stName);
            String stDescr = (oOld == null) ? null : oOld.getDescr();
            DepRuleModel oRule = new DepRuleModel(_stName, stDescr, iState, dtFrom, dtTo);
            // on an agent or in an external JVM the JobServer's scheduler holds the jobs
            if (isRelayed()) {
                try {
                    RemoteAgentServiceProxy.getInstance().relayNodeOrJVMChangeDependRule(oRule);
                } catch (WorkflowContainerException e) {
                    throw new IllegalStateException(e.getMessage(), e);
                }
                synchronized (DependRuleFinder.this) {
                    _hmRules.put(_stName, oRule);
                }
                return;
            }
            try {
                add(oRule);
            } catch (DependencyRuleChangeException e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
            SuperScheduler.getInstance().rehashSchedules();
        }
    }
}
