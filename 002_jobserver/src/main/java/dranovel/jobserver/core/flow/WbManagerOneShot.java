package dranovel.jobserver.core.flow;

import java.io.IOException;

import dranovel.jobserver.client.JVMStarterClient;
import dranovel.jobserver.core.flow.dba.BlobUtil;

/**
 * The partition manager of an external JVM: it runs the one job run the JVM was started for, in
 * this JVM (WbThread), from the run state the server stored when it started the run. The run logs
 * its own tasklets and end; the server only gives its slot back when the JVM exits with 0.
 */
public class WbManagerOneShot extends WbManager {

    /**
     * @param oJvmStarterClient the starter of this JVM (its entry point)
     * @param lPartitionId the run's partition
     */
    public WbManagerOneShot(JVMStarterClient oJvmStarterClient, long lPartitionId) {
        super("ExternalJVM_" + lPartitionId, lPartitionId, 1, 1, false, false);
        setup();
    }

    /**
     * Runs the stored run on its RawRunThread and waits for its end; then the partition's pending
     * status updates are written. Throws IllegalStateException when the run's state is not stored
     * or cannot be read.
     */
    public void runJob(long lRunId) {
        WbState oState;
        try {
            oState = BlobUtil.readJobRunWbState(lRunId);
        } catch (IOException e) {
            throw new IllegalStateException("Stored state of job run " + lRunId + " not readable", e);
        }
        if (oState == null)
            throw new IllegalStateException("No stored state for job run " + lRunId);

        RawRunThread oRunThread = _oCountMonitor.createLocalRun(oState, new WbThread(this, _oCountMonitor));
        oRunThread.go();
        try {
            oRunThread.join();
        } catch (InterruptedException e) {
            throw new IllegalStateException("Interrupted while job run " + lRunId + " runs", e);
        } finally {
            _oCountMonitor.close();
        }
    }

    /** Closes the partition: a run still going is shut down. It has no queue or manager thread. */
    @Override
    public void close() {
        _bExit = true;
        _oCountMonitor.close();
    }
}
