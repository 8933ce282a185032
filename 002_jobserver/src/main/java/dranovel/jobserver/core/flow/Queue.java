package dranovel.jobserver.core.flow;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import dranovel.common.db.DbConnection;
import dranovel.jobserver.core.log.SysLog;

/**
 * The master job queue: one MiniQueue per partition (registered by WbMaster when it creates the
 * partition's manager) and the global lock over all of them.
 * <p>
 * The queue starts locked and its stored runs unloaded: whoever opens it (the server start, or
 * EJServerImp when the queue is enabled) calls loadData once and then unLock. While locked, runs
 * are still queued but none is taken out.
 */
public class Queue {

    private static Queue _oSelf = null;

    private Map<Long, MiniQueue> _hmQueues = Collections.synchronizedMap(new HashMap<Long, MiniQueue>());
    // read without the lock: the Mesos framework asks isLocked while it holds its request map,
    // which a queue load (through MiniQueue) may be waiting for
    private volatile boolean _bLocked = true;
    private volatile boolean _bPersistentQueueLoaded = false;

    private Queue() {
    }

    public static synchronized Queue getInstance() {
        if (_oSelf == null)
            _oSelf = new Queue();
        return _oSelf;
    }

    /**
     * Gives the partition its MiniQueue (made on first registration, kept for a manager created
     * again) fed to the given manager, locked when the master queue is.
     */
    public synchronized MiniQueue registerJP(long lGrpId, WbManager oWbManager) {
        MiniQueue oQueue = _hmQueues.get(Long.valueOf(lGrpId));
        if (oQueue == null) {
            oQueue = new MiniQueue(lGrpId);
            _hmQueues.put(Long.valueOf(lGrpId), oQueue);
        }
        oQueue.associateProcessor(oWbManager);
        if (_bLocked)
            oQueue.lock();
        else
            oQueue.unLock();
        return oQueue;
    }

    public synchronized void lock() {
        _bLocked = true;
        for (MiniQueue oQueue : queues())
            oQueue.lock();
    }

    public synchronized void unLock() {
        _bLocked = false;
        for (MiniQueue oQueue : queues())
            oQueue.unLock();
    }

    public boolean isLocked() {
        return _bLocked;
    }

    public boolean isPeristentQueueLoaded() {
        return _bPersistentQueueLoaded;
    }

    /**
     * Reads the stored runs of every registered partition back into its MiniQueue, in queue order,
     * then closes the queued runs whose stored row is gone. Called once the partitions exist.
     */
    public synchronized void loadData(DbConnection oConn) throws SQLException {
        for (MiniQueue oQueue : queues()) {
            PersistentQueue oStored = new PersistentQueue(oQueue.getGrpId());
            for (WbState oState : oStored.loadWbStates(oConn)) {
                // a queued run of a one-at-a-time job holds the job's turn again
                oState.oneAtTimeJobStartCheck();
                oQueue.simplePush(oState);
            }
        }
        new StatusTable().cleanupQueuedJobsThatDontExist(oConn);
        if (!oConn.getJdbcConnection().getAutoCommit())
            oConn.getJdbcConnection().commit();
        _bPersistentQueueLoaded = true;
        if (SysLog.getInstance() != null)
            SysLog.getInstance().logMsg("Persistent queue loaded");
    }

    /**
     * The runs queued in the partition, in queue order (empty for an unknown partition); lGrpId -1
     * gives the runs of all partitions, partition by partition.
     */
    public ArrayList getClonedList(long lGrpId) {
        if (lGrpId == -1) {
            ArrayList arAll = new ArrayList();
            for (MiniQueue oAll : queues())
                arAll.addAll(oAll.getClonedList());
            return arAll;
        }
        MiniQueue oQueue = _hmQueues.get(Long.valueOf(lGrpId));
        if (oQueue == null)
            return new ArrayList();
        return new ArrayList(oQueue.getClonedList());
    }

    /**
     * Moves a queued run to the front (bUp) or back of its priority. Returns MiniQueue's result, or
     * -1 for an unknown partition.
     */
    public int editOrder(DbConnection oConn, long lGrpId, long lRunId, boolean bUp) {
        MiniQueue oQueue = _hmQueues.get(Long.valueOf(lGrpId));
        if (oQueue == null)
            return -1;
        return oQueue.editOrder(oConn, lRunId, bUp);
    }

    /** Gives a queued run another priority. Returns MiniQueue's result, or -1 for an unknown partition. */
    public int editPriority(DbConnection oConn, long lGrpId, long lRunId, int iPriority) {
        MiniQueue oQueue = _hmQueues.get(Long.valueOf(lGrpId));
        if (oQueue == null)
            return -1;
        return oQueue.editPriority(oConn, lRunId, iPriority);
    }

    /**
     * Deletes a queued run (lRunId -1: all of the partition). Returns MiniQueue's result, or -1 for
     * an unknown partition.
     */
    public int delete(DbConnection oConn, long lGrpId, long lRunId) {
        MiniQueue oQueue = _hmQueues.get(Long.valueOf(lGrpId));
        if (oQueue == null)
            return -1;
        return oQueue.delete(oConn, lRunId);
    }

    /**
     * Queues the run in its partition (or starts it there at once when the partition can). With
     * bClose the caller commits; otherwise the run is committed here.
     */
    public void push(WbState oState, DbConnection oConn, boolean bClose) throws SQLException, IOException {
        MiniQueue oQueue = _hmQueues.get(Long.valueOf(oState.getResourceGroup()));
        if (oQueue == null)
            throw new IllegalStateException("Partition " + oState.getResourceGroup() + " of job run "
                + oState.getRunId() + " has no queue");
        oQueue.push(oConn, oState, bClose);
    }

    private MiniQueue[] queues() {
        synchronized (_hmQueues) {
            return _hmQueues.values().toArray(new MiniQueue[0]);
        }
    }
}
