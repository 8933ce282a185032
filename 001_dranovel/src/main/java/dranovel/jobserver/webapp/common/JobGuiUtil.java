package dranovel.jobserver.webapp.common;

import java.util.Iterator;
import java.util.List;

import nextapp.echo.DefaultSelectFieldModel;
import nextapp.echo.SelectField;
import nextapp.echo.SelectFieldModel;

import dranovel.jobserver.access.AgentAccess;
import dranovel.jobserver.access.DomainProcAccess;
import dranovel.jobserver.access.ServerTxException;
import dranovel.jobserver.access.UserAccess;
import dranovel.jobserver.core.acl.JobGroupModel;
import dranovel.jobserver.core.flow.NodeWbMgrDetail;
import dranovel.jobserver.core.flow.WbMgrInfo;
import dranovel.jobserver.core.flow.WbState;
import dranovel.wgf.base.AuthInstance;

/**
 * Fills Echo SelectFields with display names and returns a parallel id array. Callers map a
 * selected index to an id through that array, so names and ids must be written in the same order.
 */
public class JobGuiUtil
{

	/**
	 * Generates the Job Group select dropdown box.  User points to the select dropdown box in the GUI and this
	 * method will set the values in the dropdown box appropriately.  
	 * @param oDropDownSource The SelectField to set the model
	 * @param bIncludeAllOption If set to TRUE the "-- All Listed --" option will be added to the list
	 * @return A matching array of Job Group IDs for each select box entry.  The IDs found here are used 
	 * later on to search jobId and Run data.  With the optional "-- All Listed --" option, the array index
	 * will be shifted by 1. 
	 */
	static public long[] generateJobGroupModel(SelectField oDropDownSource, boolean bIncludeAllOption)
		throws ServerTxException
	{
		// Delegates with user filtering switched on.
		return generateJobGroupModel(oDropDownSource, bIncludeAllOption, false);
	}
	/**
	 * When skipUserFleterForPartition is false, the logged-in user's name is passed unless the
	 * user has rights to all groups. In that case, and when filtering is skipped, null is passed
	 * instead.
	 */
	static public long[] generateJobGroupModel(SelectField oDropDownSource, boolean bIncludeAllOption, boolean skipUserFleterForPartition)
		throws ServerTxException
	{
	    List liGroups = null;
	    	    
	    //Retrieve list of jobGroups from the DB
		UserAccess oTx = new UserAccess();
		String stUserName = null;
		if (! skipUserFleterForPartition) {
		    stUserName = AuthInstance.getAuthInstance().getUser().getName();
		    if(AuthInstance.getAuthInstance().getUser().isRightsAllGroups()) {
		        //super-user
		        stUserName = null;
		    } 
		}
		// The list's size sizes both arrays, so the call must not return null.
		liGroups = oTx.getAvailableJobGroups(stUserName);
		
		//Create array objects to hold the group id and name data
		int nItems = liGroups.size();
		// The All option takes index 0 with id -1, pushing group i to index i+1. For example, 3
		// groups give arrays of length 4.
		if (bIncludeAllOption) {
			nItems ++;  //Leave room for the extra "-- All xxxxx --" option 
		}
		String[] astSelections = new String[nItems];
		long[] alIds = new long[nItems];

		int nIndex = 0;
		if (bIncludeAllOption) {  //If "-- All xxxxx --" option used then add it here first with Id of -1
			nIndex = 1; //Start iterator past index 0  (index 0 will be the -All Group- option added here)   
			astSelections[0] = "-- All Listed --";
			alIds[0] = -1;   
		}
		
		//Now put the Groups into the array...
		JobGroupModel oGroup = null;
		// The list is raw, so an element that is not a JobGroupModel fails with ClassCastException
		// at next().
		Iterator<JobGroupModel> itGroups = liGroups.iterator();
		while(itGroups.hasNext())
		{
			oGroup = itGroups.next();
			astSelections[nIndex] = oGroup.stName;
			alIds[nIndex] = oGroup.lId;
			nIndex ++;
		}

		//Set the new array of groups into the select dropdown box...
		
		int nInitialSelectIndex = -1;
		SelectFieldModel oFieldModel = new DefaultSelectFieldModel(astSelections);
		// The old index is read before setModel so the same position is selected again after the
		// model is replaced. The position is kept, not the entry, so a reordered list can select a
		// different name.
		if (oDropDownSource.getSelectedIndex() >= 0) {
			nInitialSelectIndex = oDropDownSource.getSelectedIndex();
			oDropDownSource.setModel(oFieldModel);
			// If the old index is past the end of the new list, fall back to 0, which is "-- All
			// Listed --" when that option is on.
			if (nInitialSelectIndex >= oFieldModel.size()) nInitialSelectIndex = 0; 
			oDropDownSource.setSelectedIndex(nInitialSelectIndex);
		} else {
			// With no prior selection, no index is set explicitly.
			oDropDownSource.setModel(oFieldModel);
		}
		
		return alIds;
	}

	/**
	 * Generates the Domain Process select dropdown box.  User points to the select dropdown box in the GUI and this
	 * method will set the values in the dropdown box appropriately.  
	 * @param oDropDownSource The SelectField to set the model
	 * @param bIncludeAllOption If set to TRUE the "-- All Listed --" option will be added to the list
	 * @return A matching array of Domain Process IDs for each select box entry.  The IDs found here are used 
	 * later on to search jobId and Run data.  With the optional "-- All Listed --" option, the array index
	 * will be shifted by 1. 
	 */
	public static long[] generateProcDomainModel(SelectField oDropDownSource, boolean bIncludeAllOption) 
	throws ServerTxException
	{
		return generateProcDomainModel(oDropDownSource, bIncludeAllOption, false);
	}
	/**
	 * Same layout and selection handling as generateJobGroupModel, but the filter is waived for
	 * users with rights to all partitions rather than all groups.
	 */
	public static long[] generateProcDomainModel(SelectField oDropDownSource, boolean bIncludeAllOption, boolean skipUserFleterForPartition) 
		throws ServerTxException
	{
	    List liDpInfo = null;
	    
	    //Retrieve list of domain processes from the DB
		DomainProcAccess oTx = new DomainProcAccess();
		String stUserName = null;
		if (! skipUserFleterForPartition) {
		    stUserName = AuthInstance.getAuthInstance().getUser().getName();
		    if(AuthInstance.getAuthInstance().getUser().isRightsAllPartitions()) {
		        //super-user
		        stUserName = null;
		    } 
		}
		liDpInfo = oTx.getDpInfoListRO(stUserName);

		//Create array objects to hold the id and name data
		int nItems = liDpInfo.size();
		if (bIncludeAllOption) {
			nItems ++;  //Leave room for the extra "-- All Listed --" option 
		}
		String[] astSelections = new String[nItems];
		long[] alIds = new long[nItems];

		int nIndex = 0;
		if (bIncludeAllOption) {  //If "-- All xxxxx --" option used then add it here first with Id of -1
			alIds[0] = -1;   
			astSelections[0] = "-- All Listed --";
			nIndex = 1; //Start iterator past index 0  (index 0 will be the -All Group- option added here)   
		}
		
		//Now put the domain processes into the array...
		WbMgrInfo oDpInfo = null;
		Iterator<WbMgrInfo> itDpInfo = liDpInfo.iterator();
		while(itDpInfo.hasNext()) {
			oDpInfo = itDpInfo.next();

			astSelections[nIndex] = oDpInfo.getName();
			// The id recorded for each entry comes from getGrpId.
			alIds[nIndex] = oDpInfo.getGrpId();
			nIndex ++;
		}

		//Set the new array of domain processes into the select dropdown box...

		int nInitialSelectIndex = -1;
		SelectFieldModel oFieldModel = new DefaultSelectFieldModel(astSelections);
		// The index is kept across the model swap, and an out-of-range index falls back to 0.
		if (oDropDownSource.getSelectedIndex() >= 0) {
			nInitialSelectIndex = oDropDownSource.getSelectedIndex();
			oDropDownSource.setModel(oFieldModel);
			if (nInitialSelectIndex >= oFieldModel.size()) nInitialSelectIndex = 0; 
			oDropDownSource.setSelectedIndex(nInitialSelectIndex);
		} else {
			oDropDownSource.setModel(oFieldModel);
		}

		return alIds;
	}	
	
	/**
	 * Generates the Agent select dropdown box.  User points to the select dropdown box in the GUI and this
	 * method will set the values in the dropdown box appropriately.  
	 * @param oDropDownSource The SelectField to set the model
	 * @return A matching array of node IDs for each select box entry.  The first six entries are the fixed
	 * filter options with negative IDs, so the agent entries are shifted by 6.
	 */
	public static long[] generateAgentModel(SelectField oDropDownSource) 
		throws ServerTxException
	{
	    List liWbList = null;
	    
	    //Retrieve list of agents from the DB
		AgentAccess oTx = new AgentAccess();
		// Agents only, with no user filtering; the six fixed entries below are always present.
		liWbList = oTx.getAgentAllRO(true);
		
		//Create array objects to hold the node id and name data
		int nItems = liWbList.size();
		//Leave room for the extra options we will add to the dropdown
		nItems += 6;  // -- All Listed --; -- Primary/Secondary --; -- Primary Only --; -- Secondary Only --; -- Mesos Only --; -- Agents Only --
		// Six fixed entries precede the agents, so agent k lands at index k+6. For example, 4
		// agents give arrays of length 10.
		String[] astSelections = new String[nItems];
		long[] alIds = new long[nItems];

		int nIndex = 0;
		//Add the "all agents" entry
		alIds[nIndex] = -1L;   
		astSelections[nIndex] = "-- All Listed --";
		nIndex++;
		
		//Add the "all primary/secondary pairs" entry
		alIds[nIndex] = -2L;
		astSelections[nIndex] = "-- Primary/Secondary --";
		nIndex++;
		
		//Add the "all primaries" entry
		alIds[nIndex] = -3L;
		astSelections[nIndex] = "-- Primary Only --";
		nIndex++;

		//Add the "all secondary" entry
		alIds[nIndex] = -4L;
		astSelections[nIndex] = "-- Secondary Only --";
		nIndex++;

		//Add the "mesos node" entry
		alIds[nIndex] = WbState.MESOS_NODE_ID;
		// This entry uses WbState.MESOS_NODE_ID and sits between -4 and -5, so the fixed ids are
		// not in index order. Callers should match on the id rather than on the position.
		astSelections[nIndex] = "-- Mesos Only --";
		nIndex++;

		//Add the "agents only" entry
		alIds[nIndex] = -5L;
		astSelections[nIndex] = "-- Agents Only --";
		nIndex++;
		
		//Now put the agent into the array...
		NodeWbMgrDetail oWb = null;
		Iterator<NodeWbMgrDetail> itWbList = liWbList.iterator();
		while(itWbList.hasNext())
		{
			oWb = itWbList.next();
			// The hostname is shown in the list, while the node id is what gets stored.
			astSelections[nIndex] = oWb.getHostname();
			alIds[nIndex] = oWb.getNodeID();
			nIndex ++;
		}

		//Set the new array of agents into the select dropdown box...

		int nInitialSelectIndex = -1;
		SelectFieldModel oFieldModel = new DefaultSelectFieldModel(astSelections);
		// The old index is reapplied after the swap. Past the end, it falls back to 0, "-- All
		// Listed --".
		if (oDropDownSource.getSelectedIndex() >= 0) {
			nInitialSelectIndex = oDropDownSource.getSelectedIndex();
			oDropDownSource.setModel(oFieldModel);
			if (nInitialSelectIndex >= oFieldModel.size()) nInitialSelectIndex = 0; 
			oDropDownSource.setSelectedIndex(nInitialSelectIndex);
		} else {
			oDropDownSource.setModel(oFieldModel);
		}
		
		return alIds;
	}
	
	
}
