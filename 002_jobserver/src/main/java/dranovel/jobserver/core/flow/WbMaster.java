/*
 * Keeps one WbManager per resource group in a map keyed by the group id as a Long, builds them
 * from persisted rows in start(), and routes admin requests to the matching manager: freeze and
 * thaw, pool sizes, nodes, cluster type, job kills and remote completions. Persisted changes go to
 * PersWbMaster first and reach the in-memory manager only if that write succeeds, so a
 * SQLException leaves the manager unchanged and the method returns false. A second map holds
 * one-time entries that are counted in totals and listings and joined at shutdown. shutdown() does
 * nothing until start() has run, and it joins every thread before clearing both maps.
 */
package dranovel.jobserver.core.flow;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import dranovel.common.db.DbConnection;
import dranovel.common.util.Debug;
import dranovel.jobserver.core.log.SysLog;
import dranovel.jobserver.util.ResourceFactory;

/*
 * This is the singleton class for the entire server
 *
 */
public class WbMaster
{
    /**
     * Singleton pattern
     *
     */
    private static WbMaster _oSelf = null ;

    /**
     * The instance is created lazily under the class lock, so concurrent first calls all receive
     * the same object.
     */
    public static synchronized WbMaster getInstance()
    {
        if( _oSelf != null )
            return _oSelf ;

        _oSelf = new WbMaster() ;
        return _oSelf ;
    }

    /**
     * Maps each group id, boxed as a Long, to its WbManager; lookups below build a new Long from
     * the primitive id so equals-based keys match.
     */
    private Map _hmWbMgrList = Collections.synchronizedMap( new HashMap() ) ;

    /**
     * One-time entries: the listing methods read the keys as OneTimeJP, while shutdown reads the
     * values as Thread objects to join.
     */
    private Map _hmOneTimeList = Collections.synchronizedMap( new HashMap() ) ;

    /**
     * Set by shutdown and cleared by start, so a repeated shutdown returns at once until the
     * server is started again.
     */
    private boolean _bShutdown = false ;

    private PersWbMaster _oPersWbMaster = new PersWbMaster() ;

    // indicates if start() method executed or not
    private boolean _bIsStarted = false ;


    /**
     * Private constructor, for singleton implementation
     *
     */
    private WbMaster()
    {
    }


    /**
     * Closes each manager but leaves both maps and the started and shutdown flags untouched.
     */
    public void close()
    {
        Iterator it = _hmWbMgrList.values().iterator() ;
        while( it.hasNext() )
        {
            WbManager wm = ( WbManager )it.next() ;
            wm.close() ;
        }
    }


    /**
     * The first row must be the root group, and the check reads only the row at index 0, so it
     * depends on the order getWbMgrInfoList returns; for example, rows beginning with group 3 fail
     * even if group 1 appears later.
     */
    public synchronized ArrayList start( DbConnection dbConn )
        throws SQLException
    {
        _bShutdown = false ;

        ArrayList arrList = _oPersWbMaster.getWbMgrInfoList( dbConn ) ;
        // An empty table is treated as fatal: it is logged, then thrown as an unchecked exception.
        if( arrList.size() == 0 )
        {
            SysLog.getInstance().logError( "No records found in table" ) ;
            throw new RuntimeException( "No records found in table" ) ;
        }

        // check if ROOT_GROUP (id=1) exists
        WbMgrInfo mgrInfo = ( WbMgrInfo )arrList.get( 0 ) ;
        if( mgrInfo.getGrpId() != 1 )
        {
            SysLog.getInstance().logError( "ROOT_GROUP not found" ) ;
            throw new RuntimeException( "ROOT_GROUP not found" ) ;
        }

        WbManager wm = null ;
        // Set before any manager is built, so if a later row throws part-way through, shutdown
        // still joins the managers already created.
        _bIsStarted = true ;

        for( Iterator it = arrList.iterator(); it.hasNext(); )
        {
            WbMgrInfo info = ( WbMgrInfo )it.next() ;
            wm = createWbMgr( info );
            // Nodes are loaded only when the product is not the standard one and the row uses
            // remote agents; otherwise the Mesos branch is tried. A standard product with remote
            // agents and no Mesos loads nothing here.
            if( !ResourceFactory.getInstance().getMuftah().isStandardProduct() && info.isUseRemoteAgents() )
                loadNodes( wm, dbConn ) ;
            else if( info.isUseMesos() )
                loadSlaveTasks( ) ;
        }

        return arrList ;
    }


    /**
     * Returns false both for an unknown group and for a failed database write; in the second case
     * the manager is not frozen, because the persist step runs first.
     */
    public boolean freeze( DbConnection dbConn, long lGroupId )
    {
        WbManager wm = null ;
        wm = ( WbManager )_hmWbMgrList.get( new Long( lGroupId ) ) ;
        if( wm == null )
        {
            return false ;
        }

        try
        {
            _oPersWbMaster.freeze( dbConn, lGroupId );
            wm.freeze() ;
            return true ;
        }
        catch( SQLException e )
        {
            SysLog.getInstance().logError( "Failed to freeze wbmanager", e ) ;

            return false ;
        }

    }


    public boolean thaw( DbConnection dbConn, long lGroupId )
    {
        WbManager wm = null ;
        wm = ( WbManager )_hmWbMgrList.get( new Long( lGroupId ) ) ;
        if( wm == null )
        {
            return false ;
        }

        try
        {
            _oPersWbMaster.thaw( dbConn, lGroupId ) ;
            wm.thaw() ;

            return true ;
        }
        catch( SQLException e )
        {
            SysLog.getInstance().logError( "Failed to thaw wbmanager", e ) ;
            return false ;
        }
    }


    /**
     * Same flow as freeze, but it persists and applies only the local freeze flag.
     */
    public boolean freezeLocal( DbConnection dbConn, long lGroupId )
    {
        WbManager wm = null ;
        wm = ( WbManager )_hmWbMgrList.get( new Long( lGroupId ) ) ;
        if( wm == null )
        {
            return false ;
        }

        try
        {
            _oPersWbMaster.freezeLocal( dbConn, lGroupId );
            wm.freezeLocal() ;

            return true ;
        }
        catch( SQLException e )
        {
            SysLog.getInstance().logError( "Failed to freeze wbmanager", e ) ;
            return false ;
        }
    }


    /**
     * Mirror of freezeLocal; a SQLException leaves the manager's local state as it was.
     */
    public boolean thawLocal( DbConnection dbConn, long lGroupId )
    {
        WbManager wm = null ;
        wm = ( WbManager )_hmWbMgrList.get( new Long( lGroupId ) ) ;
        if( wm == null )
        {
            return false ;
        }

        try
        {
            _oPersWbMaster.thawLocal( dbConn, lGroupId );
            wm.thawLocal() ;

            return true ;
        }
        catch( SQLException e )
        {
            SysLog.getInstance().logError( "Failed to thaw wbmanager", e ) ;
            return false ;
        }
    }


    /**
     * Adds the used pool size of every group manager and every one-time entry; for example, groups
     * using 3 and 2 plus one entry using 1 give 6.
     */
    public int getTotalRunningWbs()
    {
        int iSum = 0 ;
        WbManager wm = null ;
        Iterator it = _hmWbMgrList.values().iterator() ;
        while( it.hasNext() )
        {
            wm = ( WbManager )it.next() ;
            iSum += wm.getUsedPoolSize() ;
        }

        it = _hmOneTimeList.values().iterator() ;
        while( it.hasNext() )
        {
            wm = ( WbManager )it.next() ;
            iSum += wm.getUsedPoolSize() ;
        }

        return iSum ;
    }


    /**
     * Returns 0, not -1, when no manager matches the group. The scan compares getResourceGroup
     * rather than the map key and stops at the first match.
     */
    public int getRunningWbs( long grpId )
    {
        // -1 stands for the one-time jobs
        if( grpId == -1 )
            return _hmOneTimeList.size() ;

        int iSum = 0 ;
        WbManager wm = null ;

        Iterator it = _hmWbMgrList.values().iterator() ;
        while( it.hasNext() )
        {
            wm = ( WbManager )it.next() ;
            if( wm.getResourceGroup() == grpId )
            {
                iSum = wm.getUsedPoolSize() ;
                break ;
            }
        }

        return iSum ;
    }


    /**
     * -1 marks an unknown group so callers can tell it apart from a real size of 0.
     */
    public int getMaxPoolSize( long grpId )
    {
        int iSize = 0 ;
        WbManager wm = ( WbManager )_hmWbMgrList.get( new Long( grpId ) ) ;
        if( wm == null )
        {
            return -1 ;
        }

        iSize = wm.getMaxPossiblePoolSize() ;
        return iSize ;
    }


    /**
     * Returns 0 once the change is handed to the manager, or -1 if the group is unknown; nothing
     * is written to the database here.
     */
    public int changeNodeMaxSize( long grpId, String nodeName, int maxSize )
    {
        WbManager wm = ( WbManager )_hmWbMgrList.get( new Long( grpId ) ) ;
        if( wm == null )
        {
            return -1 ;
        }

        wm.changeNodeMaxSize( nodeName, maxSize ) ;

        return 0 ;
    }

    public int changeNodeState( long grpId, String nodeName, boolean freeze, int state )
    {
        WbManager wm = ( WbManager )_hmWbMgrList.get( new Long( grpId ) ) ;
        if( wm == null )
        {
            return -1 ;
        }

        wm.changeNodeState( nodeName, freeze, state ) ;

        return 0 ;
    }

    /**
     * An unknown group yields an empty immutable list rather than null.
     */
    public List<AgentInfo> getNodeAgentInfo( long grpId )
    {
        WbManager wm = ( WbManager )_hmWbMgrList.get( new Long( grpId ) ) ;
        if( wm == null )
        {
            return Collections.emptyList() ;
        }

        return wm.getNodeAgentInfo();
    }

    /**
     * Does nothing for an unknown pool id.
     */
    public void checkNodeServerStatus(long poolId) {
        WbManager wm = ( WbManager )_hmWbMgrList.get( new Long(poolId) ) ;
        if( wm == null )
        {
            return ;
        }
        wm.checkNodeServerStatus() ;
    }

    /**
     * The nodeName argument is ignored; returns -1 for an unknown group and 0 otherwise.
     */
    public int addNode( String nodeName, String address, int size,
        boolean frozen, boolean enabled, long grpId )
    {
        WbManager wm = ( WbManager )_hmWbMgrList.get( new Long( grpId ) ) ;
        if( wm == null )
        {
            return -1 ;
        }

        // the address is used as the node name as well
        wm.addNode( address, address, size, frozen, enabled );

        return 0 ;
    }

    /**
     * Wraps the single name in a one-element array because the manager deletes nodes in batches.
     */
    public int deleteNode( long grpId, String nodeName )
    {
        WbManager wm = ( WbManager )_hmWbMgrList.get( new Long( grpId ) ) ;
        if( wm == null )
        {
            return -1 ;
        }

        String[] arr = new String[1] ;
        arr[0] = nodeName ;
        wm.deleteNodes( arr );

        return 0 ;

    }


    /**
     * Builds a fresh snapshot per group that combines the manager's own figures with
     * SuperScheduler's per-group scheduler thread pool size and enabled flag. The effective size
     * is set afterwards because this constructor does not take it.
     */
    public ArrayList getWbManagerInfo()
    {
        ArrayList arrList = new ArrayList() ;
        WbManager wm = null ;
        SuperScheduler ss = SuperScheduler.getInstance() ;
        WbMgrInfo mgrInfo ;

        Iterator it = _hmWbMgrList.values().iterator() ;
        while( it.hasNext() )
        {
            wm = ( WbManager )it.next() ;
            if( wm != null )
            {
                mgrInfo = new WbMgrInfo( wm.getName(), wm.getResourceGroup(),
                    wm.getMaxPossiblePoolSize(), wm.getMaxLocalSize(), ss.getSchedThreadPoolSize( wm.getResourceGroup() ),
                    ss.isEnabled( wm.getResourceGroup() ), wm.isFrozen(), wm.getUsedPoolSize(),
                    wm.isMesosPartition(), wm.getMesosDefaultCPUSizeRequest(), wm.getMesosQueueType(), wm.isUseRemoteAgents() );
                mgrInfo.setMaxEffSize( wm.getMaxEffPoolSize() );
                arrList.add( mgrInfo );
            }
        }

        return arrList ;
    }


    /**
     * Returns null for an unknown group; uses the shorter WbMgrInfo constructor, so scheduler and
     * Mesos fields are not filled.
     */
    public WbMgrInfo getWbManagerInfo( long lGroupId )
    {
        Debug.print_2( "getWbManagerInfo: Enter", this ) ;

        WbManager wm = null ;
        wm = ( WbManager )_hmWbMgrList.get( new Long( lGroupId ) ) ;
        if( wm == null )
            return null ;

        Debug.print_3( "getWbManagerInfo: grpId=" + lGroupId, this ) ;
        WbMgrInfo mgrInfo = new WbMgrInfo( wm.getName(), lGroupId,
                wm.getMaxPossiblePoolSize(), wm.getMaxEffPoolSize(), wm.isFrozen(), wm.getUsedPoolSize() ) ;

        Debug.print_2( "getWbManagerInfo: Exit", this ) ;
        return mgrInfo ;
    }


    public WbManager getWbManager( long grpId )
    {
        return ( WbManager )_hmWbMgrList.get( new Long( grpId ) ) ;
    }


    /**
     * Both limits are persisted first; the manager receives the new sizes only if the write
     * succeeds.
     */
    public boolean setMaxPoolSize( DbConnection dbConn, long grpId, int maxSize, int maxLocalSize )
    {
        Debug.print_2( "WbMaster.setMaxPoolSize: Enter", this ) ;

        WbManager wm = ( WbManager )_hmWbMgrList.get( new Long( grpId ) ) ;
        if( wm == null )
        {
            return false ;
        }

        try
        {
            _oPersWbMaster.setMaxPoolSize( dbConn, grpId, maxSize, maxLocalSize );
            wm.setMaxLocalPoolSize( maxSize, maxLocalSize );

            return true ;
        }
        catch( SQLException e )
        {
            SysLog.getInstance().logError( "Failed to set new max pool size=" + maxSize, e ) ;

            return false ;
        }
    }


    /**
     * Returns at once if the server was never started or is already shut down. One-time threads
     * are joined first, then each manager's thread, and only then are the maps cleared.
     */
    public void shutdown() throws InterruptedException
    {
        if( _bShutdown || ! _bIsStarted )
            return ;

        ArrayList lstOneTime = null ;
        Thread thrd1 = null ;

        // Wait for all one-time threads to exit
        synchronized( this )
        {
            // The one-time values are copied under this object's lock, which is also the lock
            // exitOneTime takes, so removals cannot change the copy while it is being built.
            lstOneTime = new ArrayList( _hmOneTimeList.size() ) ;
            for( Iterator it = _hmOneTimeList.values().iterator(); it.hasNext(); )
            {
                lstOneTime.add( it.next() ) ;
            }
        }

        // The joins run outside the lock, so an entry that calls exitOneTime while finishing is
        // not blocked by this method. Each join waits with no timeout.
        for( Iterator it2 = lstOneTime.iterator(); it2.hasNext(); )
        {
            thrd1 = ( Thread )it2.next() ;
            thrd1.join() ;
        }

        SysLog.getInstance().logMsg( "All OneTimeJP are shutdown" ) ;

        Iterator it = _hmWbMgrList.values().iterator() ;
        WbManager wm = null ;
        while( it.hasNext() )
        {
            // Each manager's thread is joined in turn; a thread that never ends blocks shutdown
            // here.
            wm = ( WbManager )it.next() ;
            thrd1 = wm.getThread() ;
            thrd1.join() ;

            SysLog.getInstance().logMsg( "WbManager Shutdown group id=" + wm.getResourceGroup() ) ;
        }

        // Cleared only after every join returns, so an InterruptedException thrown above leaves
        // both maps and the shutdown flag as they were.
        _hmOneTimeList.clear() ;
        _hmWbMgrList.clear() ;
        _bShutdown = true ;

        SysLog.getInstance().logMsg( "WbMaster Shutdown complete" ) ;
    }


    /**
     * Merges every manager's workbook state set with the state of each one-time entry, reading
     * those entries from the map's keys.
     */
    public ArrayList getAllWbsRunningList()
    {
        ArrayList allList = new ArrayList() ;
        WbManager wm = null ;
        Set wbSet = null ;

        Iterator it = _hmWbMgrList.values().iterator() ;
        while( it.hasNext() )
        {
            wm = ( WbManager )it.next() ;

            wbSet = wm.getWbStateSet() ;
            allList.addAll( wbSet ) ;
        }

        it = _hmOneTimeList.keySet().iterator() ;
        while( it.hasNext() )
        {
            OneTimeJP oneTime = ( OneTimeJP )it.next() ;
            allList.add( oneTime.getWbState() ) ;
        }

        return allList ;

    }


    /**
     * -1 selects the one-time entries; an unknown group id gives an empty list.
     */
    public ArrayList getWbsRunningList( long grpId )
    {
        ArrayList alList = new ArrayList() ;
        WbManager wm = null ;

        if( grpId == -1 )
        {
            Iterator it = _hmOneTimeList.keySet().iterator() ;
            while( it.hasNext() )
            {
                OneTimeJP oneTime = ( OneTimeJP )it.next() ;
                alList.add( oneTime.getWbState() ) ;
            }
        }
        else
        {
            wm = ( WbManager )_hmWbMgrList.get( new Long( grpId ) ) ;
            if( wm != null )
                alList.addAll( wm.getWbStateSet() ) ;
        }

        return alList ;

    }


    public ArrayList getWbStateInfoList()
    {
        ArrayList arrList = new ArrayList() ;
        Iterator it = _hmWbMgrList.values().iterator() ;
        WbManager wm = null ;

        while( it.hasNext() )
        {
            wm = ( WbManager )it.next() ;
            arrList.addAll( wm.getWbStateInfoList() ) ;
        }

        return arrList ;
    }


    /**
     * Returns a new empty list for an unknown group, so callers can iterate without a null check.
     */
    public List<WbStateInfo> getWbStateInfoList( long grpId )
    {
        WbManager wm = null ;

        wm = ( WbManager )_hmWbMgrList.get( new Long( grpId ) ) ;
        if( wm == null )
            return new ArrayList<WbStateInfo>() ;
        return wm.getWbStateInfoList() ;
    }


    /**
     * A kill request for an unknown group is silently ignored.
     */
    public void killRunningJob( long grpId, long wbId, String stReason )
    {
        WbManager wm = null ;
        wm = ( WbManager )_hmWbMgrList.get( new Long( grpId ) ) ;
        if( wm == null )
            return ;

        wm.killRunningJob( wbId, stReason ) ;
    }


    /**
     * Removes by key and is synchronized on this object, so it cannot run while shutdown copies
     * the one-time values.
     */
    synchronized void exitOneTime( OneTimeJP oneTime )
    {
        _hmOneTimeList.remove( oneTime ) ;
    }


    /**
     * add a workbook group manager dynamically
     *
     */
    public boolean addWbMgr( long grpId, String name, int size, int localSize, boolean frozen, boolean frozenLocal )
    {
        // Returns false for a group already present and leaves the existing manager untouched; the
        // new manager is only held in memory, not persisted.
        if( _hmWbMgrList.containsKey( new Long( grpId ) ) )
        {
            // entry already exists
            return false ;
        }

        createWbMgr( new WbMgrInfo( name, grpId, size, localSize, frozen, frozenLocal ) ) ;

        return true ;
    }


    /* create a new workbook manager and link it to the
     * queue */
    private WbManager createWbMgr( WbMgrInfo mgrInfo )
    {
        // Mesos groups get no local pool; for example, a row with a local size of 4 and Mesos on
        // builds a manager with a local size of 0.
        int maxLocalSize = mgrInfo.getMaxLocalSize() ;
        if( mgrInfo.isUseMesos() )
            // use max local pool size = 0 in this case
            maxLocalSize = 0 ;

        WbManager wm = new WbManager( mgrInfo.getName(), mgrInfo.getGrpId(),
                mgrInfo.getMaxPossibleSize(), maxLocalSize, mgrInfo.isFrozen(), mgrInfo.isFrozenLocal() ) ;

        // The manager is put in the map and registered with the Queue before setup, and start
        // receives the MiniQueue returned by that registration.
        _hmWbMgrList.put( new Long( mgrInfo.getGrpId() ), wm ) ;
        MiniQueue mQ = Queue.getInstance().registerJP( mgrInfo.getGrpId(), wm ) ;
        wm.setup() ;

        // Mesos takes precedence: if a row has both Mesos and remote agents set, only the Mesos
        // settings are applied.
        if( mgrInfo.isUseMesos() )
        {
            wm.setUseMesos( true );
            wm.addMesos();
            wm.setMesosDefaultCPUSizeRequest( mgrInfo.getMesosCpuSize() );
            wm.setMesosDefaultMemSizeRequest( mgrInfo.getMesosMemSize() );
            wm.setMesosQueueType( mgrInfo.getMesosQueueType() );
        }
        else if( mgrInfo.isUseRemoteAgents() )
            wm.setUseRemoteAgents( true );

        wm.start( mQ ) ;

        return wm ;
    }


    public void reinstatePendingJob( long lGroupId )
    {
    }


    /**
     * Turns the group's agent list into five parallel arrays, where index i describes the same
     * agent in each array, and adds them in a single batch. An empty list adds zero nodes.
     */
    private void loadNodes( WbManager wm, DbConnection dbConn )
        throws SQLException
    {
        PersNodeManager pnodeMgr = new PersNodeManager() ;
        List lstAgents = pnodeMgr.getAgentInfoListByPartition( dbConn, wm.getResourceGroup() ) ;

        String[] arrNodes = new String[lstAgents.size()] ;
        String[] arrAddresses = new String[lstAgents.size()] ;
        int[] arrSizes = new int[lstAgents.size()] ;
        boolean[] arrFrozens = new boolean[lstAgents.size()] ;
        boolean[] arrEnables = new boolean[lstAgents.size()] ;

        int i = 0 ;
        for( Iterator it = lstAgents.iterator(); it.hasNext(); )
        {
            AgentInfo agent = ( AgentInfo )it.next() ;
            arrNodes[i] = agent.getHostname() ;
            // The hostname serves as both node name and address, matching what addNode does with
            // the address.
            arrAddresses[i] = agent.getHostname() ;
            arrSizes[i] = agent.getMaxSize() ;
            // The frozen flag is the negation of the agent-partition relation flag, so an agent
            // with that flag true is added unfrozen.
            arrFrozens[i] = ! agent.isFrozenAgentPartitionRel() ;
            arrEnables[i] = agent.isActiveAgent() ;

            i ++ ;
        }

        wm.addNodes( arrNodes, arrAddresses, arrSizes, arrFrozens, arrEnables ) ;
    }


    /**
     * Forwards a finished remote job to its group's manager; completions for an unknown group are
     * dropped.
     */
    public void remoteJobCompleted( long lGroupId, long wbId, String nodeName,
        int exitStatus, int exitStatusMisc, int exitStatusDjb,
        long startTime, long endTime, int timeOutSec )
    {
        WbManager wm = null ;
        wm = ( WbManager )_hmWbMgrList.get( new Long( lGroupId ) ) ;
        if( wm == null )
            return ;

        wm.remoteJobCompleted( wbId, nodeName, exitStatus, exitStatusMisc, exitStatusDjb,
            startTime, endTime, timeOutSec ) ;
    }


    /**
     * The new type is persisted first; if that fails, the manager's flags stay as they were. Only
     * the two usage flags and the default memory request change here: nodes and pool sizes are
     * left as they are.
     */
    public boolean updateClusterType( DbConnection dbConn, long lGroupId, int clusterType, int memSize )
    {
        Debug.print_2( "WbMaster.updateClusterType: Enter", this ) ;

        WbManager wm = ( WbManager )_hmWbMgrList.get( new Long( lGroupId ) ) ;
        if( wm == null )
        {
            return false ;
        }

        try
        {
            _oPersWbMaster.setClusterType( dbConn, lGroupId, clusterType, memSize );

            // 2: neither Mesos nor remote agents, 1: remote agents, otherwise Mesos
            if( clusterType == 2 )
            {
                wm.setUseMesos( false );
                wm.setUseRemoteAgents( false );
            }
            else if( clusterType == 1 )
            {
                wm.setUseMesos( false );
                wm.setUseRemoteAgents( true );
            }
            else
            {
                wm.setUseMesos( true );
                wm.setUseRemoteAgents( false );
            }
            // The memory size is applied for every cluster type, not only for Mesos.
            wm.setMesosDefaultMemSizeRequest( memSize );

            return true ;
        }
        catch( SQLException e )
        {
            SysLog.getInstance().logError( "Failed to change cluster type", e ) ;

            return false ;
        }
    }


    private void loadSlaveTasks( )
    {

    }
}
