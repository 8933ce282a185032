/*
 * Builds a fresh in-memory HSQLDB on each call, loads the shipped schema through a plain JDBC
 * connection, and returns a DbManagerHsql for that URL with a probe query set.
 */
package dranovel.jobserver;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;

import org.hsqldb.cmdline.SqlFile;

import dranovel.common.db.DbManager;
import dranovel.common.db.DbManagerHsql;

/** An in-process HSQLDB loaded from the shipped schema, one fresh database per call. */
public final class TestDb
{
    /**
     * Numbers the databases jstest1, jstest2 and so on; create is synchronized so no two calls get
     * the same name.
     */
    private static int _iCount = 0;

    private TestDb()
    {
    }

    public static synchronized DbManager create() throws Exception
    {
        String stUrl = "jdbc:hsqldb:mem:jstest" + (++_iCount);
        Connection oCon = DriverManager.getConnection(stUrl, "jobserver", "jobserver");
        try
        {
            SqlFile oFile = new SqlFile(new File("ejs-home/jobserver-schema.sql"));
            oFile.setConnection(oCon);
            oFile.execute();
        }
        finally
        {
            oCon.close();
        }
        DbManager oManager = new DbManagerHsql(stUrl, "jobserver", "jobserver");
        // The probe returns no rows but fails when js_job or the connection is unusable.
        oManager.setTestSql("SELECT 'xyz' AS ttt FROM js_job WHERE 1=-1");
        return oManager;
    }
}
