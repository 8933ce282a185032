/*
 * Abstract holder of nested types: PartitionSlave wraps a name, SlaveRequest pairs a slave with
 * whole-number cpu and memory amounts fixed at construction, and SlaveResult is a package-private
 * callback for a slave that is running, finished or failed.
 */
package dranovel.jobserver.mesos;

public abstract class MesosUtil
{
    public static class PartitionSlave  {
        String name;
        public PartitionSlave(String string)  {
            name = string;
        }
    }
    
    public static class SlaveRequest  {
        PartitionSlave slave;
        final int cpus;
        final int mem;
        
        public SlaveRequest(PartitionSlave slave, final int cpus, final int mem)  {
            this.slave = slave;
            this.cpus = cpus;
            this.mem = mem;
        }
    }
    
    interface SlaveResult {
        public void running(PartitionSlave oPortSlave);
        
        public void finished(PartitionSlave oPortSlave);
        
        public void failed(PartitionSlave oPortSlave);
        
    }
}
