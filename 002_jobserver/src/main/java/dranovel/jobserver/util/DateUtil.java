package dranovel.jobserver.util;

import java.sql.Timestamp;

public final class DateUtil
{
    private DateUtil()
    {
    }

    /**
     * The time of epoch milliseconds read from a BIGINT column. 0, which is what an SQL NULL reads
     * as, gives null.
     */
    public static Timestamp getTimestamp(long lEpochMs)
    {
        return lEpochMs == 0 ? null : new Timestamp(lEpochMs);
    }
}
