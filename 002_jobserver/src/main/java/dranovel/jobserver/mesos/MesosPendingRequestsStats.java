/*
 * Carries a serializable snapshot of pending resource requests: total, mean and peak cpu and
 * memory figures, the requests mapped by queue and by partition, and when an offer last matched.
 * Every value comes in through a setter, and the two maps are stored and returned as given.
 */
package dranovel.jobserver.mesos;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

public class MesosPendingRequestsStats implements Serializable {

    private double cpuSum = 0.0;
    private double memSum = 0.0;
    private double cpuAvg = 0.0;
    private double memAvg = 0.0;
    private double cpuMax = 0.0;
    private double memMax = 0.0;
    /**
     * This object's own Date instance, filled by copying the time rather than by keeping the
     * caller's object.
     */
    private Date lastOfferMatchedDate = null;
    private Map<Long, QueueResourceReq> requestedQueueMap = null;
    private Map<Long, QueueResourceReq> requestedPartitionMap = null;
    

    public MesosPendingRequestsStats() {
    }


    /**
     * @return the lastOfferMatchedDate
     */
    public Date getLastOfferMatchedDate() {
        // Returns the internal Date itself, so changes made through it alter this object.
        return lastOfferMatchedDate;
    }

    public double getCpuAvg() {
        return cpuAvg;
    }

    public double getCpuSum() {
        return cpuSum;
    }

    public double getMemAvg() {
        return memAvg;
    }

    public double getMemSum() {
        return memSum;
    }


    public double getCpuMax() {
        return cpuMax;
    }

    public double getMemMax() {
        return memMax;
    }
    
    public void setCpuAvg(double cpuAvg) {
        this.cpuAvg = cpuAvg;
    }

    public void setCpuMax(double cpuMax) {
        this.cpuMax = cpuMax;
    }

    public void setCpuSum(double cpuSum) {
        this.cpuSum = cpuSum;
    }

    public void setMemAvg(double memAvg) {
        this.memAvg = memAvg;
    }

    public void setMemMax(double memMax) {
        this.memMax = memMax;
    }

    public void setMemSum(double memSum) {
        this.memSum = memSum;
    }

    /**
     * @return the requestedPartitionMap
     */
    public Map<Long, QueueResourceReq> getRequestedPartitionMap() {
        return requestedPartitionMap;
    }

    /**
     * @param requestedPartitionMap the requestedPartitionMap to set
     */
    public void setRequestedPartitionMap(Map<Long, QueueResourceReq> requestedPartitionMap) {
        this.requestedPartitionMap = requestedPartitionMap;
    }

    /**
     * @return the requestedQueueMap
     */
    public Map<Long, QueueResourceReq> getRequestedQueueMap() {
        return requestedQueueMap;
    }

    /**
     * @param requestedQueueMap the requestedQueueMap to set
     */
    public void setRequestedQueueMap(Map<Long, QueueResourceReq> requestedQueueMap) {
        this.requestedQueueMap = requestedQueueMap;
    }

    /**
     * @param lastOfferMatchedDate the lastOfferMatchedDate to set
     */
    void setLastOfferMatchedDate(Date lastOfferMatchedDate) {
        // A null argument leaves the previous date unchanged rather than clearing it.
        if (lastOfferMatchedDate == null)  {
            return;
        }
        // The Date is created once and afterwards only its time is updated, so the caller's Date
        // is never shared; a later change to the passed Date does not affect this value.
        if (this.lastOfferMatchedDate == null)  {
            this.lastOfferMatchedDate = new Date(); 
        }
        this.lastOfferMatchedDate.setTime(lastOfferMatchedDate.getTime());
    }


}
