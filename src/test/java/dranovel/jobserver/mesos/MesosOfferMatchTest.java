/*
 * Checks the Mesos offer logic without a running master. A helper builds protobuf offers, and
 * another calls MesosOfferProcThread's private matches method through reflection. The tests cover
 * which cpu and memory requests fit an offer, two offers queued before anyone reads them coming
 * back together, and a reregistration callback leaving the scheduler connected.
 */
package dranovel.jobserver.mesos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;

import org.apache.mesos.Protos;
import org.junit.Test;

/**
 * The offer side of the framework without a master: which requests an offer satisfies, the
 * hand-over of offers to the matching thread, and the connection state across a master failover.
 */
public class MesosOfferMatchTest
{
    /**
     * Builds an offer with fixed framework, agent and host fields and adds only the resources
     * asked for.
     */
    private static Protos.Offer offer(String stId, double dCpu, double dMem)
    {
        Protos.Offer.Builder oB = Protos.Offer.newBuilder().setId(Protos.OfferID.newBuilder().setValue(stId))
            .setFrameworkId(Protos.FrameworkID.newBuilder().setValue("f")).setSlaveId(Protos.SlaveID.newBuilder().setValue("s"))
            .setHostname("localhost");
        // Zero still adds a cpus resource of value zero; only a negative argument leaves the
        // resource out.
        if (dCpu >= 0)
            oB.addResources(Protos.Resource.newBuilder().setName("cpus").setType(Protos.Value.Type.SCALAR)
                .setScalar(Protos.Value.Scalar.newBuilder().setValue(dCpu)));
        if (dMem >= 0)
            oB.addResources(Protos.Resource.newBuilder().setName("mem").setType(Protos.Value.Type.SCALAR)
                .setScalar(Protos.Value.Scalar.newBuilder().setValue(dMem)));
        return oB.build();
    }

    private static boolean matches(Protos.Offer oOffer, double dCpu, double dMem) throws Exception
    {
        // matches is not public, so it is looked up by its exact parameter types; if its signature
        // changes, getDeclaredMethod throws NoSuchMethodException and every match assertion fails.
        Method oM = MesosOfferProcThread.class.getDeclaredMethod("matches", Protos.Offer.class, JobResourceRequest.class);
        oM.setAccessible(true);
        // The request carries only the cpu and memory amounts; every other constructor argument is
        // null.
        JobResourceRequest oReq = new JobResourceRequest(null, new RawResourceRequest(null, dCpu, dMem, null));
        // invoke returns the boolean boxed, hence the cast; the thread object only serves as
        // receiver and is never started.
        return (Boolean) oM.invoke(new MesosOfferProcThread(null, new MesosOfferHolder()), oOffer, oReq);
    }

    @Test
    public void requestMatchesOnlyWhenCpuAndMemoryBothFit() throws Exception
    {
        Protos.Offer oOffer = offer("o1", 2, 1024);
        assertTrue(matches(oOffer, 1, 140));
        // Equality counts as fitting: a 2 cpu, 1024 memory request against a 2/1024 offer matches.
        assertTrue("the whole offer", matches(oOffer, 2, 1024));
        assertFalse("too many cpus", matches(oOffer, 4, 140));
        assertFalse("too much memory", matches(oOffer, 1, 4096));
        // A memory argument of -1 leaves mem out, so the offer has cpus only and a 1/140 request
        // is refused.
        assertFalse("offer without memory", matches(offer("o2", 2, -1), 1, 140));
    }

    /**
     * The timeout fails the test instead of hanging if getMoreOffers waits for offers that never
     * come.
     */
    @Test(timeout = 10000)
    public void offersArrivingWhileTheMatcherIsBusyAreAllHandedOver()
    {
        MesosOfferHolder oHolder = new MesosOfferHolder();
        // Nothing reads the holder between the two triggers, so both lists accumulate; the
        // assertion expects them merged in arrival order, o1 then o2, and compares freshly built
        // but equal protobuf messages by value.
        oHolder.triggerProcessResourceOffers(Collections.singletonList(offer("o1", 1, 512)));
        oHolder.triggerProcessResourceOffers(Collections.singletonList(offer("o2", 1, 512)));
        assertEquals(Arrays.asList(offer("o1", 1, 512), offer("o2", 1, 512)), oHolder.getMoreOffers());
    }

    @Test
    public void reregisteringAfterFailoverConnectsAgain()
    {
        PartitionScheduler oScheduler = new PartitionScheduler();
        // The driver argument is null, so only the state change after reregistration is exercised.
        oScheduler.reregistered(null, Protos.MasterInfo.newBuilder().setId("m").setIp(0x0100007F).setPort(5050).build());
        assertTrue(oScheduler.isConnected());
    }
}
