/*
 * Inserts a new job on the caller's connection in two steps. execute takes the next id from
 * SeqKeeper and builds an ordered column-to-value map: columnValues of a raw model, or the
 * JobModelRaw defaults overlaid with the JobModelW's recorded columns. It writes one js_job row
 * from that map, binding each value through setValue. It then reuses one prepared statement to
 * write a js_jobdate row per custom date and, for a raw model only, per include date, exclude
 * range and include time. The new id is handed to the model only after both inserts have run
 * without an exception.
 */
package dranovel.jobserver.core.flow.dba;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import dranovel.common.db.DbConnection;
import dranovel.jobserver.util.Schema;
import dranovel.jobserver.util.SeqKeeper;

/**
 * Inserts a new job: takes the next job id, writes the js_job row and the job's date rows
 * (js_jobdate), then gives the id to the model. The model is a JobModelW (columns it did not set
 * get the defaults of JobModelRaw; its custom dates are stored) or a whole JobModelRaw (all its
 * columns, custom dates and supplementary schedule are stored). Runs on the caller's connection
 * and does not commit.
 */
public class JobCreator implements DbAction {

    /** SeqKeeper counter of job ids. */
    public static final int JOB_SEQ_TYPE = 2;

    /**
     * Exactly one of the two models is set, depending on the constructor used; execute tests _oRaw
     * to choose the path, so the other field stays null.
     */
    private DbConnection _oDbCon = null;
    private JobModelW _oModel = null;
    private JobModelRaw _oRaw = null;

    /**
     * Path for a partial write model: only the columns it recorded differ from the JobModelRaw
     * defaults.
     */
    public JobCreator(DbConnection oDbCon, JobModelW oModel) {
        _oDbCon = oDbCon;
        _oModel = oModel;
    }

    /**
     * Path for a whole model: every column, its custom dates and its supplementary schedule are
     * stored.
     */
    public JobCreator(DbConnection oDbCon, JobModelRaw oRaw) {
        _oDbCon = oDbCon;
        _oRaw = oRaw;
    }

    @Override
    public void execute() throws SQLException {
        // The id is drawn first because it is written into the js_job row and into every
        // js_jobdate row that follows.
        long lJobId = SeqKeeper.getNextSeq(_oDbCon, JOB_SEQ_TYPE);

        LinkedHashMap<String, Object> oValues;
        if (_oRaw != null) {
            oValues = columnValues(_oRaw);
        } else {
            // The defaults are laid down first and the recorded columns second. putAll on a
            // LinkedHashMap replaces the values of existing keys but keeps their position, so
            // table order is preserved. Keys match only when the names are spelled exactly alike,
            // e.g. setName stores "stname", which replaces the default's value in place.
            oValues = columnValues(new JobModelRaw());
            oValues.putAll(_oModel.getColumnValues());
        }
        // Overwrites whatever id the model carried (by default -1) with the new one; the key keeps
        // its first position.
        oValues.put("idjob", lJobId);

        // Builds the column list and an equal number of '?' marks in one pass, with a comma before
        // every entry except the first, e.g. "idjob,stname" and "?,?".
        StringBuilder oCols = new StringBuilder();
        StringBuilder oMarks = new StringBuilder();
        for (String stCol : oValues.keySet()) {
            if (oCols.length() > 0) {
                oCols.append(',');
                oMarks.append(',');
            }
            oCols.append(stCol);
            oMarks.append('?');
        }
        PreparedStatement oPs = _oDbCon.getJdbcConnection().prepareStatement(
                "INSERT INTO " + Schema.JOB + " (" + oCols + ") VALUES (" + oMarks + ")");
        try {
            // Parameter indexes are 1-based and follow the same iteration order as keySet above,
            // so each value lands on its own column's mark.
            int iIdx = 1;
            for (Map.Entry<String, Object> oEntry : oValues.entrySet()) {
                setValue(oPs, iIdx++, oEntry.getKey(), oEntry.getValue());
            }
            oPs.executeUpdate();
        } finally {
            oPs.close();
        }

        // One statement serves every kind of date row; only the values and tRecType differ between
        // rows.
        oPs = _oDbCon.getJdbcConnection().prepareStatement("INSERT INTO " + Schema.JOBDATE
                + " (idJob,idRec,dtSched,dtExpire,dtEffPrior,dtEff,tRecType,tDaysWeek)"
                + " VALUES (?,?,?,?,?,?,?,?)");
        try {
            // idRec counts from 1 across all kinds, in this order: custom dates, include dates,
            // exclude ranges, include times. For example, two custom dates and one include date
            // give rows 1, 2 and 3.
            long lRec = 0;
            // A null list writes no custom date rows; each element is cast to CustomDateModel.
            ArrayList arDates = (_oRaw != null) ? _oRaw.arCustomDates : _oModel.getCustomDateModel();
            if (arDates != null) {
                for (Object o : arDates) {
                    CustomDateModel oDate = (CustomDateModel) o;
                    insertDate(oPs, lJobId, ++lRec, SupSchedContainer.REC_CUSTOM_DATE,
                            oDate.getScheduleDate(), oDate.getExpireDate(), oDate.getEffPrior(),
                            oDate.getEff(), 1);
                }
            }
            // A JobModelW carries no supplementary schedule, so these rows are written only for a
            // raw model.
            SupSchedContainer oSup = (_oRaw != null) ? _oRaw.oSupSchedContainer : null;
            if (oSup != null) {
                // Each of the three lists may be null independently; a null list is skipped.
                if (oSup.getIncludeDates() != null) {
                    for (Object o : oSup.getIncludeDates()) {
                        insertDate(oPs, lJobId, ++lRec, SupSchedContainer.REC_INCLUDE_DATE,
                                ((DateSchedModel) o).getScheduleDate(), null, null, null, 1);
                    }
                }
                if (oSup.getExDateRange() != null) {
                    for (Object o : oSup.getExDateRange()) {
                        DateRangeModel oRange = (DateRangeModel) o;
                        insertDate(oPs, lJobId, ++lRec, SupSchedContainer.REC_EXCLUDE_RANGE,
                                oRange.getStartDate(), oRange.getEndDate(), null, null,
                                oRange.getDayWeekType());
                    }
                }
                if (oSup.getIncludeTimes() != null) {
                    for (Object o : oSup.getIncludeTimes()) {
                        DateRangeModel oRange = (DateRangeModel) o;
                        insertDate(oPs, lJobId, ++lRec, SupSchedContainer.REC_INCLUDE_TIME,
                                oRange.getStartDate(), oRange.getEndDate(), null, null,
                                oRange.getDayWeekType());
                    }
                }
            }
        } finally {
            oPs.close();
        }
        // Reached only when no SQLException was thrown, so on failure the model keeps its previous
        // id.
        if (_oRaw != null) _oRaw.lJobId = lJobId;
        else _oModel.setJobId(lJobId);
    }

    /**
     * Binds all eight columns in the order of the INSERT above and runs it once. Null dates become
     * null timestamps through toTimestamp.
     */
    private static void insertDate(PreparedStatement oPs, long lJobId, long lRec, int iType,
                                   Date dtSched, Date dtExpire, Date dtEffPrior, Date dtEff,
                                   int iDaysWeek) throws SQLException {
        oPs.setLong(1, lJobId);
        oPs.setLong(2, lRec);
        oPs.setTimestamp(3, toTimestamp(dtSched));
        oPs.setTimestamp(4, toTimestamp(dtExpire));
        oPs.setTimestamp(5, toTimestamp(dtEffPrior));
        oPs.setTimestamp(6, toTimestamp(dtEff));
        oPs.setInt(7, iType);
        oPs.setInt(8, iDaysWeek);
        oPs.executeUpdate();
    }

    /**
     * The js_job columns of a job model, with their values, in table order (idjob first).
     */
    private static LinkedHashMap<String, Object> columnValues(JobModelRaw oRaw) {
        // Keys are the exact js_job column names used in the INSERT. idjob comes first and is
        // later overwritten by execute.
        LinkedHashMap<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("idjob", oRaw.lJobId);
        m.put("stname", oRaw.stName);
        m.put("stDescr", oRaw.stDescr);
        m.put("iresourcegrp", oRaw.lResourceGrp);
        m.put("idjobgroup", oRaw.lJobGroup);
        m.put("tSched", oRaw.tSched);
        m.put("tStatus", oRaw.tStatus);
        m.put("dtStart", toTimestamp(oRaw.dtStart));
        m.put("dtNext", toTimestamp(oRaw.dtNext));
        m.put("dtLast", toTimestamp(oRaw.dtLast));
        m.put("dtEndBy", toTimestamp(oRaw.dtEndBy));
        m.put("iExpireval", oRaw.lExpireInterval);
        m.put("iChoose", oRaw.iChoose);
        m.put("iField0", oRaw.lField0);
        m.put("iField1", oRaw.lField1);
        m.put("iField2", oRaw.lField2);
        m.put("iField3", oRaw.lField3);
        m.put("iEffOffset", oRaw.lEffOffset);
        m.put("iPriorEffOffset", oRaw.lPriorEffOffset);
        m.put("iSchedMax", oRaw.lSchedMax);
        m.put("iSchedCounter", oRaw.lSchedCounter);
        m.put("iSchedTotal", oRaw.lSchedTotal);
        m.put("tRelative", oRaw.tRelative);
        m.put("tSkip", oRaw.tSkip);
        m.put("stDepend1", oRaw.stDepend1);
        m.put("stDepend2", oRaw.stDepend2);
        m.put("stDepend3", oRaw.stDepend3);
        m.put("stAlertAddresses", oRaw.stAlertAddresses);
        m.put("ipriority", oRaw.iPriority);
        m.put("iworktype", oRaw.iWorkType);
        m.put("ijobschedenabled", oRaw.iJobSchedEnabled);
        m.put("ijobrunmode", oRaw.iJobRunMode);
        m.put("iapplaunchenabled", oRaw.iAppLaunchEnabled);
        m.put("tOneAtTime", oRaw.tOneAtTime);
        m.put("texpirelogging", oRaw.tExpireLogging);
        m.put("tExtJvmMode", oRaw.tExtJvmMode);
        m.put("iExtJvmMaxMem", oRaw.iExtJvmMaxMem);
        m.put("tExtJvmUseContListener", oRaw.tExtJvmUseContListener);
        m.put("tExtJvmUseMuleLoader", oRaw.tExtJvmUseMuleLoader);
        m.put("tRetired", oRaw.tRetired);
        m.put("tRetryConfig", oRaw.tRetryConfig);
        m.put("iRetryLimit", oRaw.iRetryLimit);
        m.put("stUnixUser", oRaw.stUnixUser);
        m.put("iMesosCPU", oRaw.iMesosCpu);
        m.put("iMesosMem", oRaw.iMesosMem);
        m.put("stCmdScript", oRaw.stCmdScript);
        m.put("tExecutorType", oRaw.tExecutorType);
        return m;
    }

    /**
     * Binds one js_job column value; a null is bound with the column's SQL type, which the
     * column name's prefix tells (dt timestamp, st string).
     */
    private static void setValue(PreparedStatement oPs, int iIdx, String stCol, Object oValue)
            throws SQLException {
        // A non-null value is bound as is. A null is typed by its column name's prefix: "dtStart"
        // binds TIMESTAMP, "stDescr" binds VARCHAR, and anything else, such as "iField0", binds
        // BIGINT.
        if (oValue != null) {
            oPs.setObject(iIdx, oValue);
        } else if (stCol.startsWith("dt")) {
            oPs.setNull(iIdx, Types.TIMESTAMP);
        } else if (stCol.startsWith("st")) {
            oPs.setNull(iIdx, Types.VARCHAR);
        } else {
            oPs.setNull(iIdx, Types.BIGINT);
        }
    }

    /**
     * Keeps the millisecond value and passes null through.
     */
    private static Timestamp toTimestamp(Date dt) {
        if (dt == null) return null;
        return new Timestamp(dt.getTime());
    }
}
