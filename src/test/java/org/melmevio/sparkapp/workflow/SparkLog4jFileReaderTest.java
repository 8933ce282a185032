/*
 * Checks that the Spark log reader thread relays a file's lines both before and after the file
 * grows, and stops when halted. The logger gets a unique name from nanoTime and no parent
 * handlers, so its single handler collects only this reader's records. The test writes the first
 * line, starts the reader, appends a second line, then halts and joins.
 */
package org.melmevio.sparkapp.workflow;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SparkLog4jFileReaderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The Spark tasklet relays each line of a log file to its logger while the file grows, then stops on halt. */
    @Test
    public void relaysLinesWrittenBeforeAndWhileReadingUntilHalted() throws Exception {
        File log = tmp.newFile("spark-err.log");
        try (FileWriter w = new FileWriter(log)) {
            w.write("first\n");
        }
        Logger logger = Logger.getLogger("spark-test-" + System.nanoTime());
        logger.setUseParentHandlers(false);
        final List<LogRecord> records = new ArrayList<LogRecord>();
        logger.addHandler(new Handler() {
            public synchronized void publish(LogRecord r) { records.add(r); }
            public void flush() {}
            public void close() {}
        });

        // With the ERROR log type, the first relayed record is expected at level SEVERE.
        SparkLog4jFileReader reader = new SparkLog4jFileReader(log, logger, SparkLog4jFileReader.SparkLogType.ERROR, true);
        reader.start();
        // Both sleeps rely on timing: the first lets the reader consume "first" before the append,
        // the second lets it notice "second".
        Thread.sleep(300);
        try (FileWriter w = new FileWriter(log, true)) {
            w.write("second\n");
        }
        Thread.sleep(1500);
        reader.halt();
        // A bounded join means a reader that ignores halt fails the isAlive check instead of
        // hanging the build.
        reader.join(5000);

        assertEquals(false, reader.isAlive());
        // The buffer keeps line breaks, while each record holds one line without its break.
        assertEquals("first\nsecond\n", reader.getBuffer().toString());
        assertEquals(2, records.size());
        assertEquals(Level.SEVERE, records.get(0).getLevel());
        assertEquals("second", records.get(1).getMessage());
    }
}
