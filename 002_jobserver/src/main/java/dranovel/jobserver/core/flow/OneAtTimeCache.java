package dranovel.jobserver.core.flow;

import java.util.HashMap;
import java.util.Map;

/**
 * The one-at-a-time jobs (job setting tOneAtTime=2) that have a run queued or running, and where
 * that run is: on this server (the default) or sent to an agent node. A job is added when its run
 * is posted (WbState.oneAtTimeJobStartCheck) and removed when the run ends or leaves the queue
 * (WbState.oneAtTimeJobFinishCheck), so the scheduler posts its next run only after that.
 */
public class OneAtTimeCache {

    private static OneAtTimeCache _oSelf = null;

    /** Job id to true while its run is on an agent node. */
    private Map<Long, Boolean> _hmJobs = new HashMap<Long, Boolean>();

    private OneAtTimeCache() {
    }

    public static synchronized OneAtTimeCache getInstance() {
        if (_oSelf == null)
            _oSelf = new OneAtTimeCache();
        return _oSelf;
    }

    /** The job now has a run; it counts as on this server until the run is sent to a node. */
    public synchronized void addJob(long lJobId) {
        _hmJobs.put(Long.valueOf(lJobId), Boolean.FALSE);
    }

    public synchronized void removeJob(long lJobId) {
        _hmJobs.remove(Long.valueOf(lJobId));
    }

    /** The job's run is being sent to an agent node. */
    public synchronized void updateJobOnNode(long lJobId) {
        Long oKey = Long.valueOf(lJobId);
        if (_hmJobs.containsKey(oKey))
            _hmJobs.put(oKey, Boolean.TRUE);
    }

    /** The job's run came back from an agent node that did not take it. */
    public synchronized void updateJobOnDefault(long lJobId) {
        Long oKey = Long.valueOf(lJobId);
        if (_hmJobs.containsKey(oKey))
            _hmJobs.put(oKey, Boolean.FALSE);
    }

    /** True while the job has a run queued or running. */
    public synchronized boolean isJobRunning(long lJobId) {
        return _hmJobs.containsKey(Long.valueOf(lJobId));
    }

    /** True while the job's run is on an agent node. */
    public synchronized boolean isJobOnNode(long lJobId) {
        return Boolean.TRUE.equals(_hmJobs.get(Long.valueOf(lJobId)));
    }
}
