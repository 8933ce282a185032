package dranovel.jobserver.core.flow.dba;

import java.beans.ExceptionListener;
import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import dranovel.common.db.DbConnection;
import dranovel.jobserver.core.flow.WbState;
import dranovel.jobserver.util.ResourceFactory;
import dranovel.jobserver.util.Schema;

/**
 * Stored data of runs and tasklets.
 * <ul>
 * <li>Run state: the serialized WbState of a run, in a file named after the run id. A queued run
 * is kept under EJS-DATA/ej-blob/perq (writeQueueWbState), a started one under
 * EJS-DATA/ej-blob/jobstate (writeJobRunWbState, or moveJobRunWbState when it leaves the queue).</li>
 * <li>Tasklet data of a run (js_runwbdata, one row per run and tasklet): the input and output
 * beans as XML (encodeJavaBean) and the run-scope cookies.</li>
 * <li>Job-scope cookies of a tasklet, kept between runs (js_runwbstate).</li>
 * </ul>
 * Cookie maps are stored in java.util.Properties text form. The database work uses a connection
 * of the ResourceFactory pool and commits at once.
 */
public final class BlobUtil {

    private static final String STATE_FILE_EXT = ".wbs";
    private static final Object LOCK = new Object();

    private BlobUtil() {
    }

    // ---------------------------------------------------------------- run state files

    /** Stores the state of a started run (replacing any earlier copy). */
    public static void writeJobRunWbState(WbState oState) throws IOException {
        writeState(getStateFile(ResourceFactory.JOB_BLOB_DIR, oState.getRunId()), oState);
    }

    /** Stores the state of a queued run (replacing any earlier copy). */
    public static void writeQueueWbState(WbState oState) throws IOException {
        writeState(getStateFile(ResourceFactory.PERQ_BLOB_DIR, oState.getRunId()), oState);
    }

    /**
     * Moves the stored state of a run that leaves the queue from the queue store to the started
     * runs. Nothing is done when no queued state is stored for the run.
     */
    public static void moveJobRunWbState(long lRunId) throws IOException {
        File oFrom = getStateFile(ResourceFactory.PERQ_BLOB_DIR, lRunId);
        if (!oFrom.exists()) return;
        File oTo = getStateFile(ResourceFactory.JOB_BLOB_DIR, lRunId);
        oTo.getParentFile().mkdirs();
        Files.move(oFrom.toPath(), oTo.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /** The stored state of a started run, or null when none is stored. */
    public static WbState readJobRunWbState(long lRunId) throws IOException {
        return readState(getStateFile(ResourceFactory.JOB_BLOB_DIR, lRunId));
    }

    /** The stored state of a queued run, or null when none is stored. */
    public static WbState readQueueWbState(long lRunId) throws IOException {
        return readState(getStateFile(ResourceFactory.PERQ_BLOB_DIR, lRunId));
    }

    /** Drops the stored state of a started run; true when there was one. */
    public static boolean deleteJobRunWbState(long lRunId) {
        return getStateFile(ResourceFactory.JOB_BLOB_DIR, lRunId).delete();
    }

    /** Drops the stored state of a queued run; true when there was one. */
    public static boolean deleteQueueWbState(long lRunId) {
        return getStateFile(ResourceFactory.PERQ_BLOB_DIR, lRunId).delete();
    }

    private static File getStateFile(String stBlobDir, long lRunId) {
        ResourceFactory rf = ResourceFactory.getInstance();
        return new File(rf.getRootPath() + ResourceFactory.FILESEP
                + ResourceFactory.EJS_LOG_DIR_ROOT + ResourceFactory.FILESEP + stBlobDir
                + ResourceFactory.FILESEP + lRunId + STATE_FILE_EXT);
    }

    /** Written to a temporary file first, so a reader never sees half a state. */
    private static void writeState(File oFile, WbState oState) throws IOException {
        oFile.getParentFile().mkdirs();
        File oTmp = new File(oFile.getPath() + ".tmp");
        ObjectOutputStream oOut = new ObjectOutputStream(
                new BufferedOutputStream(new FileOutputStream(oTmp)));
        try {
            oOut.writeObject(oState);
        } finally {
            oOut.close();
        }
        Files.move(oTmp.toPath(), oFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    private static WbState readState(File oFile) throws IOException {
        if (!oFile.exists()) return null;
        ObjectInputStream oIn = new ObjectInputStream(
                new BufferedInputStream(new FileInputStream(oFile)));
        try {
            return (WbState) oIn.readObject();
        } catch (ClassNotFoundException e) {
            throw new IOException("Stored run state of an unknown class: " + oFile, e);
        } finally {
            oIn.close();
        }
    }

    // ---------------------------------------------------------------- tasklet data of a run

    /** Stores the output bean of a tasklet in a run (the latest checkpoint wins). */
    public static void createOutputJavaBean(Object oBean, long lJobId, long lRunId, long lTaskId)
            throws SQLException {
        writeRunData("cloutputbean", encodeJavaBean(oBean), lJobId, lRunId, lTaskId);
    }

    /** Stores the input bean a tasklet ran with in a run. */
    public static void createInputJavaBean(Object oBean, long lJobId, long lRunId, long lTaskId)
            throws SQLException {
        writeRunData("clinputbean", encodeJavaBean(oBean), lJobId, lRunId, lTaskId);
    }

    /** Stores the whole run-scope cookie map of a tasklet in a run. */
    public static void writeTaskletRunCookie(long lJobId, long lTaskId, long lRunId,
                                             Map<String, String> oMap) throws SQLException {
        writeRunData("clruncookie", mapToText(oMap), lJobId, lRunId, lTaskId);
    }

    /** The stored output bean XML of a tasklet in a run, or null. */
    public static char[] readOutputJavaBean(long lRunId, long lTaskId) throws SQLException {
        return toChars(readRunData("cloutputbean", lRunId, lTaskId));
    }

    /** The stored input bean XML of a tasklet in a run, or null. */
    public static char[] readInputJavaBean(long lRunId, long lTaskId) throws SQLException {
        return toChars(readRunData("clinputbean", lRunId, lTaskId));
    }

    /** The run-scope cookies of a tasklet in a run, or null when none are stored. */
    public static Map<String, String> readTaskletRunCookie(long lRunId, long lTaskId)
            throws SQLException, IOException {
        return textToMap(readRunData("clruncookie", lRunId, lTaskId));
    }

    private static void writeRunData(String stCol, String stValue, long lJobId, long lRunId,
                                     long lTaskId) throws SQLException {
        synchronized (LOCK) {
            DbConnection oCon = ResourceFactory.getInstance().getPool().getDbConnection();
            try {
                PreparedStatement oPs = oCon.getJdbcConnection().prepareStatement("UPDATE "
                        + Schema.JOBRUN_DATA + " SET " + stCol + "=?, dtupdate=?"
                        + " WHERE idrun=? AND idtask=?");
                int iRows;
                try {
                    oPs.setString(1, stValue);
                    oPs.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
                    oPs.setLong(3, lRunId);
                    oPs.setLong(4, lTaskId);
                    iRows = oPs.executeUpdate();
                } finally {
                    oPs.close();
                }
                if (iRows == 0) {
                    oPs = oCon.getJdbcConnection().prepareStatement("INSERT INTO "
                            + Schema.JOBRUN_DATA + " (idrun,idtask,idjob," + stCol + ",dtupdate)"
                            + " VALUES (?,?,?,?,?)");
                    try {
                        oPs.setLong(1, lRunId);
                        oPs.setLong(2, lTaskId);
                        oPs.setLong(3, lJobId);
                        oPs.setString(4, stValue);
                        oPs.setTimestamp(5, new Timestamp(System.currentTimeMillis()));
                        oPs.executeUpdate();
                    } finally {
                        oPs.close();
                    }
                }
                commit(oCon);
            } finally {
                oCon.close();
            }
        }
    }

    private static String readRunData(String stCol, long lRunId, long lTaskId)
            throws SQLException {
        DbConnection oCon = ResourceFactory.getInstance().getPool().getDbConnection();
        try {
            PreparedStatement oPs = oCon.getJdbcConnection().prepareStatement("SELECT " + stCol
                    + " FROM " + Schema.JOBRUN_DATA + " WHERE idrun=? AND idtask=?");
            try {
                oPs.setLong(1, lRunId);
                oPs.setLong(2, lTaskId);
                ResultSet oRs = oPs.executeQuery();
                if (!oRs.next()) return null;
                return oRs.getString(1);
            } finally {
                oPs.close();
            }
        } finally {
            oCon.close();
        }
    }

    // ---------------------------------------------------------------- job-scope cookies

    /** Stores the whole job-scope cookie map of a tasklet. */
    public static void writeTaskletJobCookie(long lJobId, long lTaskId, Map<String, String> oMap)
            throws SQLException {
        String stText = mapToText(oMap);
        synchronized (LOCK) {
            DbConnection oCon = ResourceFactory.getInstance().getPool().getDbConnection();
            try {
                PreparedStatement oPs = oCon.getJdbcConnection().prepareStatement("UPDATE "
                        + Schema.JOBRUN_STATE + " SET cljobcookie=?, dtupdate=?"
                        + " WHERE idjob=? AND idtask=?");
                int iRows;
                try {
                    oPs.setString(1, stText);
                    oPs.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
                    oPs.setLong(3, lJobId);
                    oPs.setLong(4, lTaskId);
                    iRows = oPs.executeUpdate();
                } finally {
                    oPs.close();
                }
                if (iRows == 0) {
                    oPs = oCon.getJdbcConnection().prepareStatement("INSERT INTO "
                            + Schema.JOBRUN_STATE + " (idjob,idtask,cljobcookie,dtupdate)"
                            + " VALUES (?,?,?,?)");
                    try {
                        oPs.setLong(1, lJobId);
                        oPs.setLong(2, lTaskId);
                        oPs.setString(3, stText);
                        oPs.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
                        oPs.executeUpdate();
                    } finally {
                        oPs.close();
                    }
                }
                commit(oCon);
            } finally {
                oCon.close();
            }
        }
    }

    /** The job-scope cookies of a tasklet, or null when none are stored. */
    public static Map<String, String> readTaskletJobCookie(long lJobId, long lTaskId)
            throws SQLException, IOException {
        DbConnection oCon = ResourceFactory.getInstance().getPool().getDbConnection();
        try {
            PreparedStatement oPs = oCon.getJdbcConnection().prepareStatement(
                    "SELECT cljobcookie FROM " + Schema.JOBRUN_STATE
                    + " WHERE idjob=? AND idtask=?");
            try {
                oPs.setLong(1, lJobId);
                oPs.setLong(2, lTaskId);
                ResultSet oRs = oPs.executeQuery();
                if (!oRs.next()) return null;
                return textToMap(oRs.getString(1));
            } finally {
                oPs.close();
            }
        } finally {
            oCon.close();
        }
    }

    // ---------------------------------------------------------------- encodings

    /** A JavaBean as XML (java.beans.XMLEncoder); null for a null bean. */
    public static String encodeJavaBean(Object oBean) {
        if (oBean == null) return null;
        ByteArrayOutputStream oBytes = new ByteArrayOutputStream();
        ClassLoader oOld = Thread.currentThread().getContextClassLoader();
        // the encoder resolves the bean's classes through the context loader
        if (oBean.getClass().getClassLoader() != null)
            Thread.currentThread().setContextClassLoader(oBean.getClass().getClassLoader());
        try {
            XMLEncoder oEnc = new XMLEncoder(oBytes);
            oEnc.writeObject(oBean);
            oEnc.close();
        } finally {
            Thread.currentThread().setContextClassLoader(oOld);
        }
        return new String(oBytes.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * The JavaBean of XML written by encodeJavaBean, its classes loaded through oLoader (the
     * tasklet bundle's loader); null for null XML.
     */
    public static Object decodeJavaBean(char[] arXml, ClassLoader oLoader) throws IOException {
        if (arXml == null) return null;
        final IOException[] arErr = new IOException[1];
        XMLDecoder oDec = new XMLDecoder(new ByteArrayInputStream(
                new String(arXml).getBytes(StandardCharsets.UTF_8)), null,
                new ExceptionListener() {
                    public void exceptionThrown(Exception e) {
                        if (arErr[0] == null) arErr[0] = new IOException("Bad JavaBean XML", e);
                    }
                }, oLoader);
        try {
            Object oBean = oDec.readObject();
            if (arErr[0] != null) throw arErr[0];
            return oBean;
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new IOException("No JavaBean in the XML", e);
        } finally {
            oDec.close();
        }
    }

    private static String mapToText(Map<String, String> oMap) {
        if (oMap == null) return null;
        Properties oProps = new Properties();
        synchronized (oMap) {
            oProps.putAll(oMap);
        }
        StringWriter oOut = new StringWriter();
        try {
            oProps.store(oOut, null);
        } catch (IOException e) {
            // a StringWriter does not fail
            throw new IllegalStateException(e);
        }
        return oOut.toString();
    }

    private static Map<String, String> textToMap(String stText) throws IOException {
        if (stText == null) return null;
        Properties oProps = new Properties();
        oProps.load(new StringReader(stText));
        HashMap<String, String> oMap = new HashMap<String, String>();
        for (String stKey : oProps.stringPropertyNames()) {
            oMap.put(stKey, oProps.getProperty(stKey));
        }
        return oMap;
    }

    private static char[] toChars(String st) {
        if (st == null) return null;
        return st.toCharArray();
    }

    private static void commit(DbConnection oCon) throws SQLException {
        if (!oCon.getJdbcConnection().getAutoCommit()) oCon.getJdbcConnection().commit();
    }
}
