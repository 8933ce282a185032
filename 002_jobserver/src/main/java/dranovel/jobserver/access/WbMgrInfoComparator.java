package dranovel.jobserver.access;

import java.util.Comparator;

import dranovel.jobserver.core.flow.WbMgrInfo;

/**
 * Orders partitions by their id, the order the database read gives (PersWbMaster lists them ORDER
 * BY id), so a list from the running server shows in the same order as one from the database.
 */
public class WbMgrInfoComparator implements Comparator<WbMgrInfo> {

    public int compare(WbMgrInfo oA, WbMgrInfo oB) {
        return Long.compare(oA.getGrpId(), oB.getGrpId());
    }
}
