package dranovel.jobserver.mesos;

import java.util.ArrayList;
import java.util.List;

import org.apache.mesos.Protos;

/**
 * Hands offer lists from the Mesos scheduler callback to the offer processing thread,
 * in a single producer / single consumer fashion.
 */
public class MesosOfferHolder {

    private List<Protos.Offer> _oOfferList = null;
    private boolean _bShutdown = false;


    public MesosOfferHolder() {
    }


    /**
     * Stores the latest offer list and wakes up the waiting consumer.
     */
    synchronized void triggerProcessResourceOffers(List<Protos.Offer> oOfferList)  {
        // Added to any list not yet taken, so every offer reaches the consumer.
        if (_oOfferList == null)  {
            _oOfferList = new ArrayList<>(oOfferList);
        }
        else  {
            _oOfferList.addAll(oOfferList);
        }
        notifyAll();
    }


    /*
     * Blocks until offers arrive; returns null once shut down.
     */
    public synchronized List<Protos.Offer> getMoreOffers() {
        // Waits only while nothing is pending, and shutdown is checked before offers, so shutdown
        // wins over a pending list. Interrupts are swallowed and the loop waits again.
        while (true) {
            if (_bShutdown)  {
                return null;
            }
            if (_oOfferList == null) {
                try {
                    wait();
                } catch (InterruptedException ex) { }
                continue;
            }
            List<Protos.Offer> oOfferListReturn = _oOfferList;
            // Cleared so each list is handed to the consumer once.
            _oOfferList = null;
            return (oOfferListReturn);
        }
    }


    public synchronized void shutdown()  {
        _bShutdown = true;
        notifyAll();
    }


}
