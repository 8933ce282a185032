/*
 * Before each test, fills a new test database with two jobs in groups 7 and 8, three runs, and two
 * users of whom only ann is linked to group 7. It then reads run 100 through WbStatusRunIDReader
 * as different users. A separate test builds SQL with SqlBuilder, OrClause and InClause and runs
 * it on the same rows, showing that each added where clause narrows the result and that empty Or
 * and In clauses select nothing.
 */
package dranovel.jobserver.core.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import dranovel.common.db.DbConnection;
import dranovel.common.db.InClause;
import dranovel.common.db.OrClause;
import dranovel.common.db.SqlBuilder;
import dranovel.jobserver.TestDb;

public class WbStatusRunIDReaderTest
{
    /**
     * Connection to the new test database that setUp creates for each test, so every test sees the
     * same rows.
     */
    private DbConnection _oCon;

    @Before
    public void setUp() throws Exception
    {
        _oCon = TestDb.create().getDbConnection();
        Statement oStmt = _oCon.getJdbcConnection().createStatement();
        oStmt.executeUpdate("INSERT INTO js_job (idjob, stname, idjobgroup, iresourcegrp) VALUES (10, 'nightly', 7, 1)");
        oStmt.executeUpdate("INSERT INTO js_job (idjob, stname, idjobgroup, iresourcegrp) VALUES (11, 'other', 8, 1)");
        // run 100, its retry 101 (later), and an unrelated run 102
        oStmt.executeUpdate("INSERT INTO js_wbstatus (idrun, idjob, iresgrp, dtrun, iexitstatus, idrunorig, iuserexitvalue) VALUES (100, 10, 1, 1000, 1, 0, NULL)");
        // Run 101 points to 100 through idrunorig and carries user exit value 3 and ierror 1; run
        // 100 has a NULL user exit value.
        oStmt.executeUpdate("INSERT INTO js_wbstatus (idrun, idjob, iresgrp, dtrun, iexitstatus, idrunorig, iuserexitvalue, ierror) VALUES (101, 10, 1, 2000, 0, 100, 3, 1)");
        // Run 102 belongs to job 11 in group 8 and has exit status 3; it is not linked to run 100.
        oStmt.executeUpdate("INSERT INTO js_wbstatus (idrun, idjob, iresgrp, dtrun, iexitstatus, idrunorig) VALUES (102, 11, 1, 3000, 3, 0)");
        // Both users have bAllJobGroup 0, so group rights come only from js_user_jobgroup, where
        // only ann gets group 7.
        oStmt.executeUpdate("INSERT INTO js_juser (stUserName, bAllPartition, bAllJobGroup) VALUES ('ann', 1, 0)");
        oStmt.executeUpdate("INSERT INTO js_juser (stUserName, bAllPartition, bAllJobGroup) VALUES ('bob', 1, 0)");
        oStmt.executeUpdate("INSERT INTO js_user_jobgroup (idJobGroup, stUsername) VALUES (7, 'ann')");
        oStmt.close();
    }

    private List<WbStatusModel> read(String stUser) throws Exception
    {
        // Reads from run 100; the user changes between tests, while the two trailing -1 arguments
        // stay fixed.
        WbStatusRunIDReader oReader = new WbStatusRunIDReader(_oCon, 100, stUser, -1, -1);
        try
        {
            return oReader.execute();
        }
        finally
        {
            oReader.close();
        }
    }

    @Test
    public void readsARunAndItsRetriesNewestFirstForAUserWithRightsToItsGroup() throws Exception
    {
        List<WbStatusModel> oRuns = read("ann");
        assertEquals(2, oRuns.size());
        // 101, the later retry with dtrun 2000, comes before run 100 with dtrun 1000.
        assertEquals(101, oRuns.get(0).lIdRun);
        assertEquals(100, oRuns.get(1).lIdRun);
        assertEquals("nightly", oRuns.get(0).stJobName);
        assertEquals(Integer.valueOf(3), oRuns.get(0).iUserExitStatus);
        // The NULL iuserexitvalue comes back as a null Integer, not as 0.
        assertNull(oRuns.get(1).iUserExitStatus);
        assertTrue(oRuns.get(0).bError);
        assertEquals(2000, oRuns.get(0).dtRun.getTime());
    }

    @Test
    public void showsNothingToAUserWithoutRightsToTheJobGroup() throws Exception
    {
        // bob has no group link and sees nothing, while admin, who has no js_juser row here, sees
        // both runs.
        assertEquals(0, read("bob").size());
        assertEquals(2, read("admin").size());
    }

    @Test
    public void builderJoinsClausesSoEachConditionNarrowsTheRows() throws Exception
    {
        SqlBuilder oSql = new SqlBuilder();
        oSql.addSelect("jl.idrun");
        oSql.addFrom("js_wbstatus jl");
        OrClause oOr = new OrClause();
        oOr.addOr("jl.iexitstatus=3");
        oOr.addOr("jl.ierror=1");
        oSql.addWhere(oOr.toString());
        InClause oIn = new InClause("jl.idjob", false);
        oIn.addIn("10");
        oIn.addIn("11");
        oSql.addWhere(oIn.toString());
        oSql.addWhere("jl.dtrun > 1500");
        oSql.addOrderBy("jl.idrun desc");
        // Run 100 fails the Or clause (exit status 1, no error flag); 101 (ierror 1) and 102 (exit
        // status 3) pass it, are both in jobs 10 and 11, and both have dtrun above 1500, so
        // descending order gives [102, 101].
        assertEquals("[102, 101]", ids(oSql));

        SqlBuilder oNone = new SqlBuilder();
        oNone.addSelect("jl.idrun");
        oNone.addFrom("js_wbstatus jl");
        oNone.addWhere(new OrClause().toString());
        oNone.addWhere(new InClause("jl.stuser", true).toString());
        // An Or clause and an In clause with no entries each make the where clause match no rows.
        assertEquals("[]", ids(oNone));
    }

    private String ids(SqlBuilder oSql) throws Exception
    {
        // Collects the first column of each row as a long and renders the list, for example "[102,
        // 101]".
        List<Long> oIds = new ArrayList<Long>();
        Statement oStmt = _oCon.getJdbcConnection().createStatement();
        java.sql.ResultSet oRs = oStmt.executeQuery(oSql.toString());
        while (oRs.next())
            oIds.add(oRs.getLong(1));
        oStmt.close();
        return oIds.toString();
    }
}
