/*
 * Publishes one INFO record through a CompressLogHandler, flushes it, and reads the file back with
 * the static read while the handler is still open, so the test passes only if flush alone makes
 * the line readable.
 */
package dranovel.jobserver.core.log;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.junit.Test;

/** A tasklet's log as the Job Tracker reads it. */
public class CompressLogHandlerTest
{
    @Test
    public void flushedLinesAreReadWhileTheTaskletStillRuns() throws Exception
    {
        File oFile = File.createTempFile("tb-", ".txt");
        // The temp file only reserves a unique path; it is deleted so that the handler starts with
        // no file there.
        oFile.delete();
        CompressLogHandler oHandler = new CompressLogHandler(oFile.getPath());
        try
        {
            oHandler.publish(new LogRecord(Level.INFO, "Hello Ada"));
            oHandler.flush();
            String stLog = CompressLogHandler.read(oFile.getPath());
            assertTrue(stLog, stLog.contains("Hello Ada"));
        }
        finally
        {
            // Closes the handler before deleting its file, and does both even when the assertion
            // fails.
            oHandler.close();
            oFile.delete();
        }
    }
}
