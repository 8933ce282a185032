/*
 * Keeps in-memory maps of partition alert addresses, job group alert addresses and partition
 * detail records, all keyed by ID. loadFromDb fills them from the database, and the update and
 * create methods change single entries between loads. Callers read addresses and details from here
 * instead of going to the database. One shared instance is handed out by getInstance.
 */
package dranovel.jobserver.core.flow;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import dranovel.common.db.DbConnection;
import dranovel.jobserver.core.acl.JobGroupModel;
import dranovel.jobserver.core.acl.JobGroupView;
import dranovel.jobserver.core.log.SysLog;

/**
 * Caches job group and partition email alert lists and partition details
 * so that they can be taken from cache on error.
 */
public class GroupPartitionEmailCache {

	/**
	 * Lazily created single instance; getInstance is synchronized, so two first callers get the
	 * same object.
	 */
	private static GroupPartitionEmailCache _oSelf = null;	
	/**
	 * Each single map call is synchronized; loadFromDb fills new email maps and then swaps them in,
	 * so readers see either the old or the new email lists while it runs.
	 */
	private volatile Map _oGroupMap = Collections.synchronizedMap(new HashMap());
	private volatile Map _oPartitionMap = Collections.synchronizedMap(new HashMap());
	/**
	 * Not replaced by loadFromDb; the details are put straight into this map, so entries from
	 * earlier loads stay unless they are overwritten.
	 */
	private Map _oPartitionDetailMap = Collections.synchronizedMap(new HashMap());
	
	private GroupPartitionEmailCache() {
	}

	public static synchronized GroupPartitionEmailCache getInstance() {
		if (_oSelf == null) { _oSelf = new GroupPartitionEmailCache(); }
		return _oSelf;
	}
	
	
	/**
	 * Replaces the whole list for the group; passing null stores null for that key.
	 */
	public void updateGroup(long lGroupId, List oEmailList) {
		_oGroupMap.put(new Long(lGroupId), oEmailList);
	}
	
	
	public void updatePartition(long lGrpId, List oEmailList) {
		_oPartitionMap.put(new Long(lGrpId), oEmailList);
	}
	
	
	/* update is partial : values are set based on IsSet check */
	public void updatePartitionDetail(long lGrpId, WbMgrDetail oParDet) {
		// Only cached details are changed, and only the fields the incoming object reports as set.
		// If nothing is cached for the ID yet, the call does nothing, so createPartitionDetail
		// must have added it first.
		WbMgrDetail sysDet = (WbMgrDetail)_oPartitionDetailMap.get(new Long(lGrpId));
		if (sysDet != null) {
			if (oParDet.isSetExtJvmMode()) {
				sysDet.setExtJvmMode(oParDet.getExtJvmMode());
			}
			if (oParDet.isSetExtJvmMaxMem()) {
				sysDet.setExtJvmMaxMem(oParDet.getExtJvmMaxMem());
			}
			if (oParDet.isSetOtherJvmOptions()) {
				sysDet.setOtherJvmOptions(oParDet.getOtherJvmOptions());
			}
		}
	}
	
	public void createPartitionDetail(WbMgrDetail oParDet) {
		_oPartitionDetailMap.put(new Long(oParDet.getGrpId()), oParDet);
	}
	
	public WbMgrDetail getWbMgrDetail(long lGrpId) {
		// The long is autoboxed to a Long key, which matches the Long keys used by put. For an
		// unknown partition the error is logged and the partition 1 details are returned, which
		// are null if partition 1 is not cached either.
		WbMgrDetail oDet = (WbMgrDetail)_oPartitionDetailMap.get(lGrpId);
		if (oDet == null) {
			SysLog.getInstance().logError("Not able to find WbMgrDetail for Partition: " + lGrpId, 
				new Exception("Error looking up WbMgrDetail for Partition"));
			//fall back to the details of partition 1
			return (WbMgrDetail)_oPartitionDetailMap.get(1L);
		}
		return oDet;
	}
	
	public WbMgrDetail getWbMgrDetailAllowNull(long lGrpId) {
		WbMgrDetail oDet = (WbMgrDetail)_oPartitionDetailMap.get(lGrpId);
		if (oDet == null) {
			return null;
		}
		return oDet;
	}
	
	
	public List getGroupEmail(long lGroupId) {
		return (List)_oGroupMap.get(new Long(lGroupId));
	}
	
	
	public List getPartitionEmail(long lGrpId) {
		return (List)_oPartitionMap.get(new Long(lGrpId));
	}
	
	
	public void loadFromDb(DbConnection oDb) throws SQLException {
		
		// New maps are filled here and only assigned to the fields at the end, so a SQLException
		// part-way through leaves the old address lists in place.
		Map oGroupMap = Collections.synchronizedMap(new HashMap());
		Map oPartitionMap = Collections.synchronizedMap(new HashMap());
		
		//listener email and resource detail
		PersWbMaster oPers =  new PersWbMaster();
		ArrayList arrTemp = oPers.getWbMgrDetailList(oDb);
		String stParAlertAddresses = null;
		ArrayList oEmailList = null;
		
		for (Iterator oIter = arrTemp.iterator(); oIter.hasNext();) {
			WbMgrDetail oParDet = (WbMgrDetail)oIter.next(); 
			_oPartitionDetailMap.put(oParDet.getGrpId(), oParDet);
			oEmailList = new ArrayList();
			stParAlertAddresses = oParDet.getAlertAddresses();
			// A null or blank address string gives an empty list, and the size check below then
			// stores no entry, so getPartitionEmail returns null for that partition.
			if ( (stParAlertAddresses != null) && (stParAlertAddresses.trim().length() > 0) ) {
				StringTokenizer st = new StringTokenizer(stParAlertAddresses, ",");
				while (st.hasMoreTokens()) {
					oEmailList.add(st.nextToken());
				}
			}
			if (oEmailList.size() > 0) {
				oPartitionMap.put(new Long(oParDet.getGrpId()), oEmailList);
			}
		}
		
		// Job groups go through the same splitting, with untrimmed tokens and no entry for groups
		// without addresses.
		arrTemp = JobGroupView.getAvailableJobGroups(oDb, null);
		String stGrpAlertAddresses = null;
		for (Iterator oIter = arrTemp.iterator(); oIter.hasNext();) {
			JobGroupModel oModel = (JobGroupModel)oIter.next();
			oEmailList = new ArrayList();
			stGrpAlertAddresses = oModel.stAlertAddresses; 
			if ((stGrpAlertAddresses != null) && (stGrpAlertAddresses.trim().length() > 0)) {
				StringTokenizer st = new StringTokenizer(stGrpAlertAddresses, ",");
				while (st.hasMoreTokens()) {
					oEmailList.add(st.nextToken());
				}
			}
			if (oEmailList.size() > 0) {
				oGroupMap.put(new Long(oModel.lId), oEmailList);
			}
		}
		// Two separate volatile writes: a reader running between them can see the new group map
		// alongside the old partition map.
		_oGroupMap = oGroupMap;
		_oPartitionMap = oPartitionMap;
	}

}
