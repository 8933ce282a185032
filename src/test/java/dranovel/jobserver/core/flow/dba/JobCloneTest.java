/*
 * Builds a scheduled job in a new test database with JobCreator, then adds two tasklet rows, a
 * source-tasklet link and one input-bean version by direct SQL. JobClone copies the job, and
 * ServerJobFactory reads the copy back by its new id. The checks cover the CLONE suffix on the
 * name, the pending status, each schedule and dependency field set here, the exclusion date range,
 * and both tasklets with the link and the stored bean.
 */
package dranovel.jobserver.core.flow.dba;

import static org.junit.Assert.assertEquals;

import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;

import org.junit.Test;

import dranovel.common.db.DbConnection;
import dranovel.jobserver.TestDb;
import dranovel.jobserver.core.flow.RelativeSched;

public class JobCloneTest
{
    @Test
    public void cloneIsAPendingCopyOfTheJobWithItsScheduleDatesAndTasklets() throws Exception
    {
        DbConnection oCon = TestDb.create().getDbConnection();
        JobModelRaw oJob = new JobModelRaw();
        oJob.stName = "nightly";
        oJob.lJobGroup = 1;
        oJob.tSched = RelativeSched.SCHED_TYPE;
        // The start and range bounds are fixed epoch milliseconds, so the copy can be compared for
        // exact Date equality.
        oJob.dtStart = new Date(1772442000000L);
        oJob.lField2 = 1;
        oJob.lField3 = 1800;
        oJob.tRelative = 2;
        oJob.lEffOffset = 2;
        oJob.lPriorEffOffset = -3;
        oJob.lSchedMax = 5;
        oJob.stDepend1 = "rule";
        oJob.arCustomDates = new ArrayList();
        oJob.oSupSchedContainer = new SupSchedContainer();
        // One exclusion range; its start and end are checked on the copy.
        oJob.oSupSchedContainer.addExDateRange(new DateRangeModel(-1, 0, new Date(1772500000000L), new Date(1772600000000L), 1));
        // execute() fills oJob.lJobId, which the direct inserts below rely on.
        new JobCreator(oCon, oJob).execute();
        Statement oStmt = oCon.getJdbcConnection().createStatement();
        // Task 2 takes task 1 as its source tasklet and has one input-bean version at a fixed
        // timestamp in the past.
        oStmt.executeUpdate("INSERT INTO js_jobbean (idjob, idtask, iseq, stname, sttype) VALUES (" + oJob.lJobId + ", 1, 1, 'a', 'helloworld1')");
        oStmt.executeUpdate("INSERT INTO js_jobbean (idjob, idtask, iseq, stname, sttype) VALUES (" + oJob.lJobId + ", 2, 2, 'b', 'helloworld2')");
        oStmt.executeUpdate("INSERT INTO js_op_bean_link (idjob, idtask, idsourcetask) VALUES (" + oJob.lJobId + ", 2, 1)");
        oStmt.executeUpdate("INSERT INTO js_op_prop_link (idjob, idtask, dteff, clbean) VALUES (" + oJob.lJobId + ", 2, TIMESTAMP '2026-03-01 00:00:00', '<bean/>')");
        oStmt.close();

        JobClone oClone = new JobClone(oCon, oJob.lJobId);
        oClone.execute();

        ServerJobFactory oFactory = new ServerJobFactory();
        JobModelRaw oCopy = oFactory.readJobModelRaw(oCon, oClone.getClonedJobId());
        assertEquals("nightlyCLONE", oCopy.stName);
        assertEquals(JobModelRaw.STATUS_PENDING, oCopy.tStatus);
        assertEquals(oJob.tSched, oCopy.tSched);
        assertEquals(oJob.dtStart, oCopy.dtStart);
        assertEquals(oJob.lField2, oCopy.lField2);
        assertEquals(oJob.lField3, oCopy.lField3);
        assertEquals(oJob.tRelative, oCopy.tRelative);
        assertEquals(oJob.lEffOffset, oCopy.lEffOffset);
        assertEquals(oJob.lPriorEffOffset, oCopy.lPriorEffOffset);
        assertEquals(oJob.lSchedMax, oCopy.lSchedMax);
        assertEquals(oJob.stDepend1, oCopy.stDepend1);
        DateRangeModel oRange = (DateRangeModel) oCopy.oSupSchedContainer.getExDateRange().get(0);
        assertEquals(new Date(1772500000000L), oRange.getStartDate());
        assertEquals(new Date(1772600000000L), oRange.getEndDate());

        ArrayList<TaskModelRO> arTasks = oFactory.readTaskModelList(oCon, oClone.getClonedJobId());
        assertEquals(2, arTasks.size());
        // Index 1 is the second tasklet, helloworld2, which holds the source link and the bean.
        assertEquals("helloworld2", arTasks.get(1).getType());
        assertEquals(1, arTasks.get(1).getSourceTasklets().size());
        // Reads the bean in effect now; the only stored version predates the current time, so it
        // is returned.
        assertEquals("<bean/>", arTasks.get(1).getInputBeanXml(new Date()));
        oCon.close();
    }
}
