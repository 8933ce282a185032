/*
 * Immutable, serializable holder of two partition flags, set once in the constructor and only read
 * back afterwards.
 */
package dranovel.jobserver.core.view;

import java.io.Serializable;

/** The advanced partition options: a scheduler per partition, and a shared scheduler DB connection. */
public class AdvPartitionModel implements Serializable
{
    /**
     * Fixed so that serialized instances stay readable while the field layout stays the same.
     */
    private static final long serialVersionUID = 1L;

    private final boolean _bSchedulerPerPartition;
    private final boolean _bSchedulerSharedDBCon;

    /**
     * Both flags are independent; no combination of them is rejected.
     */
    public AdvPartitionModel(boolean bSchedulerPerPartition, boolean bSchedulerSharedDBCon)
    {
        _bSchedulerPerPartition = bSchedulerPerPartition;
        _bSchedulerSharedDBCon = bSchedulerSharedDBCon;
    }

    public boolean isSchedulerPerPartition()
    {
        return _bSchedulerPerPartition;
    }

    public boolean isSchedulerSharedDBCon()
    {
        return _bSchedulerSharedDBCon;
    }
}
