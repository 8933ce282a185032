/*
 * Immutable pair of a slave hostname and the number of jobs running on that slave, both fixed at
 * construction.
 */
package dranovel.jobserver.mesos;

public class MesosSlaveRunInfo {

    private int numJobsRunningOnSlave = 0;
    private String slaveHostname = null;
    
    
    public MesosSlaveRunInfo(String slaveHostname, int numJobsRunningOnSlave)  {
        this.slaveHostname = slaveHostname;
        this.numJobsRunningOnSlave = numJobsRunningOnSlave;
    }
    
    public int getNumJobsRunningOnSlave() {
        return numJobsRunningOnSlave;
    }

    public String getSlaveHostname() {
        return slaveHostname;
    }

}
