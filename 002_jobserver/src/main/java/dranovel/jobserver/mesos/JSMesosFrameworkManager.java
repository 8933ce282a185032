package dranovel.jobserver.mesos;

import com.google.protobuf.ByteString;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.mesos.MesosSchedulerDriver;
import org.apache.mesos.Protos;

import dranovel.jobserver.core.flow.Queue;
import dranovel.jobserver.core.flow.WbManager;
import dranovel.jobserver.core.flow.WbMaster;
import dranovel.jobserver.core.flow.WbState;
import dranovel.jobserver.core.log.StartupLog;
import dranovel.jobserver.core.log.SysLog;
import dranovel.jobserver.util.PWShufflerUtil;
import dranovel.jobserver.util.ResourceFactory;

/* ===============================================================================
* class JSMesosFrameworkManager
* 
* The instance of this class manages this servers connection to Mesos.
* 
* ============================================================================= */
public class JSMesosFrameworkManager
{
	private static String SLAVE_TEST_COMMAND = "/tmp/mesostest.sh";
	/**
	 * Seconds the master is asked to withhold the launched offer's remaining resources from this
	 * framework.
	 */
	private static final int OFFER_REFUSE_AFTER_LAUNCH_WAIT_TIME = 15; 
	//our singleton instance
	private static JSMesosFrameworkManager _oSelf = null;
	
	//mesos master URL
	private String _stMesosMaster  = null;
	private String _stMesosUser = null;
	private String _stMesosPassword = null;
	//our "thread" that attaches to mesos
	private Thread _oMesosDriverThread = null;
	private String _stLastMesosErrorMsg = null;
	/**
	 * Set by the server once it can take offers, while _bAcceptOffers is the operator setting;
	 * offers are handled only when both are true.
	 */
	private boolean _bReadyToProcessOffers = false;
	private boolean _bAcceptOffers = false; //an individual setting
	
	//our driver which hold the mesos connection
	private MesosSchedulerDriver _oSchedulerDriver = null;
	//the map of requests based on the request queue (partition)
	private Map<Long, QueueResourceReq> _oRequestedQueueMap = new HashMap<Long, QueueResourceReq>();
	//our "scheduler" that handles all the MESOS hooks and updates
	private PartitionScheduler _oPartitionScheduler = null;
	//offer proc thread that drives the offer processing
	private MesosOfferProcThread _oMesosOfferProcThread = null;
	//the offer holder which lives between the scheduler and the offer proc thread
	private MesosOfferHolder _oMesosOfferHolder = new MesosOfferHolder();
	//the latest offers stats
	private final MesosOffersStats _oLatestOffersStats = new MesosOffersStats();
	//the field that holds our overall last offer matched date
	private Date _dtLastOfferMatched = null;
	
	
	/*==========================================================================
	* LEGACY CALL: initalizeMesos
	* 
	*  Sets up mesos driver stuff for creation later
	* ========================================================================= */
	public boolean initalizeMesos(String stMesosURL, String stUser, String stPW, boolean bAcceptOffers)
	{
		//set the accept offers val
		_bAcceptOffers = bAcceptOffers;
		//the url can be null/blank if Mesos is to be turned off
		if((stMesosURL == null) || (stMesosURL.trim().length() <= 0))
			return false;
		else
		{
			_stMesosMaster = stMesosURL;
			_stMesosUser = stUser;
			_stMesosPassword = stPW;
		}
		// True only means the settings were stored; nothing connects until startScheduler is
		// called.
		return true;
	}
	
	/*==========================================================================
	* LEGACY CALL: reinitalizeMesos
	* 
	*  Sets up mesos driver stuff for creation later
	* ========================================================================= */
	public void reinitalizeMesos(String stMesosURL, String stUser, String stPW, boolean bAcceptOffers)
	{
		//don't update anything at all if connected
		if(isConnected())
			return;
		//set user request accept offers
		_bAcceptOffers = bAcceptOffers;
		//the url can be null/blank if Mesos is to be turned off
		if((stMesosURL == null) || (stMesosURL.trim().length() <= 0))
		{
			// A blank URL clears the master, which turns Mesos off for isMesosInitialized and
			// startDriver, while the credentials are still kept.
			_stMesosMaster = null;
			_stMesosUser = stUser;
			_stMesosPassword = stPW;
		}
		//just set params
		if((stMesosURL != null) && (stMesosURL.trim().length() > 0))
		{
			_stMesosMaster = stMesosURL;
			_stMesosUser = stUser;
			_stMesosPassword = stPW;
		}
	}
	
	/*==========================================================================
	* LEGACY CALL: isMesosInitialized
	* 
	*  If we are not initialized this is easy...
	* ========================================================================= */
	public boolean isMesosInitialized()
	{
		// A URL of only whitespace counts as not configured, the same as null.
		if((_stMesosMaster == null) || (_stMesosMaster.trim().length() == 0))
			return false;
		return true;
	}
	
	
	/*==========================================================================
	* LEGACY CALL: getInstance
	* 
	*  Standard singleton getter
	* ========================================================================= */
	public static JSMesosFrameworkManager getInstance()
	{
		// Created on first use; every later call returns the same instance.
		if(_oSelf == null)
		{
			_oSelf = new JSMesosFrameworkManager();
		}
		return(_oSelf);
	}

	
	/*==========================================================================
	* LEGACY CALL: getLastMesosErrorMsg
	* 
	*  Reads the last driver connection failure msg
	* ========================================================================= */
	public String getLastMesosErrorMsg() { return _stLastMesosErrorMsg; }

	
	/*==========================================================================
	* LEGACY CALL: isConnected
	* 
	*  Convenience method. Asks the PartitionScheduler if we have a driver
	* ========================================================================= */
	public boolean isConnected()
	{
		// Both driver and scheduler must exist; the driver field is cleared when the driver thread
		// ends, so this turns false once run() returns.
		if((_oSchedulerDriver == null) || (_oPartitionScheduler == null) )
			return false;
		return(_oPartitionScheduler.isConnected());
	}

	
	/*==========================================================================
	* LEGACY CALL: isConnectedFailure
	* 
	*  See if we had a connection failure
	* ========================================================================= */
	public boolean isConnectedFailure()
	{
		//if we are connected get out
		if(isConnected())
			return false;
		//otherwise see if we are leftover from a stopped driver
		if((_oSchedulerDriver == null) && (_oPartitionScheduler != null) )
			return true;
		// A driver still exists but is not connected, so the scheduler's own failure state
		// decides.
		if((_oSchedulerDriver != null) && (_oPartitionScheduler != null) )
			return (_oPartitionScheduler.isConnectionFailure());
		return false;
	}

	
	/*==========================================================================
	* LEGACY CALL: getMesosMasterURL
	* 
	*  Get the URL legacy method
	* ========================================================================= */
	public String getMesosMasterURL() { return _stMesosMaster; }

	
	/*==========================================================================
	* LEGACY CALL: isAcceptingOffers
	* 
	*  Are we accepting offers for processing?
	* ========================================================================= */
	public boolean isAcceptingOffers() { return _bAcceptOffers; }

	
	/*==========================================================================
	* LEGACY CALL: setAcceptingOffers
	* 
	*  Main way to turn this on/off
	* ========================================================================= */
	public void setAcceptingOffers(boolean bAcceptOffers)
	{
		//wrong if we are not configured for mesos
		if((_stMesosMaster == null) || (_stMesosMaster.trim().length() == 0))
			return;
		//are we ready to process offers
		if( (bAcceptOffers == true) && (_bReadyToProcessOffers == true) && (isConnected() == true) )
			_oSchedulerDriver.reviveOffers();
		//set the setting
		_bAcceptOffers = bAcceptOffers;
		// The flag is stored even when the revive was skipped, so setReadyToProcessOffers can
		// revive later from it.
		return;
	}

	
	/*==========================================================================
	* LEGACY CALL: isReadyToProcessOffersAndAccepting
	* 
	*  Two shot check on readiness and setting
	* ========================================================================= */
	boolean isReadyToProcessOffersAndAccepting() { return( (_bReadyToProcessOffers == true) && (_bAcceptOffers == true) ); }

	
	/*==========================================================================
	* LEGACY CALL: isReadyToProcessOffers
	* 
	*  Getter for readiness to process offers
	* ========================================================================= */
	public boolean isReadyToProcessOffers() { return _bReadyToProcessOffers; }

	
	/*==========================================================================
	* LEGACY CALL: setReadyToProcessOffers
	* 
	*  Update and possibly set whatever needs to be set
	* ========================================================================= */
	public void setReadyToProcessOffers() 
	{
		//set the flag
		_bReadyToProcessOffers = true;
		//if we are connected check current setting
		if(isConnected() == false)
			return;
		//put driver in position to revive offers
		setAcceptingOffers(isAcceptingOffers());
	}//end method
	
	
	/*==========================================================================
	* LEGACY CALL: getMesosOfferHolder
	* 
	*  Getter for class housing the raw offers
	* ========================================================================= */
	public MesosOfferHolder getMesosOfferHolder() { return _oMesosOfferHolder; }

	
	/*==========================================================================
	* getAllActiveResourceRequestsFromQueuePartition
	* 
	* return Map<Long, QueueResourceReq>: map of all "active" for queues IDs which are attempting to run
	* 
	* Creates a snapshot of all the "active" requests in the queue(s) allocated in the system. 
	* "Active" includes that characteristic that the queue is not "locked"
	* and whether or not the queue should be running. This the reason that the corresponding WbManager 
 	* is retrieved. If there are no active requestables to run an empty map is returned.
	* ========================================================================= */
	public Map<Long, QueueResourceReq> getAllActiveResourceRequestsFromQueuePartition()
	{
		//prepare the return map and queue/partition container
		Map<Long, QueueResourceReq> oReturnMap = null;
		// The map lock keeps the request lists stable while the snapshot is taken; adds and
		// whole-partition removals take the same lock.
		synchronized(_oRequestedQueueMap)
		{
			// A fresh map on each call, so callers can use the result without the lock; the
			// request objects inside are the same instances held in the lists.
			oReturnMap = new HashMap<Long, QueueResourceReq>();
			//if the queue is locked do nothing
			if(Queue.getInstance().isLocked()== true)
				return oReturnMap;
			//iterate on the elements map and return those wanted ...
			QueueResourceReq oSliceRequestables = null;
			QueueResourceReq oQueueResourceReq = null;
			JobResourceRequest oJobResourceReq = null;
			Long lPartitionID = null;
			int ilCnter = 0;
			//iterate on the queue requestables/queues
			for(Iterator<Long> it = _oRequestedQueueMap.keySet().iterator(); it.hasNext();)
			{
				lPartitionID = (Long)it.next();
				// Partitions with no manager, or whose queue may not run, get no entry at all
				// rather than an empty one.
				oQueueResourceReq = (QueueResourceReq)_oRequestedQueueMap.get(lPartitionID);
				//get the controlling wbmanager and check on the queue...
				WbManager oQueueWbManager = WbMaster.getInstance().getWbManager(lPartitionID);
				//if not found or not running dont worry about it
				if((oQueueWbManager == null) || (oQueueWbManager.isQueueAllowedToRun() == false))
					continue;
				// Each slice takes at most the manager's current capacity from the front of the
				// list; e.g. 5 pending with capacity 2 gives the first 2, and capacity 0 gives an
				// empty slice.
				oSliceRequestables = new QueueResourceReq(lPartitionID);
				ilCnter = 0; //restart counting for each queue
				//add up to our max based on possible from the wbmanager
				//NOTE that we do not check for dupes
				for(Iterator<JobResourceRequest> it2 = oQueueResourceReq.getRequestList().iterator(); it2.hasNext();)
				{
					//break out once capacity is reached
					if(ilCnter >= oQueueWbManager.getMesosPossibleCapacityAvail())
						break;
					//add the next job
					oJobResourceReq = (JobResourceRequest)it2.next();
					oSliceRequestables.addToEnd(oJobResourceReq);
					++ilCnter;
				}
				//put into the return map
				oReturnMap.put(lPartitionID, oSliceRequestables);
			}
		}
		return oReturnMap;
	}//end method getAllActiveResourceRequestsFromQueuePartition

	
	/*==========================================================================
	* addResRequestFromQueue
	* 
	*  Used by an individual wbmanager to update on requestables in needing to run.
	* ========================================================================= */
	public void addResRequestFromQueue(JobResourceRequest oJobResourceRequest)
	{
		//synch on the request map all we are doing here
		synchronized(_oRequestedQueueMap)
		{
			//lets see what we got...
			QueueResourceReq oQRR = _oRequestedQueueMap.get(new Long(oJobResourceRequest.getPartitionID()));
			// The first request for a partition creates its list; later ones are appended in
			// arrival order.
			if(oQRR == null)
			{
				//get the queueresourcereq and add it
				oQRR = new QueueResourceReq(oJobResourceRequest.getPartitionID());
				oQRR.addToEnd(oJobResourceRequest);
				//put into our controlling map
				_oRequestedQueueMap.put(new Long(oJobResourceRequest.getPartitionID()), oQRR);
			}
			else
				oQRR.addToEnd(oJobResourceRequest);
		}//end sync block
	}//end method

	
	/*==========================================================================
	* removeResRequestsFromQueue
	* @param lPartitionID identifies the queue we will remove requestables for
	* 
	* Used by an individual wbmanager to to remove all the requestables from
	* a particular queue. This would be used when the queue is either no longer 
	* running or the features are no longer ascribed to by the particular wbmanager. 
	* ========================================================================= */
	public void removeResRequestsFromQueue(long lPartitionID)
	{
		//synch on map
		synchronized(_oRequestedQueueMap)
		{
			// Drops the partition's whole list; an unknown partition id does nothing.
			_oRequestedQueueMap.remove(new Long(lPartitionID));
		}//end sync
	}//end method

	
	/*==========================================================================
	* removeResRequestFromQueue
	* 
	*  Used by a signle wbmanager to update on a single requestable that no longer
	* needs to be considered for scheduling on the mesos cluster
	* ========================================================================= */
	public void removeResRequestFromQueue(long lPartitionID, long lRunID)						  
	{
		// Only the matching run is removed; a partition with no list is ignored.
		synchronized(_oRequestedQueueMap)
		{
			QueueResourceReq oQRR = _oRequestedQueueMap.get(new Long(lPartitionID));
			if(oQRR != null)
				oQRR.remove(lRunID);
		}
	}

	
	/*==========================================================================
	* method enableDriver
	*  Bring the scheduler driver to life.
	*  This call is fairly simple it assumes that Mesos has been initialized, etc...
	* ========================================================================= */
	private void enableDriver()
	{
		startDriver();
	}//end method

	
	/*==========================================================================
	 * startScheduler
	 * simple convenience that starts the scheduler driver
	 * ============================================================================ */
	public synchronized void startScheduler()
	{
		startDriver();
	}//end method

	
	/*==========================================================================
	 * startScheduler
	 * simple convenience that starts the scheduler driver, setting readiness first
	 * @param boolean - ready to process offers
	 * ============================================================================ */
	public synchronized void startScheduler(boolean bOkToAcceptOffers)
	{
		// Readiness is set before the driver thread starts, so it is already in place when the
		// connection comes up.
		_bReadyToProcessOffers = bOkToAcceptOffers;
		startDriver();
	}
	
	/*==========================================================================
	* method startDriver
	* 	Setup/create the MESOS driver and spin off the thread to attach it to
	* the controlling MESOS master.
	* ========================================================================= */
	//this is the thread routine that actually "attaches" the driver to mesos
	private synchronized void startDriver()
	{
		//do nothing if mesos is not configured
		if((_stMesosMaster == null) || (_stMesosMaster.trim().length() == 0))
			return;
		//is there a connection underway?
		if(_oMesosDriverThread != null)
			return;
		//otherwise setup our attachment thread
		_oMesosDriverThread = new Thread(new Runnable() 
		{
			@Override
			public void run()
			{
				// Everything below runs on the new thread, and startDriver returns as soon as it
				// is started; success shows later only through isConnected and
				// getLastMesosErrorMsg.
				String stMesosMasterIPPort = _stMesosMaster;
				//reset the mesos failure msg this will only survive 
				//for the lifetime of this driver atempt
				_stLastMesosErrorMsg = null;
				//the info protos
				String stFrameworkuser = "";
				String stUserCreds = null;
				try
				{
					Protos.FrameworkInfo framework = Protos.FrameworkInfo.newBuilder()
											.setUser(stFrameworkuser) 
											.setName("JobServer Framework")
											.build();
					// A credential is built only when both user and password are non-empty;
					// otherwise the driver is created without one.
					ByteString mesosSecret = null;
					//the credential proto
					Protos.Credential mesosCredential = null;
					//check for user and password
					if((_stMesosUser != null) && (_stMesosUser.length() > 0) && 
						((_stMesosPassword != null) && (_stMesosPassword.length() > 0)) )
					{
						stUserCreds = _stMesosPassword;
						if(ResourceFactory.getInstance().isClearPW() == false)
							stUserCreds = PWShufflerUtil.unwackUsingDes(_stMesosPassword);
						//the secret from the password
						mesosSecret = ByteString.copyFromUtf8(stUserCreds);
                        				
						//the Credential proto
						mesosCredential = Protos.Credential.newBuilder()
								.setPrincipal(_stMesosUser)
								.setSecret(mesosSecret)
        						.build();
					}
					//our scheduler and driver
					_oPartitionScheduler = new PartitionScheduler();
					if(mesosCredential != null)
						_oSchedulerDriver = new MesosSchedulerDriver(_oPartitionScheduler, framework, _stMesosMaster, mesosCredential);
					else
						_oSchedulerDriver = new MesosSchedulerDriver(_oPartitionScheduler, framework, _stMesosMaster);
					//check to see if we need a offer processing thread
					if(_oMesosOfferProcThread == null)
					{
						// Created only when none exists; mesosShutdown clears it, so a driver
						// started after a shutdown gets its own thread bound to that driver.
						_oMesosOfferProcThread =
								new MesosOfferProcThread
								(_oSchedulerDriver, _oMesosOfferHolder);
						_oMesosOfferProcThread.start();
					}
					
					//log the attempt to connect now
					if(SysLog.getInstance() == null)
						StartupLog.getInstance().logMsg("Attempting to start Mesos Driver URL: " + stMesosMasterIPPort);
					else
						SysLog.getInstance().logMsg("Attempting to start Mesos Driver URL: " + stMesosMasterIPPort);  
					// run the driver until it finishes -- this call will return if we cannot
					//get the attachment or if we lost it and went away/normal termination
					Protos.Status status = _oSchedulerDriver.run();
					// run() blocks for the driver's lifetime; any end status other than
					// DRIVER_STOPPED is recorded as a connection failure.
					if(status != Protos.Status.DRIVER_STOPPED)
					{
						if(SysLog.getInstance() == null)
							StartupLog.getInstance().logError("Not able to start Mesos Driver URL: "  + stMesosMasterIPPort);
						else
							SysLog.getInstance().logError("Not able to start Mesos Driver URL: "  + stMesosMasterIPPort);
						_stLastMesosErrorMsg = "Driver failed to connect: " + status.name();
					}//end check status
					else
					{
						//debug trace purposes 
						if(SysLog.getInstance() == null)
							StartupLog.getInstance().logMsg("Mesos Driver stopped URL: "  + stMesosMasterIPPort);
						else
							SysLog.getInstance().logMsg("Mesos Driver stopped URL: "  + stMesosMasterIPPort);
					}
				}
				catch(Throwable e)
				{
					//set error message
					if(SysLog.getInstance() == null)
						StartupLog.getInstance().logError("Not able to start Mesos Driver URL: "  + stMesosMasterIPPort, e);
					else 
						SysLog.getInstance().logError("Not able to start Mesos Driver URL: "  + stMesosMasterIPPort, e);
					// Any throwable ends this attempt and leaves its message for
					// getLastMesosErrorMsg.
					_stLastMesosErrorMsg = "Driver failed to connect: " + e.getMessage();
				}//end exception handle
				finally
				{
					// Only the driver is cleared here. The thread field stays set, so startDriver
					// refuses a new attempt until mesosShutdown clears it, and isConnectedFailure
					// sees a scheduler without a driver.
					_oSchedulerDriver = null;
				}
			}//end run stub
		});//end our thread here
		//start up this thread that will attach the driver
		_oMesosDriverThread.start();
	}//end start driver

	
	/*==========================================================================
	* method disableDriver
	*  Currently does nothing.
	* ========================================================================= */
	private synchronized void disableDriver()
	{
	}//end disable

	
	/*==========================================================================
	* method countRequests
	* 	Quota/count requested jobs by queues
	* ========================================================================= */
	private int countRequests()
	{
		//copy the map so that we can iterate
		Map<Long, QueueResourceReq> oMaster = null;
		// The copy holds the map lock that adds and removals take.
		synchronized(_oRequestedQueueMap)
		{
			oMaster = new HashMap<Long, QueueResourceReq>(_oRequestedQueueMap);
		}
		// Sum of all pending list sizes, e.g. lists of 3 and 2 give 5; unlike the active snapshot,
		// locked queues and capacity limits are not taken into account.
		if(oMaster.size() == 0)
			return(0);
		//counter on how many
		int iRequestCounter = 0;
		Set<Long> oQueueIDs = oMaster.keySet();
		Long oLongPartitionID = null;
		//reused holder of the queueresquest
		QueueResourceReq oQueueResourceReq = null;
		int iQueueLength = 0;
		//iterate on the key set and get the values from the map
		for(Iterator<Long> oQueueIDIterator = oQueueIDs.iterator(); oQueueIDIterator.hasNext();)
		{
			//get our queue
			oLongPartitionID = (Long)oQueueIDIterator.next();
			// A partition with a null list counts as zero.
			iQueueLength = 0;
			oQueueResourceReq = oMaster.get(oLongPartitionID);
			//we need to check id oQRR may be null but unlikely
			if(oQueueResourceReq != null)
				iQueueLength = oQueueResourceReq.size();
			//found our requestables in this entry now lets count
			iRequestCounter += iQueueLength;
		}//end outer most loop

		return(iRequestCounter);
	}//end countRequests

	
	/*==========================================================================
	* method presentOfferToRequestor
	* @param RawResourceOffered oRawResouceOffered
	* 
	* Presents a matched offer to the wbmanager of the request's partition
	* ========================================================================= */
	void presentOfferToRequestor(RawResourceOffered oRawResourceOffered)
	{
		//bail if we dont have the driver...
		if(!isConnected())
			return;
		//the request this offer was matched to
		JobResourceRequest oJobResourceRequest = oRawResourceOffered.getJobResourceRequest();
		//update the date matched of any offer
		updateLastOfferMatchedDate(System.currentTimeMillis());
		//get the wbmanager which manages the partition of the request
		WbManager oWbManager = WbMaster.getInstance().getWbManager(oJobResourceRequest.getPartitionID());
		//the controlling wbmanager is found it makes sense call that
		if(oWbManager != null)
			oWbManager.presentOfferToQueue(oRawResourceOffered);
	}//end method

	
	/*==========================================================================
	* method sendJobToRunOnSlave
	* @param WbState oJobState
	* 
	* This method actually launches the task
	* 
	* Does the the actual mechanics of launching the job via the driver
	* 
	* Things happen as follows:
	* 		1,set up reply router to fire after launchtask
	* 		2, get the protos
	* ========================================================================= */
	public void sendJobToRunOnSlave(WbState oJobState)
	{
		//do some last second checks...
		if(isConnected() == false)
			return;
		// The reply route is set up before launchTasks, so a status update arriving right after
		// launch finds this job.
		SysLog.getInstance().logMsg("sending job to slave job runID:" + oJobState.getRunId());
		//set up to catch a reply for this job now....
		MesosReplyRouter.getInstance().setupForReplyFromMesos(oJobState);
		//extract our objects
		final Protos.Offer oSlaveOffer = oJobState.getMesosRawResourceOffered().getOffer();
		// All tasks are launched against the single offer they were matched to.
		final List<Protos.TaskInfo> oTaskInfos = oJobState.getMesosRawResourceOffered().getTasks();
		//decline further offers for X number of seconds
		final Protos.Filters oFilters = Protos.Filters.newBuilder().setRefuseSeconds(OFFER_REFUSE_AFTER_LAUNCH_WAIT_TIME).build();
		_oSchedulerDriver.launchTasks(oSlaveOffer.getId(), oTaskInfos, oFilters);
	}//end method
	
	
	/*==========================================================================
	 * getRequestCount
	 * @description Return a count of requests pending.
	 * @return integer number of jobs currently pending
	 * ============================================================================
	 * */
	public int getRequestCount()
	{
		return countRequests();
	}//end method

	
	/*==========================================================================
	 * getLatestOfferStats
	 * @description Pulls the latest offers received
	 * @return MesosOffersStats the latest offered stats
	 * ============================================================================ */
	public MesosOffersStats getLatestOfferStats()
	{
		//this is a held instance we prepare for serialization for the view
		_oLatestOffersStats.prepareOffersSerialization();
		// The same instance is returned on every call, so its contents change as new offers
		// arrive.
		return _oLatestOffersStats;
	}

	
	/*==========================================================================
	* method updateLastTimeOfferReceived
	* @param offers the offers received
	* @param iNumMatchedJobs the number of matched jobs
	*
	* Records the time, the offers and the number of matched jobs
	 * ============================================================================ */
	void updateLastTimeOfferReceived(Collection<Protos.Offer> offers, int iNumMatchedJobs)
	{
		// Overwritten by every offer batch; only the latest batch is kept.
		_oLatestOffersStats.setOfferDate(System.currentTimeMillis());
		_oLatestOffersStats.setNumMatchedJobs(iNumMatchedJobs);
		_oLatestOffersStats.setOffers(offers);
	}

	
	/*==========================================================================
	* method getPendingRequestStats
	* 
	*  returns the pending stats
	* ========================================================================= */
	public MesosPendingRequestsStats getPendingRequestStats()
	{
		MesosPendingRequestsStats oMPRS = new MesosPendingRequestsStats();
		oMPRS.setLastOfferMatchedDate(_dtLastOfferMatched);
		// Only the queue map is reported; the partition map is always null.
		oMPRS.setRequestedPartitionMap(null);
		oMPRS.setRequestedQueueMap(_oRequestedQueueMap);
		return oMPRS;
	}//end
	
	
	/*==========================================================================
	* method updateLastOfferMatchedDate
	* @param lLastOfferDate
	*
	* General update purposes
	 * ============================================================================ */
	private void updateLastOfferMatchedDate(long lLastOfferDate)
	{
		// One Date instance is reused and its time updated in place.
		if(_dtLastOfferMatched == null)
			_dtLastOfferMatched = new Date();
		_dtLastOfferMatched.setTime(lLastOfferDate);
	}//end method

	
	/*==========================================================================
	* method mesosShutdown
	* 
	*  Call to turn off mesos cleanly
	* ========================================================================= */
	public void mesosShutdown()
	{
		//just in case
		if(_oSchedulerDriver != null)
			_oSchedulerDriver.stop();
		//things may still be on the reply router
		MesosReplyRouter.getInstance().clearAllWbStates();
		//and the oferproc thread
		if(_oMesosOfferProcThread != null)
			_oMesosOfferProcThread.shutdown();
		//now do our local cleanup
		_stMesosMaster = null;
		// Clearing the thread lets startDriver make a new attempt, but the master URL is cleared
		// too, so it must be set again through initalizeMesos or reinitalizeMesos first.
		_oMesosDriverThread = null;
		_bReadyToProcessOffers = false;
		_oSchedulerDriver = null;
		_oPartitionScheduler = null;
		_oMesosOfferProcThread = null;
		_stLastMesosErrorMsg = null;
		// A new holder drops any offers still waiting; the old offer thread was shut down above.
		_oMesosOfferHolder = new MesosOfferHolder();
	}//end method
	
	
	/*==========================================================================
	* method killTask
	* @return boolean: true if the kill was sent
	*
	* Builds the TaskID proto and sends it to the driver.
	 * ((IMPORTANT)) we must check that we are connected and return accordingly.
	 * ============================================================================ */
	public boolean killTask(String stTaskID)
	{
		//first check that we are connected
		if(isConnected() == false)
			return false;
		//OK go ahead and kill it
		Protos.TaskID oTaskID = Protos.TaskID.newBuilder()
							.setValue(stTaskID)
							.build();
		// The kill is only handed to the driver; true does not mean the task has stopped.
		_oSchedulerDriver.killTask(oTaskID);
		return true;
	}//end method
}
