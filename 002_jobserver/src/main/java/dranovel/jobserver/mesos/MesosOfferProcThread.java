/*
 * Runs a consumer loop that blocks on MesosOfferHolder for each batch of offers. When
 * JSMesosFrameworkManager is not ready and accepting, it declines the whole batch for a day.
 * Otherwise it matches each offer against the active resource requests, which are grouped by queue
 * priority. A matched offer is handed on as a RawResourceOffered and its request is removed from
 * that queue's list, while an unmatched offer is declined with a short refuse filter. shutdown
 * sets the loop flag and then shuts down the holder, which wakes the blocked getMoreOffers so the
 * loop can return.
 */
package dranovel.jobserver.mesos;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.mesos.Protos;
import org.apache.mesos.SchedulerDriver;

import dranovel.jobserver.core.flow.WbManager;
import dranovel.jobserver.core.flow.WbMaster;

/**
 * Takes offers from the holder and matches them against the pending resource requests.
 * Offers received while the framework is not ready to process offers
 *  or not accepting them are declined.
 */
class MesosOfferProcThread extends Thread {
    
    /**
     * Refuse filter, in seconds, for an offer that no request matched, so Mesos can offer those
     * resources again soon.
     */
    private static final int OFFER_REFUSE_AFTER_NO_MATCH_WAIT_TIME = 15;
    /**
     * 86400 seconds, one day; used when the framework is not ready or not accepting, so the
     * declined resources stay away for that long.
     */
    private static final int DECLINE_ALL_OFFERS_WAIT_TIME = 60*60*24;
    
    /**
     * Set by shutdown from another thread, and checked both before and right after the blocking
     * wait for offers.
     */
    private boolean _bShutdown = false;
    private MesosOfferHolder _oMesosOfferHolder = null;
    private SchedulerDriver _oSchedulerDriver = null;


    private MesosOfferProcThread()  {
    }
    
    /**
     * The driver is used only to decline offers; the holder supplies the offer batches this thread
     * consumes.
     */
    public MesosOfferProcThread(SchedulerDriver oSchedulerDriver, MesosOfferHolder oMesosOfferHolder)  {
        _oMesosOfferHolder = oMesosOfferHolder;
        _oSchedulerDriver = oSchedulerDriver;
    }
    

    
    @Override
    public void run()  {
        processResourceOffers();
    }

    
    private void processResourceOffers()  {
        // After shutdown the holder returns null, so the flag is checked again right after the
        // wait instead of processing that result.
        while (!_bShutdown)  {
            List<Protos.Offer> oOfferList = _oMesosOfferHolder.getMoreOffers();
            if (_bShutdown)  { 
                return;
            }
            // An empty batch is skipped with nothing declined and no last-offer update.
            if (oOfferList == null || oOfferList.size() == 0)  {
                continue;
            }
            
            // The whole batch is declined with the day-long filter and matching is skipped for it.
            if (!JSMesosFrameworkManager.getInstance().isReadyToProcessOffersAndAccepting())  {
                declineAllOffers(oOfferList);
                if (JSMesosFrameworkManager.getInstance().isAcceptingOffers()) {
                    JSMesosFrameworkManager.getInstance().setAcceptingOffers(true);
                }
                continue;
            }
            
            int numOffersMatched = 0;
            // Maps each queue priority to that queue's pending requests; each request list is
            // indexed by the row number i below.
            Map<Long, QueueResourceReq> oQueueResourceReqMap = JSMesosFrameworkManager.getInstance().getAllActiveResourceRequestsFromQueuePartition();
            // The keys are copied into a separate list, so shuffling reorders only this copy and
            // not the map.
            List<Long> oQueuePriorityList = new LinkedList<>(oQueueResourceReqMap.keySet());
            QueueResourceReq oQueueResReq = null;

            // The longest request list sets how many rows the matching runs; for example, queues
            // with 3 and 1 requests give 3 rows.
            int maxNumberRequests = 0;
            for (QueueResourceReq oQueueReqInstance : oQueueResourceReqMap.values())  {
                if (maxNumberRequests < oQueueReqInstance.size()) {
                    maxNumberRequests = oQueueReqInstance.size();
                }
            }

            int sizeOfQueuePriorityList = oQueuePriorityList.size();
            List<JobResourceRequest> oRequestList = null;
            Long queuePriority = null;
            JobResourceRequest oJobResReq = null;
            Protos.Offer oOfferCurrent = null;
            boolean bMatchMade = false;
            // Holds the queues dropped for the current offer, either because they ran out of
            // requests at this row or because a queued request in a type 2 queue did not fit.
            Set<Long> nmRemoveStuckQueuePriorities = new HashSet<>();
            WbManager oWbManager = null;

            int offerListSize = oOfferList.size();
            for (int offerNum = 0; offerNum < offerListSize; ++offerNum)  {
                oOfferCurrent = oOfferList.get(offerNum);
                bMatchMade = false;
                // Reshuffled for each offer so that no queue priority is always tried first.
                Collections.shuffle(oQueuePriorityList);
                nmRemoveStuckQueuePriorities.clear();
                // Requests are tried row by row, and row i takes the i-th request of each queue in
                // shuffled order. With queue A holding 3 requests and B holding 1, the order is
                // A[0], B[0], A[1], A[2]; B is marked stuck at row 1 because 1 >= its size.
                rows:
                for (int i = 0; i < maxNumberRequests; ++i)  {
                    for (int queuePriorityIdx = 0; queuePriorityIdx < sizeOfQueuePriorityList; ++queuePriorityIdx)  {
                        queuePriority = oQueuePriorityList.get(queuePriorityIdx);
                        if (nmRemoveStuckQueuePriorities.contains(queuePriority))  {
                            continue;
                        }
                        // Priorities without a WbManager are skipped but not marked, so they are
                        // checked again on every row.
                        oWbManager = WbMaster.getInstance().getWbManager(queuePriority);
                        if (oWbManager == null) {
                            continue;
                        }
                        
                        if (i >= oQueueResourceReqMap.get(queuePriority).size())  {
                            nmRemoveStuckQueuePriorities.add(queuePriority);
                            continue;
                        }
                        oRequestList = oQueueResourceReqMap.get(queuePriority).getRequestList();
                        oJobResReq = oRequestList.get(i);
                        if (matches(oOfferCurrent, oJobResReq))  {
                            ++numOffersMatched;
                            bMatchMade = true;
                            createMesosTask(oOfferCurrent, oJobResReq);
                            // Removes the matched request from the list that getRequestList
                            // returned, so it is not tried again.
                            oRequestList.remove(i);
                            // an offer is launched once, so it ends its matching here
                            break rows;
                        }
                        else if (oWbManager.getMesosQueueType() == 2)  {
                            // In a queue of type 2, a queued request that does not fit blocks the
                            // rest of that queue for this offer, so its later requests are not
                            // tried before it.
                            if (oJobResReq.isRequestFromQueue())  {
                                nmRemoveStuckQueuePriorities.add(queuePriority);
                                continue;
                            }
                        }
                    }  // loop through queuePriorities
                }  // Loop through maximum possible number of JobResourceRequests in a queue
                
                // A matched offer is not declined here because createMesosTask has already passed
                // it on.
                if (!bMatchMade)  {
                    // No request matched this offer, decline it
                    _oSchedulerDriver.declineOffer(
                            oOfferCurrent.getId(), 
                            Protos.Filters.newBuilder().setRefuseSeconds(OFFER_REFUSE_AFTER_NO_MATCH_WAIT_TIME).build()
                        );
                    
                }
            }  // Loop through every given offer
            // Reports the whole batch and the match count, but only for batches that reached
            // matching.
            JSMesosFrameworkManager.getInstance().updateLastTimeOfferReceived(oOfferList, numOffersMatched);
        }
    }
    

    /**
     * Reads the scalar cpus and mem resources of the offer, keeping the last of each if a name
     * repeats, and checks that the request fits both. A missing resource stays at -1, so any
     * request of zero or more fails. For example, an offer of 4 cpus and 8192 mem fits a request
     * of 2 cpus and 4096 mem. Disk, ports and all other resources are not considered.
     */
    private boolean matches(Protos.Offer oOffer, JobResourceRequest oJobResReq)  {
        double cpu = -1.0; 
        double mem = -1.0; 
        Protos.Resource cpuResource  = null; 
        Protos.Resource memResource = null; 
         
        for (Protos.Resource oRes : oOffer.getResourcesList())  { 
            if (oRes.getName().equals("cpus"))  { 
                if (oRes.getType().equals(Protos.Value.Type.SCALAR))  { 
                    cpuResource = oRes; 
                    cpu = cpuResource.getScalar().getValue(); 
                } 
            } 
            else if (oRes.getName().equals("mem"))  { 
                if (oRes.getType().equals(Protos.Value.Type.SCALAR))  { 
                    memResource = oRes; 
                    mem = memResource.getScalar().getValue(); 
                } 
            } 
            else if (oRes.getName().equals("disk"))  { 
            } 
            else if (oRes.getName().equals("ports"))  { 
            } 
        } 

        if (oJobResReq.getResourceRequest().getCpu() <= cpu && oJobResReq.getResourceRequest().getMem() <= mem) {
            return true;
        }
        return false;
    }
    
    
    
    /**
     * Pairs the request with the offer and passes them to the framework manager, which presents
     * them to the requestor.
     */
    private void createMesosTask(Protos.Offer oOfferCurrent, JobResourceRequest oJobResReq)  {
        RawResourceOffered oRawResourceOffered = new RawResourceOffered(oJobResReq, oOfferCurrent);
        JSMesosFrameworkManager.getInstance().presentOfferToRequestor(oRawResourceOffered);
    }
    

    
    /**
     * The flag is set first and the holder shut down second, so the loop sees the flag once it
     * wakes.
     */
    public void shutdown()  {
        _bShutdown = true;
        _oMesosOfferHolder.shutdown();
    }
    

    /**
     * One filter object is built and reused for every offer in the batch.
     */
    private void declineAllOffers(List<Protos.Offer> oOfferList) {
        Protos.Filters oFilters = Protos.Filters.newBuilder().
                setRefuseSeconds(DECLINE_ALL_OFFERS_WAIT_TIME).build();
        for (Protos.Offer vrMesosOffer: oOfferList)  {
            _oSchedulerDriver.declineOffer(vrMesosOffer.getId(), oFilters);
        }
    }
    
}
