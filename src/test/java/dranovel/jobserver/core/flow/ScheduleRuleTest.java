/*
 * Builds job models in memory, wraps each in a WbFacade and drives it with fixed "now" times. The
 * tests then read dtNext, dtLast, the counter, the status and isScheduled back from the model.
 * schedule calls initSchedule for the first run; advance moves the facade past a due run and
 * returns the new next run as text. Times are parsed and printed in the JVM's default time zone,
 * which the daylight-saving test switches while it runs. The last test instead loads dependency
 * rules from a test database into DependRuleFinder and asks it whether a job may run at given
 * times.
 */
package dranovel.jobserver.core.flow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Test;

import dranovel.common.db.DbConnection;
import dranovel.jobserver.TestDb;
import dranovel.jobserver.core.flow.dba.CustomDateModel;
import dranovel.jobserver.core.flow.dba.DateRangeModel;
import dranovel.jobserver.core.flow.dba.JobModelRaw;
import dranovel.jobserver.core.flow.dba.SupSchedContainer;

/**
 * Next runs and schedule ends as the scheduler finds them through a job's facade: the first run
 * when it takes the job over (initSchedule), each following one when it moves the job past a due
 * run (advance).
 */
public class ScheduleRuleTest
{
    /**
     * A new formatter per call takes the default time zone current at that moment, so dates built
     * after setDefault are read in the new zone.
     */
    private static Date date(String st) throws Exception
    {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(st);
    }

    private static Calendar cal(String st) throws Exception
    {
        Calendar oCal = Calendar.getInstance();
        oCal.setTime(date(st));
        return oCal;
    }

    /**
     * Formats in the current default zone as well, matching date.
     */
    private static String text(Date dt)
    {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(dt);
    }

    /** A job of the given pattern kind starting at stStart. */
    private static JobModelRaw job(int iSched, String stStart) throws Exception
    {
        JobModelRaw oJob = new JobModelRaw();
        oJob.lJobId = 1;
        oJob.tSched = iSched;
        oJob.dtStart = date(stStart);
        return oJob;
    }

    /** An interval job: every lDays days and lSeconds seconds from stStart. */
    private static JobModelRaw every(String stStart, long lDays, long lSeconds) throws Exception
    {
        JobModelRaw oJob = job(RelativeSched.SCHED_TYPE, stStart);
        oJob.lField2 = lDays;
        oJob.lField3 = lSeconds;
        return oJob;
    }

    /** The facade after the scheduler took the job over at stNow; its first run. */
    private static WbFacade schedule(JobModelRaw oJob, String stNow) throws Exception
    {
        // The facade gets the model passed in, so dtNext, dtLast and the counter are read back
        // from that model.
        WbFacade oFacade = new WbFacade(oJob, null);
        oFacade.initSchedule(cal(stNow));
        return oFacade;
    }

    private static String next(WbFacade oFacade)
    {
        return text(oFacade.getJobModel().dtNext);
    }

    private static String advance(WbFacade oFacade, String stNow) throws Exception
    {
        oFacade.advance(cal(stNow));
        return next(oFacade);
    }

    @Test
    public void intervalRunsOnTheGridOfItsStart() throws Exception
    {
        // 5400 s is 90 minutes, so the grid from 10:00 runs 11:30, 13:00, 14:30; the first point
        // after 13:10 is 14:30, and advancing just past it gives 16:00.
        WbFacade oFacade = schedule(every("2026-03-02 10:00:00", 0, 5400), "2026-03-02 13:10:00");
        assertEquals("2026-03-02 14:30:00", next(oFacade));
        assertEquals("2026-03-02 16:00:00", advance(oFacade, "2026-03-02 14:30:05"));
        // After the advance, dtLast holds the run just passed and the counter shows one run made.
        assertEquals("2026-03-02 14:30:00", text(oFacade.getJobModel().dtLast));
        assertEquals(1, oFacade.getJobModel().lSchedCounter);

        assertEquals("a start still ahead is the first run", "2026-03-02 10:00:00",
                next(schedule(every("2026-03-02 10:00:00", 0, 5400), "2026-03-01 09:00:00")));
        // Taken over at 09:00, the first run is the 10:00 start; advancing at 17:00 moves it only
        // one grid step, to 11:30, not to the first point after 17:00.
        assertEquals("runs missed while the scheduler was away are made up one by one", "2026-03-02 11:30:00",
                advance(schedule(every("2026-03-02 10:00:00", 0, 5400), "2026-03-02 09:00:00"), "2026-03-02 17:00:00"));
    }

    @Test
    public void dayStepsKeepTheTimeOfDayAcrossADaylightSavingChange() throws Exception
    {
        TimeZone oOld = TimeZone.getDefault();
        // Berlin becomes the default zone so that a clock change falls between the start and the
        // runs checked; the old zone is restored in finally so later tests keep theirs.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        try
        {
            // One-day steps from 09:00; the first run checked falls on the day the clocks go
            // forward, which has 23 hours, so counting 24-hour steps from the start would reach
            // 10:00 there, while the expected run stays at 09:00.
            WbFacade oFacade = schedule(every("2026-03-20 09:00:00", 1, 0), "2026-03-28 12:00:00");
            assertEquals("2026-03-29 09:00:00", next(oFacade));
            assertEquals("2026-03-30 09:00:00", advance(oFacade, "2026-03-29 09:00:01"));
        }
        finally
        {
            TimeZone.setDefault(oOld);
        }
    }

    @Test
    public void afterASkipOrAnExcludeRangeARelativeIntervalCountsFromThereAndTheGridKeepsItsPlace() throws Exception
    {
        String[] stRelative = new String[2];
        String[] stGrid = new String[2];
        for (int iRelative = 1; iRelative <= 2; iRelative++)
        {
            // Mode 2 fills stRelative and mode 1 fills stGrid; each mode runs the same two jobs.
            String[] stOut = (iRelative == 2) ? stRelative : stGrid;

            // Every 15 minutes from 08:00 with tSkip 2, taken over and advanced at 10:25:10; the
            // grid keeps its place at 10:30, the next quarter hour, while counting from the
            // advance time gives 10:25:10 plus 15 minutes, 10:40:10.
            JobModelRaw oJob = every("2026-03-02 08:00:00", 0, 900);
            oJob.tRelative = iRelative;
            oJob.tSkip = 2;
            oJob.dtNext = date("2026-03-02 10:00:00");
            stOut[0] = advance(schedule(oJob, "2026-03-02 10:25:10"), "2026-03-02 10:25:10");

            // Hourly from 08:00 with an exclude range from 12:00 to 14:30, advanced from 11:00;
            // the grid skips 12:00, 13:00 and 14:00 and lands on 15:00, while counting from the
            // range end gives 14:30 plus an hour, 15:30.
            oJob = every("2026-03-02 08:00:00", 0, 3600);
            oJob.tRelative = iRelative;
            oJob.dtNext = date("2026-03-02 11:00:00");
            oJob.oSupSchedContainer = new SupSchedContainer();
            oJob.oSupSchedContainer.addExDateRange(new DateRangeModel(1, 1, date("2026-03-02 12:00:00"),
                    date("2026-03-02 14:30:00"), 1));
            stOut[1] = advance(schedule(oJob, "2026-03-02 11:00:01"), "2026-03-02 11:00:01");
        }
        assertEquals("2026-03-02 10:40:10", stRelative[0]);
        assertEquals("2026-03-02 10:30:00", stGrid[0]);
        assertEquals("2026-03-02 15:30:00", stRelative[1]);
        assertEquals("2026-03-02 15:00:00", stGrid[1]);
    }

    /** A daily times job from stStart: 09:00 Monday to Friday, 17:00 every day. */
    private static JobModelRaw dailyTimes(String stStart) throws Exception
    {
        JobModelRaw oJob = job(BestFitSched.SCHED_TYPE, stStart);
        oJob.oSupSchedContainer = new SupSchedContainer();
        oJob.oSupSchedContainer.addIncludeTime(new DateRangeModel(1, 1, date("2026-01-01 09:00:00"), null, 2));
        oJob.oSupSchedContainer.addIncludeTime(new DateRangeModel(1, 2, date("2026-01-01 17:00:00"), null, 1));
        return oJob;
    }

    @Test
    public void dailyTimesRunAtTheNextIncludeTimeOfAFittingDay() throws Exception
    {
        // Friday 18:00 is past both times, Saturday and Sunday only have the 17:00 time, and
        // Monday brings back 09:00, giving Saturday 17:00, Sunday 17:00, Monday 09:00 and Monday
        // 17:00 in turn.
        WbFacade oFacade = schedule(dailyTimes("2026-03-01 00:00:00"), "2026-03-06 18:00:00"); // a Friday
        assertEquals("2026-03-07 17:00:00", next(oFacade));
        assertEquals("2026-03-08 17:00:00", advance(oFacade, "2026-03-07 17:00:00"));
        assertEquals("2026-03-09 09:00:00", advance(oFacade, "2026-03-08 17:00:00"));
        assertEquals("2026-03-09 17:00:00", advance(oFacade, "2026-03-09 09:00:00"));
        // The start itself is an include time on a Monday, so it is the first run.
        assertEquals("an include time at the start is the first run", "2026-03-09 09:00:00",
                next(schedule(dailyTimes("2026-03-09 09:00:00"), "2026-03-01 00:00:00")));
    }

    @Test
    public void aPatternThatFindsNoRunEndsTheSchedule() throws Exception
    {
        // Zero days and zero seconds give no interval, and a daily-times job has no include time
        // to run at; both stay pending and unscheduled.
        WbFacade oNoInterval = schedule(every("2026-03-02 10:00:00", 0, 0), "2026-03-02 09:00:00");
        WbFacade oNoTimes = schedule(job(BestFitSched.SCHED_TYPE, "2026-03-02 10:00:00"), "2026-03-02 09:00:00");
        assertEquals(JobModelRaw.STATUS_PENDING, oNoInterval.getJobModel().tStatus);
        assertEquals(JobModelRaw.STATUS_PENDING, oNoTimes.getJobModel().tStatus);
        assertFalse(oNoInterval.isScheduled());
        assertFalse(oNoTimes.isScheduled());
    }

    @Test
    public void aScheduleEndsAfterItsRunCountOrAtItsEndDate() throws Exception
    {
        JobModelRaw oCount = every("2026-03-02 10:00:00", 0, 60);
        oCount.lSchedMax = 2;
        JobModelRaw oEndDate = every("2026-03-02 10:00:00", 0, 60);
        // -2 makes dtEndBy count: the runs at 10:00 and 10:01 are made, and the next one, at
        // 10:02, is past the 10:01:30 end.
        oEndDate.lSchedMax = -2;
        oEndDate.dtEndBy = date("2026-03-02 10:01:30");
        JobModelRaw oNoEnd = every("2026-03-02 10:00:00", 0, 60);
        // dtEndBy is set here, but lSchedMax keeps its default, so the date does not end the
        // schedule.
        oNoEnd.dtEndBy = date("2026-03-02 10:01:30");
        WbFacade[] oFacades = new WbFacade[3];
        int i = 0;
        for (JobModelRaw oJob : new JobModelRaw[] { oCount, oEndDate, oNoEnd })
        {
            WbFacade oFacade = schedule(oJob, "2026-03-02 09:59:00");
            // Each job must be due at 10:00 and again at 10:01, so two runs are made in all three
            // cases before the end checks.
            assertTrue(oFacade.isDue(cal("2026-03-02 10:00:00")));
            advance(oFacade, "2026-03-02 10:00:00");
            assertTrue(oFacade.isDue(cal("2026-03-02 10:01:00")));
            advance(oFacade, "2026-03-02 10:01:00");
            oFacades[i++] = oFacade;
        }
        assertFalse("two runs of at most two", oFacades[0].isScheduled());
        assertFalse("the run after the end date is not made", oFacades[1].isScheduled());
        assertTrue("an end date counts only with iSchedMax -2", oFacades[2].isScheduled());

        JobModelRaw oNone = every("2026-03-02 10:00:00", 0, 60);
        oNone.lSchedMax = 0;
        assertFalse("at most no runs", schedule(oNone, "2026-03-02 09:59:00").isScheduled());
    }

    @Test
    public void customDatesRunInTurnWithTheirEffectiveRangeAndThenEnd() throws Exception
    {
        JobModelRaw oJob = new JobModelRaw();
        oJob.lJobId = 1;
        oJob.lPriorEffOffset = -1;
        oJob.lEffOffset = 1;
        // No pattern kind is set; the next run is each time the following date of this list.
        oJob.arCustomDates = new ArrayList();
        for (String st : new String[] { "2026-03-02 10:00:00", "2026-03-05 10:00:00", "2026-03-09 10:00:00" })
            oJob.arCustomDates.add(new CustomDateModel(1, date(st)));
        WbFacade oFacade = schedule(oJob, "2026-03-01 00:00:00");
        assertEquals("2026-03-02 10:00:00", next(oFacade));
        assertEquals("2026-03-05 10:00:00", advance(oFacade, "2026-03-02 10:00:00"));
        // Read after the advance to the second date, so the range covers that date and the one
        // before it.
        TimeKeeper oKeeper = oFacade.getTimeKeeper();
        assertEquals("prior date minus a day", "2026-03-01 10:00:00", text(oKeeper.getStartDateRange()));
        assertEquals("this date plus a day", "2026-03-06 10:00:00", text(oKeeper.getEndDateRange()));
        assertEquals("2026-03-09 10:00:00", advance(oFacade, "2026-03-05 10:00:00"));
        assertTrue(oFacade.isScheduled());
        // Advancing past the third and last date leaves nothing to schedule.
        advance(oFacade, "2026-03-09 10:00:00");
        assertFalse("no date after the last", oFacade.isScheduled());
    }

    @Test
    public void aJobRunsOnlyWhileEveryRuleItNamesAllowsIt() throws Exception
    {
        // A fresh test database; its connection is closed once the finder has loaded, so the
        // checks below use only what load read.
        DbConnection oCon = TestDb.create().getDbConnection();
        Statement oStmt = oCon.getJdbcConnection().createStatement();
        oStmt.executeUpdate("INSERT INTO js_depend (stname, tstate) VALUES ('open', 1)");
        oStmt.executeUpdate("INSERT INTO js_depend (stname, tstate) VALUES ('held', 2)");
        oStmt.executeUpdate("INSERT INTO js_depend (stname, tstate, dtallowfrom, dtallowto) VALUES "
                + "('window', 1, TIMESTAMP '2026-03-02 08:00:00', TIMESTAMP '2026-03-02 18:00:00')");
        oStmt.close();
        DependRuleFinder oFinder = DependRuleFinder.getInstance();
        oFinder.load(oCon);
        oCon.close();

        JobModelRaw oJob = new JobModelRaw();
        // With no rule named on the job, any time is allowed.
        assertTrue("no rule named", oFinder.isJobAllowed(oJob, date("2026-03-02 07:00:00")));
        // stDepend2 stays unset for now, so only the first and third names are checked; the window
        // allows 08:00 to 18:00, and each bound is probed one second outside it.
        oJob.stDepend1 = "open";
        oJob.stDepend3 = "window";
        assertTrue(oFinder.isJobAllowed(oJob, date("2026-03-02 12:00:00")));
        assertFalse("before the window", oFinder.isJobAllowed(oJob, date("2026-03-02 07:59:59")));
        assertFalse("after the window", oFinder.isJobAllowed(oJob, date("2026-03-02 18:00:01")));
        // A named rule that is suspended, or that js_depend does not hold, blocks the job even
        // though the other two rules allow it.
        oJob.stDepend2 = "held";
        assertFalse("a suspended rule", oFinder.isJobAllowed(oJob, date("2026-03-02 12:00:00")));
        oJob.stDepend2 = "nowhere";
        assertFalse("an unknown rule", oFinder.isJobAllowed(oJob, date("2026-03-02 12:00:00")));
    }
}
