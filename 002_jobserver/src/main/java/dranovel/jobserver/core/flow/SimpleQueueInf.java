package dranovel.jobserver.core.flow;

import java.sql.SQLException;

import dranovel.common.db.DbConnection;
import dranovel.jobserver.mesos.RawResourceOffered;

/**
 * The queue a partition manager (WbManager) takes its runs from: MiniQueue on the server,
 * NodeQueue on an agent node.
 */
public interface SimpleQueueInf {

    /**
     * Blocks until a run may be taken, then takes a pool slot for it (WbManager.incPoolSize) and
     * hands it back. Returns null when the manager thread is interrupted or the queue is closed.
     */
    public WbState pop(DbConnection conn) throws NoCapacityException, SQLException;

    public void freeze();

    public void thaw();

    /** Wakes every waiting pop, which then returns null. */
    public void close();

    /** False while the queue is frozen or locked. */
    public boolean isAllowedToRun();

    /** A Mesos offer for one of the queued runs. */
    public void presentMesosOffer(RawResourceOffered offer);
}
