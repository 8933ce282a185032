package dranovel.jobserver.mesos;

import java.io.Serializable;
import java.util.Date;

import dranovel.jobserver.core.flow.WbState;

/**
 * A job's pending resource request on the Mesos cluster, identified through its WbState by run id
 * and partition.
 */
public class JobResourceRequest implements Serializable
{
	public enum RequestSource {	QUEUE, PARTITION };
	private WbState wbState = null;
	/**
	 * Requests start as queue requests; moveSourceRequestToPartition or setRequestFrom switch
	 * them.
	 */
	private RequestSource requestSource = RequestSource.QUEUE;
	/**
	 * Stamped when the request object is created.
	 */
	private Date requestDate = new Date();
	private RawResourceRequest resourceRequest = null;
	
	/**
	* Prevent empty constructor
	*/
	@SuppressWarnings("unused")
	private JobResourceRequest()
	{
		//prevent this
	}
	
	/**
	* Creates a request for the given WbState and its raw resource request
	*/
	public JobResourceRequest(WbState wbState, RawResourceRequest resourceRequest)
	{
		super();
		this.wbState = wbState;
		this.resourceRequest = resourceRequest;
	}
	
	/**
	* Return the date the request was created
	*/
	public Date getRequestDate()
	{
		return requestDate;
	}
	
	/**
	* Return the WbState that posed the request on the mesos cluster
	*/
	public WbState getWbState()
	{
		return (wbState);
	}

	public long getJobRunID() { return(wbState.getRunId()); }

	/**
	* Return the partition requested
	*/
	public long getPartitionID()
	{
		// The partition is read from the WbState's resource group on every call, not stored at
		// construction.
		return(wbState.getResourceGroup());
	}
	
	/**
	* Set this object be interpreted as a queue or partition request
	*/
	public void setRequestFrom(RequestSource requestSource)
	{
		this.requestSource = requestSource;
	}
	
	/**
	* Determine if request is to be treated as a queue
	*/
	public boolean isRequestFromQueue()
	{
		if(requestSource == RequestSource.QUEUE)
			return true;
		return false;
	}
	
	/**
	* Determined if request is to be treated as a partition
	*/
	public boolean isRequestFromPartition()
	{
		if(requestSource == RequestSource.PARTITION)
			return true;
		return false;
	}
	
	/**
	* Return the raw resource request
	*/
	public RawResourceRequest getResourceRequest()
	{
		return resourceRequest;
	}
	
	/**
	* Mark this request as coming from a partition
	*/
	public void moveSourceRequestToPartition()
	{
		this.requestSource = RequestSource.PARTITION;
	}
}
