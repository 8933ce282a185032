/*
 * Holds a serializable snapshot of an offer batch: total, mean and peak cpu and memory figures,
 * the offer count, the number of matched jobs, a time, and the offers themselves. Offers given to
 * setOffers are kept in a transient field until prepareOffersSerialization turns each one into its
 * protobuf bytes. That step must run before Java serialization for the offers to be written.
 * getOffersProtocolBuffers parses those bytes back into Offer objects on first use and caches the
 * result.
 */
package dranovel.jobserver.mesos;

import com.google.protobuf.InvalidProtocolBufferException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.apache.mesos.Protos;

public class MesosOffersStats implements Serializable {

    private double cpuSum = 0.0;
    private double memSum = 0.0;
    private double cpuAvg = 0.0;
    private double memAvg = 0.0;
    private double cpuMax = 0.0;
    private double memMax = 0.0;
    /**
     * Set by setOffers to the number of offers given, or 0 for null, and also by its own setter.
     */
    private int numSlaves = 0;
    private int numMatchedJobs = 0;
    private Date offerDate = null;
    
    //Either have to make serializable out of Mesos Offer Protos or keep orig transient and serialized ser.
    private transient Collection<Protos.Offer> offersOrig = null;
    /**
     * The protobuf bytes of each offer, which is the only form of the offers that survives
     * serialization.
     */
    private List<byte[]> offersSerialized = null;
    /**
     * Cache of the parsed offers; it is transient, so it is rebuilt from the bytes after
     * deserialization.
     */
    private transient List<Protos.Offer> offersDeserialized = null;
    


    public MesosOffersStats() {
    }

    
    /**
     * @return the numMatchedJobs
     */
    public int getNumMatchedJobs() {
        return numMatchedJobs;
    }

    /**
     * @param numMatchedJobs the numMatchedJobs to set
     */
    public void setNumMatchedJobs(int numMatchedJobs) {
        this.numMatchedJobs = numMatchedJobs;
    }

    /**
     * @return the offerDate
     */
    public Date getOfferDate() {
        return offerDate;
    }

    public int getNumSlaves() {
        return numSlaves;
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

    public void setNumSlaves(int numSlaves) {
        this.numSlaves = numSlaves;
    }

    /**
     * Reuses the existing Date when there is one and sets it to the given epoch milliseconds.
     */
    public void setOfferDate(long ltime) {
        if (offerDate == null)  {
            offerDate = new Date();
        }
        offerDate.setTime(ltime);
    }
    /**
     * @return the offers
     */
    public List<Protos.Offer> getOffersProtocolBuffers() throws InvalidProtocolBufferException {
        // Returns the cache when it is filled. Otherwise it returns null if no bytes were
        // prepared, or else parses every entry, and any parse may throw
        // InvalidProtocolBufferException.
        if ( offersDeserialized != null)  {
            return offersDeserialized;
        }
        if (offersSerialized == null)  {
            return null;
        }
        List<Protos.Offer> olist = new ArrayList<>();
        for (byte[] om : offersSerialized)  {
            olist.add(Protos.Offer.parseFrom(om));
        }
        offersDeserialized = olist;
        return offersDeserialized;
    }

    /**
     * @param offers the offers to set
     */
    public void setOffers(Collection<Protos.Offer> offers) {
        if (offers == null)  {
            numSlaves = 0;
        }
        else {
            numSlaves = offers.size();
        }
        // The offers are only stored here; their bytes are not produced until
        // prepareOffersSerialization runs.
        offersOrig = offers;
    }
    
    
    
    /**
     * Does nothing when no offers are pending, so a second call keeps the bytes from the first;
     * after conversion the original offers are released.
     */
    void prepareOffersSerialization() {
        if (offersOrig == null)  {
            return;
        }
        List<byte[]> oOfferBytes = new ArrayList<>();
        for (Protos.Offer oOfferCur : offersOrig) {
            oOfferBytes.add(oOfferCur.toByteArray());
        }
        offersSerialized = oOfferBytes;
        offersOrig = null;
    }

    
    
}
