package dranovel.jobserver.core.flow;

/**
 * Keeps track of state of various nodes.
 * <p/>
 */
class RemoteWbManagerStatus {

	// ********************************************************
	// ********************* Attributes ***********************
	// ********************************************************
	
	private String _stNodeName;
	private String _stNodeHostname; 
	// _iNodeCurrentSize  support being set by static methods. Use internal tracking otherwise.
	private int _iNodeMaxSize;
	private boolean _bResponding;
	private boolean _bIsActiveAgent;
	private boolean _bIsActiveAgentPartitionRel;
	
	/**
	 * The size last reported by the node. It is reset to 0 when the node is marked down.
	 */
	private int _iNodeCurrentSize;
	// nodes dont directly track pending jobs.
	private int _iNodePendingJobs;
	private long _lNodeServerRunID;
	private long _lNodeRunCountID;

	// ********************************************************
	// ********************* Constructors *********************
	// ********************************************************

	private RemoteWbManagerStatus() {
		_stNodeName = null;
		_stNodeHostname = null; 
		_iNodeMaxSize = 0;
		_bResponding = false;
		// A new entry starts as not responding, so it is unavailable and has no capacity until its
		// first successful report.
		_bIsActiveAgent = true;
		_bIsActiveAgentPartitionRel = true;
		_iNodeCurrentSize = 0;
		_iNodePendingJobs = 0;
		_lNodeServerRunID = 0;
		_lNodeRunCountID = 0;
	}

	/**
	 * Full initialization requires nodename and hostname and other info set via method calls.
	 * <p/>
	 * @param stNodeName
	 * @param stNodeHostname
	 * @param iNodeMaxWbs
	 * @param bActiveAgentPartitionRel
	 * @param bIsActiveAgent
	 */
	RemoteWbManagerStatus(String stNodeName, String stNodeHostname, int iNodeMaxWbs, boolean bActiveAgentPartitionRel, boolean bIsActiveAgent) {
		this();
		_stNodeName = stNodeName;
		_stNodeHostname = stNodeHostname;
		_iNodeMaxSize = iNodeMaxWbs;
		_bIsActiveAgent = bIsActiveAgent;
		_bIsActiveAgentPartitionRel = bActiveAgentPartitionRel;
	}
	

	public void incPendingJobs() {
		_iNodePendingJobs++;
	}

	public void decPendingJobs() {
		// Extra decrements are ignored so the count stays at zero.
		if (_iNodePendingJobs == 0) return;
		_iNodePendingJobs--;
	}
	
	public void cleaerPendingJobs() {
		_iNodePendingJobs = 0;
	}
	
	/**
	 * Reports are ordered by server run id first, then by counter, and an equal pair counts as
	 * recent. With (5,10) stored: (5,10) and (6,0) are accepted, while (5,9) and (4,99) are
	 * rejected.
	 */
	public boolean isMostRecentMsg(long lServerRunID, long lCounterID) {
		// update only if latest message is received.
		if (_lNodeServerRunID > lServerRunID) {
			// Old message. Disregard.
			return false;
		}
		else if (_lNodeServerRunID == lServerRunID) {
			if (_lNodeRunCountID > lCounterID) {
				// Old message. Disregard.
				return false;
			}
			else {
				// This is the right one or its the very first one.
				return true;
			}
		}
		else {
			// This is the right one or its the very first one.
			return true;
		}
	}
	
	public void updateLatestMsg(long lServerRunID, long lCounterID) {
		_lNodeServerRunID = lServerRunID;
		_lNodeRunCountID = lCounterID;
	}
	
	public boolean isAvailable() {
		if (isActiveMaster() == true && _bResponding == true) {
			return true;
		}
		
		return false;
	}
	
	public boolean hasCapacity() {
		if (_bResponding == false) {
			return false;
		}
		
		// Example: max 4 and current 2 has capacity with 1 pending, but none with 2 pending.
		if (_iNodeCurrentSize + _iNodePendingJobs < _iNodeMaxSize) {
			return true;
		}
		
		return false;
	}

	
	public String getNodeName() {
		return _stNodeName;
	}
	
	public String getNodeHostname() {
		return _stNodeHostname;
	}

	public void setCurrentSize(int iCurrentSize) {
		_iNodeCurrentSize = iCurrentSize;
	}
	
	public void incrementCurrentSize() {
		_iNodeCurrentSize++;
		return;
	}
	
	public int getCurrentSize() {
		// Returns current plus pending, not the raw reported size.
		return _iNodeCurrentSize + _iNodePendingJobs;
	}
	
	// set from remote node that is responding.
	public void setMaxSize(int iMaxSize) {
		_iNodeMaxSize = iMaxSize;
	}

	public int getMaxSize() {
		return _iNodeMaxSize;
	}
	
	public boolean isNodeResponding() {
		return _bResponding;
	}
	
	public void setNodeResponding(boolean bVal) {
		_bResponding = bVal;
	}
	
	public boolean isActiveMaster() {
		if (_bIsActiveAgent && _bIsActiveAgentPartitionRel) {
			return true;
		}
		else {
			return false;
		}
	}
	
	public boolean isActiveAgent() {
		return _bIsActiveAgent;
	}
	
	public void setActiveAgent(boolean bIsActiveAgent) {
		_bIsActiveAgent = bIsActiveAgent;
	}
	
	public boolean isActiveAgentPartitionRel() {
		return _bIsActiveAgentPartitionRel;
	}
	
	public void setActiveAgentPartitionRel(boolean bIsActiveAgentPartitionRel) {
		_bIsActiveAgentPartitionRel = bIsActiveAgentPartitionRel;
	}
}
