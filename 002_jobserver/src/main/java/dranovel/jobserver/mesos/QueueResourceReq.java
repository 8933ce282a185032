package dranovel.jobserver.mesos;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Keeps requests in order in a list and also indexes them by job run ID, so every add and remove
 * must update both.
 */
@SuppressWarnings("serial")
public class QueueResourceReq implements Serializable {
    @SuppressWarnings("unused")
    private QueueResourceReq() {

    }

    public QueueResourceReq(long partitionID) {
        this.partitionID = partitionID;
    }

    private Map<Long, JobResourceRequest> indexMap = new HashMap<Long, JobResourceRequest>();
    private List<JobResourceRequest> requestList = new LinkedList<JobResourceRequest>();
    /**
     * Stays -1 only when built by the no-argument constructor.
     */
    private long partitionID = -1;

    /**
     * appends a requests
     * 
     * @param request
     */
    public void addToEnd(JobResourceRequest request) {
        // Adding at index size() puts the request at the end of the list.
        requestList.add(requestList.size(), request);
        // A second request with the same run ID replaces the map entry, but the list keeps both.
        indexMap.put(request.getJobRunID(), request);
    }

    /**
     * adds a request to the Start of the list
     * 
     * @param request
     */
    public void addToStart(JobResourceRequest request) {
        requestList.add(0, request);
        indexMap.put(request.getJobRunID(), request);
    }

    public List<JobResourceRequest> getRequestList() {
        return requestList;
    }

    public long getPartitionID() {
        return partitionID;
    }

    /**
     * remove a request based on the job run id.
     * 
     * @param jobRunID
     */
    public void remove(long jobRunID) {
        // An unknown run ID leaves the list unchanged. Otherwise only the request held under that
        // ID is removed from the list.
        JobResourceRequest r = indexMap.remove(jobRunID);
        if (r != null)
            requestList.remove(r);
    }

    /**
     * append another QueueResourceReq to this one
     * 
     * @param req
     */
    public void append(QueueResourceReq req) {
        if (req == null)
            return;
        for (int i = 0; i < req.size(); i++) {
            this.addToEnd(req.getRequestList().get(i));
        }
    }

    /**
     * preppend another QueueResourceReq to this one
     * 
     * @param req
     */
    public void preppend(QueueResourceReq req) {
        if (req == null)
            return;
        // Requests go to the front from last to first, so [a, b, c] ends up as a, b, c
        // ahead of the existing requests.
        for (int i = req.size() - 1; i >= 0; i--) {
            this.addToStart(req.getRequestList().get(i));
        }
    }

    public int size() {
        return requestList.size();
    }
}
