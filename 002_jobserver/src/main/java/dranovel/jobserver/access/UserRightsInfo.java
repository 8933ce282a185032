package dranovel.jobserver.access;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The rights of one user as UserAccess.getUserRightsInfo reads them for the login: whether the user
 * is disabled, holds all partitions or all job groups, and the lists of regions, partition ids and
 * job group ids granted one by one. A list stays empty when the matching "all" flag is set.
 */
public class UserRightsInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    public boolean bIsDisabled = false;
    public boolean bAllPartitions = false;
    public boolean bAllGroups = false;

    /** Region names (RegionView.REGION_*). */
    public ArrayList oRegionList = new ArrayList();
    /** Partition ids (Long). */
    public ArrayList oParitionList = new ArrayList();
    /** Job group ids (Long). */
    public ArrayList oGroupList = new ArrayList();

    public UserRightsInfo() {
    }
}
