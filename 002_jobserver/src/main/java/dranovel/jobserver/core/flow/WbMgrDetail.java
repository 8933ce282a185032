/*
 * Serializable carrier for one group's settings, pairing each optional field with a flag that
 * records whether a caller supplied it, so a consumer can apply only the fields that were given.
 * Which flags start true depends on the constructor: the id-only constructor sets none, the full
 * one sets six, and the JVM-options one sets four. Each flagged setter raises its flag; the Mesos
 * memory size shares storage with the external JVM memory limit.
 */
package dranovel.jobserver.core.flow;

import java.io.Serializable;

public class WbMgrDetail
    implements Serializable
{
    private String     _stName = null ;
    private long       _lGrpId = -1 ;
    private boolean    _bFreeze = false ;
    private int        _iSize = 0 ;
    /**
     * Defaults to -1 and no constructor or setter changes it, so getRunningSize always returns -1.
     */
    private int        _iRunningSize = -1 ;
    
    /**
     * Scheduler thread size and enabled flag keep these defaults unless the full constructor is
     * used.
     */
    private int        _iSchedThreadSize = 2 ;
    
    private boolean    _bSchedEnabled = true ;

    private String     _stAlertAddresses = null ;
    private int        _iExtJvmMode = 0 ;
    private int        _iExtJvmMaxMem = 0 ;
    private String     _stOtherJvmOptions = null ;
    private boolean    _bUseRemoteAgents = false ;
    
    private boolean    _bMesosEnabled = false;
    /**
     * Mesos queue type 2 and CPU size 1 stay in effect unless the full constructor or the setters
     * change them.
     */
    private int        _iMesosQueueType = 2;
    private int        _iMesosCpuSize = 1;
      
    /**
     * Only setMesosMemSize raises this flag; no constructor sets it to true.
     */
    private boolean    _isSetMesosMemSize = false ;
    private boolean    _isSetMesosQueueType = false ;
    private boolean    _isSetMesosCpuSize = false ;
    // "set" flags telling which fields were explicitly set
    private boolean    _isSetAlertAddresses = false ;
    private boolean    _isSetExtJvmMode = false ;
    private boolean    _isSetExtJvmMaxMem = false ;
    private boolean    _isSetOtherJvmOptions = false ;
    
    /**
     * The local size and local freeze flag have no "set" flags and are changed only through their
     * setters.
     */
    private int        _iLocalMaxSize = 0 ;
    private boolean    _bLocalFrozen = false ;
    
    
    private WbMgrDetail()
    {
        // to prevent public instantiation
    }
    
    
    /**
     * Only the id is set, so every "set" flag is false and the other fields keep their defaults.
     */
    public WbMgrDetail( long lGrpId )
    {
        super() ;
        _lGrpId = lGrpId ;
    }
    
    
    /**
     * Raises every "set" flag except the Mesos memory one; the Mesos enabled flag has no "set"
     * flag of its own.
     */
    public WbMgrDetail( String stName, long lGrpId, int iSize, 
        int iSchedThreadSize, boolean bSchedEnabled, boolean bFreeze, boolean bUseRemoteAgents,
        String stAlertAddresses, int iExtJvmMode, int iExtJvmMaxMem, String stOtherJvmOptions,
        boolean bMesosPartition, int iMesosQueueType, int iMesosCpuSize )
    {
        super() ;
        _stAlertAddresses = stAlertAddresses ;
        _iExtJvmMode = iExtJvmMode ;
        _iExtJvmMaxMem = iExtJvmMaxMem ;
        _stOtherJvmOptions = stOtherJvmOptions ;
        _stName = stName ;
        _lGrpId = lGrpId ;
        _bFreeze = bFreeze ;
        _iSize = iSize ;
        _iSchedThreadSize = iSchedThreadSize ;
        _bSchedEnabled = bSchedEnabled ; 
        _bUseRemoteAgents = bUseRemoteAgents ;
        
        _bMesosEnabled = bMesosPartition;
        _iMesosQueueType = iMesosQueueType ;
        _iMesosCpuSize = iMesosCpuSize ;
        
        _isSetAlertAddresses = true ;
        _isSetExtJvmMode = true ;
        _isSetExtJvmMaxMem = true ;
        _isSetOtherJvmOptions = true ;
        _isSetMesosQueueType = true ;
        _isSetMesosCpuSize = true ;
    }

    
    /**
     * Raises only the alert and JVM flags; name, sizes and Mesos fields keep their defaults.
     */
    public WbMgrDetail( long lGrpId, String stAlertAddresses, int iExtJvmMode, 
        int iExtJvmMaxMem, String stOtherJvmOptions )
    {
        super() ;
        _lGrpId = lGrpId ;
        _stAlertAddresses = stAlertAddresses ;
        _iExtJvmMode = iExtJvmMode ;
        _iExtJvmMaxMem = iExtJvmMaxMem ;
        _stOtherJvmOptions = stOtherJvmOptions ;
        
        _isSetAlertAddresses = true ;
        _isSetExtJvmMode = true ;
        _isSetExtJvmMaxMem = true ;
        _isSetOtherJvmOptions = true ;
    }
    
    
    public long getGrpId()
    {
        return _lGrpId ;
    }
    
    
    public boolean isUseRemoteAgents()
    {
        return _bUseRemoteAgents ;
    }
    
    
    public boolean isFrozen()
    {
        return _bFreeze ;
    }

    
    public boolean isLocalFrozen()
    {
        return _bLocalFrozen ;
    }
    
    
    public void setLocalFrozen( boolean bLocalFrozen )
    {
        _bLocalFrozen = bLocalFrozen ;
    }
    
    
    public String getName()
    {
        return _stName ;
    }
    
    
    public int getSize()
    {
        return _iSize ;
    }
    
    
    public int getRunningSize()
    {
        return _iRunningSize ;
    }
    
    
    public int getSchedulerSize()
    {
        return _iSchedThreadSize ;
    }
    
    
    public boolean isSchedulerEnabled()
    {
        return _bSchedEnabled ;
    }
    
    
    public boolean isSetAlertAddresses()
    {
        return _isSetAlertAddresses ;
    }
    
    
    public String getAlertAddresses()
    {
        return _stAlertAddresses ;
    }
    
    
    public void setAlertAddresses( String stAlertAddresses )
    {
        _isSetAlertAddresses = true ;
        _stAlertAddresses = stAlertAddresses ;
    }
    
    
    public boolean isSetExtJvmMode()
    {
        return _isSetExtJvmMode ;
    }
    
    
    public int getExtJvmMode()
    {
        return _iExtJvmMode ;
    }
    
    
    public void setExtJvmMode( int iExtJvmMode )
    {
        _isSetExtJvmMode = true ;
        _iExtJvmMode = iExtJvmMode ;
    }

    
    public boolean isSetExtJvmMaxMem()
    {
        return _isSetExtJvmMaxMem ;
    }
    
    
    public int getExtJvmMaxMem()
    {
        return _iExtJvmMaxMem ;
    }
    
    
    public void setExtJvmMaxMem( int iExtJvmMaxMem )
    {
        _isSetExtJvmMaxMem = true ;
        _iExtJvmMaxMem = iExtJvmMaxMem ;
    }

    
    public boolean isSetOtherJvmOptions()
    {
        return _isSetOtherJvmOptions ;
    }
    
    
    public String getOtherJvmOptions()
    {
        // A null value is returned as an empty string, yet the "set" flag still reflects the call;
        // for example, after setOtherJvmOptions(null) the flag is true and the getter returns "".
        if ( _stOtherJvmOptions == null )
            return "" ;
        return _stOtherJvmOptions ;
    }
    
    
    public void setOtherJvmOptions( String stOtherJvmOptions )
    {
        _isSetOtherJvmOptions = true ;
        _stOtherJvmOptions = stOtherJvmOptions ;
    }
    
    
    public void setLocalMaxSize( int iLocalMaxSize )
    {
        _iLocalMaxSize = iLocalMaxSize ;
    }
    
    
    public int getLocalMaxSize()
    {
        return _iLocalMaxSize ;
    }
    
    public boolean isMesosEnabled()
    {
        return _bMesosEnabled ;
    }
    
    
    /**
     * Changing the Mesos enabled flag raises no "set" flag.
     */
    public void setMesosEnabled( boolean bMesosEnabled )
    {
        _bMesosEnabled = bMesosEnabled ;
    }
    
    
    public int getMesosQueueType()
    {
        return _iMesosQueueType ;
    }
    
    
    public void setMesosQueueType( int iMesosQueueType )
    {
        _isSetMesosQueueType = true ;
        _iMesosQueueType = iMesosQueueType ;
    }

    
    public boolean isSetMesosQueueType()
    {
        return _isSetMesosQueueType ;
    }


    public int getMesosCpuSize()
    {
        return _iMesosCpuSize ;
    }
    

    public void setMesosCpuSize( int iMesosCpuSize )
    {
        _isSetMesosCpuSize = true ;
        _iMesosCpuSize = iMesosCpuSize ;
    }

    
    public boolean isSetMesosCpuSize()
    {
        return _isSetMesosCpuSize ;
    }

    
    // re-use field: ExtJvmMaxMem to reexpress as Mesos MemSize
    public int getMesosMemSize()
    {
        return _iExtJvmMaxMem ;
    }
    
    /**
     * Writes the external JVM memory field, so getExtJvmMaxMem then returns this value, while
     * isSetExtJvmMaxMem stays as it was.
     */
    public void setMesosMemSize( int iMesosMemSize )
    {
        _isSetMesosMemSize = true ;
        _iExtJvmMaxMem = iMesosMemSize ;
    }
    
    
    public boolean isSetMesosMemSize()
    {
        return _isSetMesosMemSize ;
    }

}
