/*
 * Runs partition, queue and scheduler operations against one container that is started once in
 * nstart mode and shared by every test. Tests build their own partitions and jobs through
 * createJob. It creates the job over the remote server interface, looks up the new id by name, and
 * stores a single shellscript task for it. Runs are started through JobAccess and watched by
 * polling the exit status and exit reason columns of js_wbstatus. Tests that stop the engine or
 * change the scheduler or queue switches set them back in finally blocks, so later tests find the
 * engine running and both switches on.
 */
package dranovel.jobserver.access;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.melmevio.shellscript.client.ShellScriptInput;

import dranovel.common.db.DbConnection;
import dranovel.jobserver.TestContainer;
import dranovel.jobserver.core.flow.StatusTable;
import dranovel.jobserver.core.flow.WbMgrDetail;
import dranovel.jobserver.core.flow.WbMgrInfo;
import dranovel.jobserver.core.flow.WbState;
import dranovel.jobserver.core.flow.WbStateInfo;
import dranovel.jobserver.core.flow.dba.BlobUtil;
import dranovel.jobserver.core.flow.dba.JobModelRO;
import dranovel.jobserver.core.flow.dba.JobModelRaw;
import dranovel.jobserver.core.flow.dba.TaskModelW;
import dranovel.jobserver.server.EJServerInf;
import dranovel.jobserver.util.SeqKeeper;

/**
 * Partitions, their queues and running jobs, job states in the scheduler and the scheduler and
 * queue switches, as the web UI works them: through DomainProcAccess, QueueAccess, SchedulerAccess,
 * ServerAccess and EJServerInf from a TOOL process, against a container started as the start
 * script does.
 */
public class PartitionQueueTest
{
    /**
     * Container process for the whole class: started in startContainer, killed in endContainer.
     */
    private static Process _oContainer;

    @BeforeClass
    public static void startContainer() throws Exception
    {
        // In nstart mode the container starts the engine itself, so awaitReady is told to expect a
        // running engine.
        _oContainer = TestContainer.launch("-Djs.containerStartupMode=nstart");
        TestContainer.awaitReady(_oContainer, true);
        TestContainer.access();
        // Done once the container is ready and before any test calls server(), which reads its
        // handle from this same proxy singleton.
        RemoteAppResourceProxy.getInstance().flagEJServerInfReset();
    }

    @AfterClass
    public static void endContainer() throws Exception
    {
        TestContainer.kill(_oContainer);
    }

    private static EJServerInf server() throws Exception
    {
        // Fetched from the proxy on every call rather than kept in a field.
        return RemoteAppResourceProxy.getInstance().getEJServerInf();
    }

    /**
     * The id is found by an equality query on the name, so each test passes a name of its own. The
     * job gets exactly one task, task 1, of type shellscript, running stScript.
     */
    private static long createJob(String stName, long lPartition, String stScript) throws Exception
    {
        JobModelRaw oJob = new JobModelRaw();
        oJob.stName = stName;
        oJob.lJobGroup = 1;
        oJob.lResourceGrp = lPartition;
        assertTrue(server().createJob(oJob));
        long lJobId = TestContainer.queryLong("SELECT idjob FROM js_job WHERE stname=?", stName);
        ShellScriptInput oInput = new ShellScriptInput();
        oInput.setScriptBody(stScript);
        // A non-zero exit fails the run; the alert tests rely on this with an explicit exit code.
        oInput.setFailureOnNonZeroExit(true);
        TaskModelW oTask = new TaskModelW(lJobId, 1);
        oTask.setType("shellscript");
        oTask.setName("shellscript");
        oTask.setIOSave(4);
        oTask.setInputBean(oInput, Calendar.getInstance());
        new TaskBeanAccess().updateTaskBeanTX(oTask);
        return lJobId;
    }

    private static long run(long lJobId) throws Exception
    {
        // Starts one run as user admin, with every other option left at null or -1, and returns
        // the new run id that the status helpers key on.
        return new JobAccess().runJobTX(lJobId, null, null, "admin", null, -1, null, null);
    }

    private static long status(long lRunId) throws Exception
    {
        return TestContainer.queryLong("SELECT iexitstatus FROM js_wbstatus WHERE idrun=?", lRunId);
    }

    /** Waits until the run has this exit status, and fails when it does not get there. */
    private static void awaitStatus(long lRunId, int iStatus) throws Exception
    {
        // Polls every 200 ms for up to 30 s. The closing assert reports the last status read, so a
        // run that never reaches iStatus fails showing its actual value.
        long lEnd = System.currentTimeMillis() + 30000;
        while (status(lRunId) != iStatus && System.currentTimeMillis() < lEnd)
            Thread.sleep(200);
        assertEquals("exit status of run " + lRunId, iStatus, status(lRunId));
    }

    private static long reason(long lRunId) throws Exception
    {
        return TestContainer.queryLong("SELECT iexitreason FROM js_wbstatus WHERE idrun=?", lRunId);
    }

    /**
     * Any element that is not a WbState is cast to WbStateInfo, so the list must hold only these
     * two types.
     */
    private static List<Long> runIds(List<?> oRuns)
    {
        List<Long> oIds = new ArrayList<Long>();
        for (Object o : oRuns)
            oIds.add(o instanceof WbState ? ((WbState) o).getRunId() : ((WbStateInfo) o).getRunId());
        return oIds;
    }

    /**
     * Reads the engine's live partition list and returns null when no partition has this id.
     * Callers dereference the result at once.
     */
    private static WbMgrInfo partitionInfo(long lId) throws Exception
    {
        for (WbMgrInfo oInfo : new DomainProcAccess().getDpInfoListRO())
            if (oInfo.getGrpId() == lId)
                return oInfo;
        return null;
    }

    /**
     * Same 30 s poll as awaitStatus, but on the container's ping value. The tests expect 1 after a
     * start and 2 after a shutdown.
     */
    private static void awaitEngine(int iPing) throws Exception
    {
        long lEnd = System.currentTimeMillis() + 30000;
        while (TestContainer.ping() != iPing && System.currentTimeMillis() < lEnd)
            Thread.sleep(200);
        assertEquals(iPing, TestContainer.ping());
    }

    @Test
    public void sizedPartitionRunsTwoQueuesOneAndIsFrozenAndThawed() throws Exception
    {
        DomainProcAccess oDp = new DomainProcAccess();
        long lPart = oDp.createTX("two-slots", 4, false);
        // Both size arguments are set to 2, and both the engine's pool size and the stored maximum
        // must follow.
        oDp.updateSizeTX(lPart, 2, 2);
        assertEquals(2, server().getMaxPoolSize(lPart));
        assertEquals(2, partitionInfo(lPart).getMaxPossibleSize());
        // sleep 60 keeps each run busy long enough for all three runs to be in flight together.
        long lJob = createJob("slow", lPart, "sleep 60");

        long lRun1 = run(lJob);
        long lRun2 = run(lJob);
        // With two slots, the third run cannot start and must stay queued while the first two
        // process.
        long lRun3 = run(lJob);
        awaitStatus(lRun1, StatusTable.PROCESSING);
        awaitStatus(lRun2, StatusTable.PROCESSING);
        assertEquals(StatusTable.QUEUED, status(lRun3));
        QueueAccess oQueue = new QueueAccess();
        // The read with partition -1 must return exactly lRun3, so no other test may leave runs
        // queued in the shared container.
        assertEquals(List.of(lRun3), runIds(oQueue.getQueuedJobsRO(-1, DomainProcAccess.SERVER_READ)));

        // A return of 0 means the edit was accepted. The new priority 3 must then show in both the
        // engine's queue (SERVER_READ) and the stored copy (DB_READ).
        assertEquals(0, server().editQueuedJobPriority(lPart, lRun3, 3));
        assertEquals(3, oQueue.getQueuedJobsRO(lPart, DomainProcAccess.SERVER_READ).get(0).getPriority());
        assertEquals(3, oQueue.getQueuedJobsRO(lPart, DomainProcAccess.DB_READ).get(0).getPriority());
        // Deleting the queued run ends it as terminated with the queue-deletion reason, and it
        // leaves the partition's queue empty.
        oQueue.deleteQueuedJobTX(lRun3, lPart);
        assertEquals(StatusTable.TERMINATED, status(lRun3));
        assertEquals(StatusTable.REASON_DELETED_QUEUE, reason(lRun3));
        assertTrue(oQueue.getQueuedJobsRO(lPart, DomainProcAccess.SERVER_READ).isEmpty());

        List<WbStateInfo> oRunning = oDp.getLocalRunningJobListRO(lPart);
        // The running list has no fixed order, so the ids are sorted before comparing.
        assertEquals(List.of(lRun1, lRun2), runIds(oRunning).stream().sorted().toList());
        // Kills take effect asynchronously, hence the wait for TERMINATED before checking the
        // reason and the remaining list.
        oDp.killRunningJob(lPart, lRun1, "admin");
        awaitStatus(lRun1, StatusTable.TERMINATED);
        assertEquals(StatusTable.REASON_KILL_JOB, reason(lRun1));
        assertEquals(List.of(lRun2), runIds(oDp.getLocalRunningJobListRO(lPart)));
        oDp.killRunningJob(lPart, lRun2, "admin");
        awaitStatus(lRun2, StatusTable.TERMINATED);

        // State 2 freezes the partition and state 1 thaws it, as the isFrozen check and the later
        // start of lRun4 show.
        oDp.updateStateTX(lPart, 2);
        assertTrue(partitionInfo(lPart).isFrozen());
        long lRun4 = run(lJob);
        // A fixed wait gives the engine time to start lRun4 if it ignored the freeze.
        Thread.sleep(1500);
        assertEquals("a frozen partition starts nothing", StatusTable.QUEUED, status(lRun4));
        oDp.updateStateTX(lPart, 1);
        awaitStatus(lRun4, StatusTable.PROCESSING);
        // Killing lRun4 leaves the partition with nothing running at the end of the test.
        oDp.killRunningJob(lPart, lRun4, "admin");
        awaitStatus(lRun4, StatusTable.TERMINATED);
    }

    @Test
    public void partitionIsDeletedOnlyWhileTheEngineIdlesAndNoJobIsOnIt() throws Exception
    {
        DomainProcAccess oDp = new DomainProcAccess();
        ServerAccess oAccess = TestContainer.access();
        // Saving the zone already in use tests only whether the engine state allows the save,
        // without changing any zone.
        String stZone = TimeZone.getDefault().getID();
        long lPart = oDp.createTX("short-lived", 1, false);
        // The job is put on the partition first, so deleteTX can be shown to refuse for two
        // different reasons before it succeeds.
        long lJob = createJob("on-short-lived", lPart, "true");
        assertEquals("engine running", -2, oDp.deleteTX(lPart));
        assertFalse("time zone kept while the engine runs", oAccess.saveNewTimeZone(stZone));

        // From here the engine is idle. The finally block restarts it and waits for ping 1, so
        // later tests in the shared container find it running.
        oAccess.shutdownGracefully();
        awaitEngine(2);
        try
        {
            assertEquals("job changes need a running engine", -1, server().pauseJob(lJob));
            try
            {
                // With the engine idle, reading the queue switch throws ServerStateException and a
                // SERVER_READ of the queue throws ServerTxException. A DB_READ still answers from
                // the database.
                new QueueAccess().isMasterQueueEnabled();
                fail("queue state read from an idle engine");
            }
            catch (ServerStateException e)
            {
            }
            try
            {
                new QueueAccess().getQueuedJobsRO(lPart, DomainProcAccess.SERVER_READ);
                fail("queue read from an idle engine");
            }
            catch (ServerTxException e)
            {
            }
            assertTrue(new QueueAccess().getQueuedJobsRO(lPart, DomainProcAccess.DB_READ).isEmpty());
            // Size changes made while the engine is idle go to the stored partition row, which is
            // read back with DB_READ.
            oDp.updateSizeTX(lPart, 3, 3);
            assertEquals("stored while the engine idles", 3, oDp.getDpInfoRO(lPart, DomainProcAccess.DB_READ).getMaxPossibleSize());
            assertTrue(oAccess.saveNewTimeZone(stZone));

            assertEquals("a job is on it", -1, oDp.deleteTX(lPart));
            // Removing the job row directly in the database takes the last job off the partition,
            // so the next delete succeeds.
            TestContainer.update("DELETE FROM js_job WHERE idjob=?", lJob);
            assertEquals(2, oDp.deleteTX(lPart));
            assertNull(oDp.getDpInfoRO(lPart, DomainProcAccess.DB_READ));
        }
        finally
        {
            oAccess.start(ServerAccess.NORMAL);
            awaitEngine(1);
        }
    }

    @Test
    public void schedulerControlsReachTheStateTheyName() throws Exception
    {
        ServerAccess oAccess = TestContainer.access();
        QueueAccess oQueue = new QueueAccess();
        SchedulerAccess oSched = new SchedulerAccess();
        try
        {
            // Each step first puts the switches into a known state through the server interface,
            // then applies one ServerAccess control and checks both switches.
            server().setMasterQueueState(false);
            assertEquals("scheduler on, queue locked", 8, server().getServerMode());
            // After disableSched the scheduler is off, and the master queue reads enabled again
            // even though it was locked just before.
            oAccess.disableSched();
            assertFalse(oSched.isSuperSchedulerEnabled());
            assertTrue(oQueue.isMasterQueueEnabled());

            server().setSuperSchedulerState(true);
            server().setMasterQueueState(false);
            oAccess.disableAll();
            assertFalse(oSched.isSuperSchedulerEnabled());
            assertFalse(oQueue.isMasterQueueEnabled());

            server().setSuperSchedulerState(true);
            oAccess.enableAll();
            assertTrue(oSched.isSuperSchedulerEnabled());
            assertTrue(oQueue.isMasterQueueEnabled());
            // The server mode reads 2 with both switches on; the starter test reads the same value
            // after a normal start.
            assertEquals(2, server().getServerMode());

            // The default scheduler thread size must reach both partition 1 in the running engine
            // and the js_systemprops row.
            oSched.setDefaultSchedulerThreadSize(3);
            assertEquals(3, partitionInfo(1).getSchedulerSize());
            assertEquals(3, TestContainer.queryLong("SELECT iSchedDefaultThreadSize FROM js_systemprops"));
        }
        finally
        {
            // Sets the thread size back to 2 and turns both switches on for the tests that follow.
            oSched.setDefaultSchedulerThreadSize(2);
            server().setSuperSchedulerState(true);
            server().setMasterQueueState(true);
        }
    }

    @Test
    public void jobStatesChangeInTheSchedulerAndTheJobsRow() throws Exception
    {
        // The job is created on partition 1 but never run; only its state changes.
        long lJob = createJob("states", 1, "true");
        EJServerInf oServer = server();
        SchedulerAccess oSched = new SchedulerAccess();
        assertEquals(0, oServer.pauseJob(lJob));
        assertEquals(JobModelRaw.STATUS_PAUSED, oServer.getSchedJobModel(lJob).getStatus());
        // Each change is checked in the engine's scheduled model, in the jobs row read with
        // DB_READ, or in both.
        assertEquals(JobModelRaw.STATUS_PAUSED, oSched.getJobModelRO(lJob, DomainProcAccess.DB_READ).getStatus());
        assertEquals(0, oServer.activateJobFromPaused(lJob));
        assertEquals(JobModelRaw.STATUS_ACTIVE, oServer.getSchedJobModel(lJob).getStatus());
        // Stopping the active job leaves its row pending.
        assertEquals(0, oServer.stopJob(lJob));
        assertEquals(JobModelRaw.STATUS_PENDING, oSched.getJobModelRO(lJob, DomainProcAccess.DB_READ).getStatus());

        // While the job is retired, pre-commit updates and task reloads return -2. After
        // unretireJob both return 0 again.
        assertEquals(0, oServer.stopAndRetireJob(lJob));
        assertEquals("a retired job is not held", -2, oServer.updateJobPreCommit(lJob));
        assertEquals(-2, oServer.reloadAllTasks(lJob));
        assertEquals(0, oServer.unretireJob(lJob));
        assertEquals(0, oServer.updateJobPreCommit(lJob));
        assertEquals(0, oServer.reloadAllTasks(lJob));

        // Once deleted, a second deleteJob returns -2, since neither the engine nor the table has
        // the job. The id -5 belongs to no job.
        assertEquals(0, oServer.deleteJob(lJob));
        assertEquals("a deleted job is not held", -2, oServer.updateJobPreCommit(lJob));
        assertEquals("neither held nor its row gone", -2, oServer.deleteJob(lJob));
        assertEquals("no such job", -2, oServer.activateJobFromPaused(-5));
    }

    @Test
    public void jobsAndRunsAreFoundOnlyByUsersWithRightsToThem() throws Exception
    {
        // The name mixes a space and an underscore. Matching ignores case and * stands for the
        // rest of the name, so FOUND_by* finds this job while f_und* finds nothing.
        long lJob = createJob("found_by search", 1, "true");
        long lRun = run(lJob);
        // User nogroups may see all partitions but no job groups, so it must find neither the job
        // nor its run.
        TestContainer.update("INSERT INTO js_juser (stUserName, bAllPartition, bAllJobGroup) VALUES ('nogroups', 1, 0)");
        SchedulerAccess oSched = new SchedulerAccess();
        List<JobModelRO> oFound = oSched.searchJobModelListRO("FOUND_by*", "admin", -1, -1, 10);
        assertEquals(1, oFound.size());
        assertEquals(lJob, oFound.get(0).getJobId());
        // A numeric pattern finds the job by its id, here with the two -1 arguments set to 1.
        assertEquals(lJob, oSched.searchJobModelListRO(String.valueOf(lJob), "admin", 1, 1, 10).get(0).getJobId());
        assertTrue("_ is no wildcard", oSched.searchJobModelListRO("f_und*", "admin", -1, -1, 10).isEmpty());
        assertTrue(oSched.searchJobModelListRO("found*", "nogroups", -1, -1, 10).isEmpty());
        assertEquals(lRun, oSched.searchRunIdForJobModelListRO(lRun, "admin", -1, -1).get(0).lIdRun);
        assertTrue(oSched.searchRunIdForJobModelListRO(lRun, "nogroups", -1, -1).isEmpty());
    }

    @Test
    public void killedRunIsRetriedThroughTheQueueOnce() throws Exception
    {
        // The marker file lets the script act differently on its second run. The first run creates
        // the file and sleeps; the retry finds it and ends at once.
        File oMark = new File(TestContainer.home(), "retry-mark");
        long lJob = createJob("retried-by-hand", 1, "if [ -f " + oMark + " ]; then echo again; else touch " + oMark + "; sleep 60; fi");
        long lRun = run(lJob);
        awaitStatus(lRun, StatusTable.PROCESSING);
        // The first run is killed while sleeping, so the marker already exists when the retry
        // starts.
        new DomainProcAccess().killRunningJob(1, lRun, "admin");
        awaitStatus(lRun, StatusTable.TERMINATED);

        // The saved state of the terminated run is read back and turned into a retry under a fresh
        // run id taken from the sequence keeper.
        WbState oState = BlobUtil.readJobRunWbState(lRun);
        DbConnection oCon = RemoteAppResourceProxy.getInstance().getDbConnection();
        long lRetry = SeqKeeper.getNextSeq(oCon, 3);
        oCon.close();
        assertTrue(oState.updateJobForRetry(new Date(), lRetry));
        // The retry runs under lRetry, and its completion shows the script took its second branch.
        assertTrue(server().retryJob(oState, lRun));
        awaitStatus(lRetry, StatusTable.COMPLETED);
        assertNull("the retried run's state is dropped", BlobUtil.readJobRunWbState(lRun));
        // The same state object is reused with only its partition changed, to -7.
        oState.setResourceGroup(-7);
        assertFalse("a run for a partition without a queue is refused", server().retryJob(oState, lRun));
    }

    @Test
    public void partitionAttributesAndClusterTypeAreStoredAndReachTheRunningPartition() throws Exception
    {
        DomainProcAccess oDp = new DomainProcAccess();
        long lPart = oDp.createTX("attributes", 1, false);
        WbMgrDetail oDetail = new WbMgrDetail("attributes", lPart, 1, 2, true, false, false, "ops@example.com", 1, 512,
                "-Xss1m", false, 1, 2);
        // The stored value is read back through getExtJvmMaxMem and must be 256, not the 512
        // passed to the constructor.
        oDetail.setMesosMemSize(256);
        oDp.updateAttributesTX(lPart, oDetail);
        WbMgrDetail oStored = oDp.getDpDetailRO(lPart);
        assertEquals("ops@example.com", oStored.getAlertAddresses());
        assertEquals(256, oStored.getExtJvmMaxMem());
        assertEquals("-Xss1m", oStored.getOtherJvmOptions());

        // Switching to AGENT must show both in the engine's partition list and in the stored row;
        // switching back to LOCAL must clear it in the engine.
        oDp.updateClusterTypeTX(lPart, DomainProcAccess.ClusterType.AGENT, 128);
        assertTrue(partitionInfo(lPart).isUseRemoteAgents());
        assertTrue(oDp.getDpInfoRO(lPart, DomainProcAccess.DB_READ).isUseRemoteAgents());
        oDp.updateClusterTypeTX(lPart, DomainProcAccess.ClusterType.LOCAL, 128);
        assertFalse(partitionInfo(lPart).isUseRemoteAgents());
    }

    @Test
    public void databaseMutexHoldsASecondLockUntilTheFirstIsReleased() throws Exception
    {
        final ServerAccess oAccess = TestContainer.access();
        // Two separate connections, so the second lock request comes from a different connection
        // than the one holding the mutex.
        DbConnection oFirst = RemoteAppResourceProxy.getInstance().getDbConnection();
        final DbConnection oSecond = RemoteAppResourceProxy.getInstance().getDbConnection();
        try
        {
            oAccess.setDatabaseLock(oFirst, ServerAccess.DB_LOCK_JS_MUTEX);
            // The second request blocks, so it runs on its own thread. A ServerTxException there
            // is rethrown unchecked, because run cannot throw checked exceptions.
            Thread oWaiter = new Thread()
            {
                public void run()
                {
                    try
                    {
                        oAccess.setDatabaseLock(oSecond, ServerAccess.DB_LOCK_JS_MUTEX);
                    }
                    catch (ServerTxException e)
                    {
                        throw new RuntimeException(e);
                    }
                }
            };
            oWaiter.start();
            // If the thread is still alive after 1 s, the second request is waiting on the first
            // lock.
            oWaiter.join(1000);
            assertTrue("the second lock waits", oWaiter.isAlive());
            oAccess.releaseDatabaseLock(oFirst);
            // Allows up to 10 s for the waiting thread to take the lock after the release.
            oWaiter.join(10000);
            assertFalse("the second lock is taken once the first is released", oWaiter.isAlive());
            oAccess.releaseDatabaseLock(oSecond);
        }
        finally
        {
            // Both connections are closed even when an assert fails in between.
            oFirst.close();
            oSecond.close();
        }
    }
}
