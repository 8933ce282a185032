/*
 * Runs Mesos jobs against one container shared by the whole class and configured for Mesos before
 * its engine starts. Helpers create a job with cpu and memory demands, start a run and poll
 * js_wbstatus for its exit status until a deadline. The tests cover success, a non-zero exit, a
 * request too large for any offer and a kill of a running task. The partition id is static state
 * every helper uses, and after-class cleanup resets the database rows so later classes start
 * without Mesos.
 */
package dranovel.jobserver.mesos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.apache.mesos.Protos;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import dranovel.jobserver.TestContainer;
import dranovel.jobserver.access.DomainProcAccess;
import dranovel.jobserver.access.JobAccess;
import dranovel.jobserver.access.QueueAccess;
import dranovel.jobserver.access.RemoteAppResourceProxy;
import dranovel.jobserver.access.ServerAccess;
import dranovel.jobserver.core.flow.MesosServerInfo;
import dranovel.jobserver.core.flow.StatusTable;
import dranovel.jobserver.core.flow.WbMgrDetail;
import dranovel.jobserver.core.flow.dba.JobModelRaw;

/**
 * Mesos jobs in a container connected to the stand-in master (MesosSchedulerDriver in stubs/),
 * set up as an administrator does: master URL and accept-offers through ServerAccess, a partition
 * made a Mesos partition while the engine idles, then connect and start.
 */
public class MesosRunTest
{
    /**
     * Kept so endContainer kills the same process.
     */
    private static Process _oContainer;
    /**
     * Id of the partition made in startContainer; every job is placed in it and cleanup resets its
     * row.
     */
    private static long _lPart;

    @BeforeClass
    public static void startContainer() throws Exception
    {
        _oContainer = TestContainer.launch("-DMESOS_NATIVE_JAVA_LIBRARY=stand-in");
        TestContainer.awaitReady(_oContainer, false);
        ServerAccess oAccess = TestContainer.access();
        RemoteAppResourceProxy.getInstance().flagEJServerInfReset();
        oAccess.setMesosMasterConfig("localhost:5050", null, null);
        oAccess.setMesosAcceptDeclineStatus(true);
        DomainProcAccess oDp = new DomainProcAccess();
        _lPart = oDp.createTX("mesos", 4, false);
        oDp.updateClusterTypeTX(_lPart, DomainProcAccess.ClusterType.MESOS, -1);
        WbMgrDetail oDetail = new WbMgrDetail(_lPart);
        oDetail.setMesosCpuSize(20);
        oDp.updateAttributesTX(_lPart, oDetail);
        // mesosConnect comes after the master URL and accept-offers flag are saved and before
        // start, matching the administrator's order.
        oAccess.mesosConnect();
        oAccess.start(ServerAccess.NORMAL);
        TestContainer.awaitReady(_oContainer, true);
    }

    @AfterClass
    public static void endContainer() throws Exception
    {
        TestContainer.kill(_oContainer);
        // the other test classes' containers run without Mesos
        TestContainer.update("UPDATE js_systemprops SET stMesosMasterURL=NULL, bAcceptOffers=0");
        TestContainer.update("UPDATE js_res_grp SET bUseRemoteAgents=2 WHERE id=?", _lPart);
    }

    /**
     * The cpu and memory values go unchanged into iMesosCpu and iMesosMem.
     */
    private static long createJob(String stName, int iCpuTenths, int iMem, String stCmd) throws Exception
    {
        JobModelRaw oJob = new JobModelRaw();
        oJob.stName = stName;
        oJob.lJobGroup = 1;
        oJob.lResourceGrp = _lPart;
        oJob.iMesosCpu = iCpuTenths;
        oJob.iMesosMem = iMem;
        oJob.stCmdScript = stCmd;
        assertTrue(RemoteAppResourceProxy.getInstance().getEJServerInf().createJob(oJob));
        // The new id is read back by name, which is why every test uses a distinct job name.
        return TestContainer.queryLong("SELECT idjob FROM js_job WHERE stname=?", stName);
    }

    private static long run(long lJobId) throws Exception
    {
        // Starts a run as admin with every optional argument null or -1 and returns the run id the
        // other helpers poll.
        return new JobAccess().runJobTX(lJobId, null, null, "admin", null, -1, null, null);
    }

    private static long status(long lRunId) throws Exception
    {
        // Reads the run's iexitstatus, the column the StatusTable constants are compared with.
        return TestContainer.queryLong("SELECT iexitstatus FROM js_wbstatus WHERE idrun=?", lRunId);
    }

    /** Waits (offers withheld after a launch or decline come back after 15 s) for the run to reach the status. */
    private static void await(long lRunId, long lStatus) throws Exception
    {
        // With 90 s and a 250 ms sleep, the loop makes roughly 360 checks, enough for several 15 s
        // offer returns.
        long lEnd = System.currentTimeMillis() + 90000;
        while (System.currentTimeMillis() < lEnd && status(lRunId) != lStatus)
            Thread.sleep(250);
        // The check is repeated after the loop, so a timeout fails with the run id and the last
        // status seen.
        assertEquals("run " + lRunId, lStatus, status(lRunId));
    }

    private static MesosServerInfo info() throws Exception
    {
        // Each call asks the container again, so polling loops see current statistics.
        return TestContainer.access().getMesosServerInfo();
    }

    /** Three runs that all fit the machine's one offer: each gets an offer of its own and succeeds. */
    @Test
    public void jobsRunThroughOffersAndSucceed() throws Exception
    {
        long lJob = createJob("mesos-ok", 10, 128, "echo done");
        // All three runs are started before waiting on any, so they compete for offers at the same
        // time.
        long[] arRuns = { run(lJob), run(lJob), run(lJob) };
        for (long lRun : arRuns)
            await(lRun, StatusTable.COMPLETED);
        // After the runs, the scheduler must still report CONNECTED.
        assertEquals(MesosServerInfo.MesosServerStatus.CONNECTED, info().getMesosServerStatus());
    }

    @Test
    public void commandExitingNonZeroFailsTheRun() throws Exception
    {
        long lRun = run(createJob("mesos-exit-3", 10, 128, "exit 3"));
        // Exit code 3 must turn the run into FAILURE, not COMPLETED.
        await(lRun, StatusTable.FAILURE);
    }

    /** A request larger than the machine stays queued and is listed as pending beside the latest offer. */
    @Test
    public void requestLargerThanTheOfferWaits() throws Exception
    {
        // A memory demand of 50000000 exceeds the machine's offer, so the run can never match.
        long lRun = run(createJob("mesos-too-big", 10, 50000000, "true"));
        // The loop waits for an offer dated after the request, so the stats below reflect a
        // matching round that already knew about this run.
        long lAsked = System.currentTimeMillis();
        long lEnd = lAsked + 60000;
        while (System.currentTimeMillis() < lEnd && (info().getMesosOffersStats().getOfferDate() == null
            || info().getMesosOffersStats().getOfferDate().getTime() < lAsked))
            Thread.sleep(250);
        // One snapshot is taken so the offer, matched-job and pending checks all read the same
        // state.
        MesosServerInfo oInfo = info();
        assertEquals(StatusTable.QUEUED, status(lRun));
        List<Protos.Offer> oOffers = oInfo.getMesosOffersStats().getOffersProtocolBuffers();
        assertEquals(1, oOffers.size());
        assertEquals(0, oInfo.getMesosOffersStats().getNumMatchedJobs());
        // Pending requests are keyed by partition id; the first request listed must be this run.
        assertEquals(lRun, oInfo.getMesosPendingRequestsStats().getRequestedQueueMap().get(_lPart)
            .getRequestList().get(0).getJobRunID());
        // The queued run is deleted so it does not stay pending in the container the other tests
        // share.
        new QueueAccess().deleteQueuedJobTX(lRun, _lPart);
    }

    @Test
    public void runningTaskIsKilledFromTheServer() throws Exception
    {
        long lRun = run(createJob("mesos-sleep", 10, 128, "sleep 300"));
        // Waits for PROCESSING so the kill reaches a live task.
        await(lRun, StatusTable.PROCESSING);
        // The last argument is the run id as text; the call must report success.
        assertTrue(RemoteAppResourceProxy.getInstance().getEJServerInf()
            .killMesosRunningJob(_lPart, lRun, "test", String.valueOf(lRun)));
        // A killed task ends as TERMINATED, not FAILURE.
        await(lRun, StatusTable.TERMINATED);
    }
}
